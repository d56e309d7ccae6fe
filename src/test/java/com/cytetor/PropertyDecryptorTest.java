/*
 * Starts Spring Boot contexts with command-line properties whose values carry prefixes, then
 * checks what the Environment returns: decrypted DES and RSA text, file and HTTP contents,
 * untouched plain values, and errors with exact messages. A local HTTP server shared by all tests
 * serves one body, a JUnit temp directory holds the input files, and the des helper produces
 * ciphertext with the same key rule that DESPlus uses to read it.
 */
package com.cytetor;

import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.DESPlus;
import com.cytetor.example.ExampleApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jasypt.commons.CommonUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * 通过Spring Boot启动应用,从Environment读取解密后的配置值
 */
class PropertyDecryptorTest {
    /**
     * Shorter than 8 bytes, so this DES key is zero-padded; BEAN_KEY is longer and is cut to its
     * first 8 bytes.
     */
    private static final String KEY = "short";
    private static final String BEAN_KEY = "a-longer-des-key";

    @TempDir
    static Path dir;
    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; after start the real port is read back into
        // url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/value", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The leading space and trailing newline are there because the assertions expect
                // fetched values to come back trimmed.
                byte[] body = " from-network\n".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void initializerResolvesEachPrefix() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        String rsaCipher = Base64.getEncoder().encodeToString(rsa.doFinal("rsa-secret".getBytes(StandardCharsets.UTF_8)));
        String rsaKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        // The DES key is passed as help.profile.encrypt.key. RSA values hold the ciphertext and
        // the key split by either a space or a bar. The nested value first reads hex text from a
        // file, then DES-decrypts it.
        ConfigurableEnvironment env = run(ExampleApplication.class, "--help.profile.encrypt.key=" + KEY,
                "--des=help-security:" + des(KEY, "des-secret"),
                "--rsa-space=crcb:" + rsaCipher + " " + rsaKey,
                "--rsa-bar=crcb:" + rsaCipher + "|" + rsaKey,
                "--file=help-file:" + write("file.txt", " from-file\n"),
                "--network=help-network:" + url + "/value",
                "--plain=plain-value",
                "--nested=help-security:help-file:" + write("hex.txt", des(KEY, "nested-secret")));
        assertEquals("des-secret", env.getProperty("des"));
        assertEquals("rsa-secret", env.getProperty("rsa-space"));
        assertEquals("rsa-secret", env.getProperty("rsa-bar"));
        assertEquals("from-file", env.getProperty("file"));
        assertEquals("from-network", env.getProperty("network"));
        assertEquals("plain-value", env.getProperty("plain"));
        assertEquals("nested-secret", env.getProperty("nested"));
    }

    @Test
    void autoConfigurationResolvesWithDesPlusBean() throws Exception {
        String helpValue = "help-security:" + des(BEAN_KEY, "des-secret");
        // With a DESPlus bean and no help.profile.encrypt.key, the security:, file: and network:
        // forms are resolved, while a help-security: value comes back unchanged.
        ConfigurableEnvironment env = run(DesPlusConfiguration.class,
                "--des=security:" + des(BEAN_KEY, "des-secret"),
                "--file=file:" + write("auto.txt", "from-file"),
                "--network=network:" + url + "/value",
                "--help=" + helpValue);
        assertEquals("des-secret", env.getProperty("des"));
        assertEquals("from-file", env.getProperty("file"));
        assertEquals("from-network", env.getProperty("network"));
        assertEquals(helpValue, env.getProperty("help"));
    }

    @Test
    void unreadableValuesFailWithTheirMessage() {
        // Each value fails only when it is read. 00ff is two bytes, not a whole 8-byte DES block.
        // "a b c" splits into three parts. /missing has no handler, so the server answers 404.
        // "nope" is not a URL.
        ConfigurableEnvironment env = run(ExampleApplication.class, "--help.profile.encrypt.key=" + KEY,
                "--des=help-security:00ff",
                "--rsa=crcb:a b c",
                "--file=help-file:" + dir.resolve("missing"),
                "--status=help-network:" + url + "/missing",
                "--url=help-network:nope");
        assertFailure(env, "des", "yml配置文件值[help-security:00ff]解密失败");
        assertFailure(env, "rsa", "yml配置文件值[crcb:a b c]解密失败,配置值必须以空格隔开的密文和密钥");
        assertFailure(env, "file", "从配置文件[" + dir.resolve("missing") + "]读取配置失败,配置文件不存在");
        assertFailure(env, "status", "请求URL[" + url + "/missing]失败,状态码[404]");
        assertFailure(env, "url", "从URL[nope]读取配置失败");
    }

    private static void assertFailure(ConfigurableEnvironment env, String name, String message) {
        // getProperty itself must throw a UnifyException; an exception of any other type escapes
        // and errors the test.
        try {
            env.getProperty(name);
            fail(name + "未抛出异常");
        } catch (UnifyException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static ConfigurableEnvironment run(Class<?> source, String... args) {
        // ExampleApplication is always a source, so the given class is added to it, and args
        // become command-line properties.
        return new SpringApplicationBuilder(ExampleApplication.class, source).run(args).getEnvironment();
    }

    private static Path write(String name, String text) throws IOException {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String des(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // Same key rule as DESPlus: the UTF-8 bytes are cut or zero-padded to 8.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        // Hex from CommonUtils.toHexadecimal matches the fromHexadecimal decoding in DESPlus.
        return CommonUtils.toHexadecimal(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Configuration
    static class DesPlusConfiguration {
        @Bean
        DESPlus desPlus() throws Exception {
            return new DESPlus(BEAN_KEY);
        }
    }
}
