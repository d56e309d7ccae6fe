/*
 * Before the Spring context refreshes, registers a singleton property resolver that rewrites
 * configuration values by prefix: DES decryption, RSA decryption of a ciphertext and key pair,
 * reading a local file, or an HTTP GET. initialize builds a DESPlus from a key property and passes
 * it to encryptablePropertyResolver, whose anonymous resolver is registered under the name
 * encryptablePropertyResolver. Each prefixed value is resolved recursively both before and after
 * its transformation, so prefixes can nest, and unprefixed values come back unchanged.
 */
package com.cytetor.init;

import com.cytetor.common.RsaDecrypt;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.http.HttpClientHelper;
import com.cytetor.common.util.DESPlus;
import com.cytetor.common.util.FileUtil;
import com.cytetor.common.util.StringUtil;
import com.ulisesbocchio.jasyptspringboot.EncryptablePropertyResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 配置文件解密器
 */
public class HelpPropertyDecryptorInitializer implements ApplicationContextInitializer {
    private static final Logger logger = LoggerFactory.getLogger(HelpPropertyDecryptorInitializer.class);


    /**
     * Returns a resolver that closes over desPlus; the surrounding catch turns any failure while
     * constructing it into a UnifyException.
     */
    private EncryptablePropertyResolver encryptablePropertyResolver(DESPlus desPlus) {
        logger.debug("HELP平台配置文件解密器初始化成功");
        try {
            return new EncryptablePropertyResolver() {
                public String resolvePropertyValue(String value) {
                    // Null or empty input is returned as is, which also ends the recursion for
                    // empty remainders.
                    if (StringUtil.isEmpty(value)) {
                        return value;
                    }
                    String v;
                    // The remainder is resolved first, so "help-security:help-file:/path" reads
                    // the file and then DES-decrypts its content. The plaintext is resolved again,
                    // so it may carry another prefix.
                    if (value.startsWith("help-security:")) {//解密已加密属性值
                        v = value.substring("help-security:".length());
                        v = resolvePropertyValue(v);
                        try {
                            v = desPlus.decrypt(v);
                        } catch (Exception e) {
                            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "yml配置文件值[" + value + "]解密失败");
                        }
                        return resolvePropertyValue(v);
                    } else if (value.startsWith("crcb:")) {//RSA解密以空格或竖线隔开的密文和密钥
                        v = value.substring("crcb:".length());
                        v = resolvePropertyValue(v);
                        // For example, "crcb:CIPHER KEY" splits on the space into two parts. If
                        // the space split does not give exactly two parts, "|" is tried, and any
                        // other count throws. Both parts are trimmed before RSA decryption.
                        String[] arr = v.split(" ");
                        if (arr.length != 2) {
                            arr = v.split("\\|");
                            if (arr.length != 2) {
                                throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "yml配置文件值[" + value + "]解密失败,配置值必须以空格隔开的密文和密钥");
                            }
                        }
                        v = new RsaDecrypt().decrypt(arr[0].trim(), arr[1].trim());
                        return resolvePropertyValue(v);
                    } else if (value.startsWith("help-file:")) {//从配置文件读取配置
                        String file = value.substring("help-file:".length());
                        file = resolvePropertyValue(file);
                        logger.info("从配置文件[" + file + "]读取配置");
                        // A missing file raises an error instead of falling back to the raw value.
                        if (FileUtil.exists(file)) {
                            v = FileUtil.read(file).trim();
                            return resolvePropertyValue(v);
                        }
                        throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "从配置文件[" + file + "]读取配置失败,配置文件不存在");
                    } else if (value.startsWith("help-network:")) {//从网络连接读取配置
                        String url = value.substring("help-network:".length());
                        url = resolvePropertyValue(url);
                        logger.info("从URL[" + value + "]读取配置");
                        try {
                            v = HttpClientHelper.get(url).trim();
                            return resolvePropertyValue(v);
                        } catch (UnifyException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "从URL[" + url + "]读取配置失败", e);
                        }
                    } else {//明文属性值
                        return value;
                    }
                }
            };
        } catch (Exception e) {
            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "yml配置文件解密器初始化失败,配置文件将无法解密原样返回");
        }
    }

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // The DES key comes from help.profile.encrypt.key and falls back to the literal default
        // after the colon when that property is absent.
        String key = applicationContext.getEnvironment().resolvePlaceholders("${help.profile.encrypt.key:ENCRYPT_KEY_PLACEHOLDER}");
        try {
            DESPlus desPlus = new DESPlus(key);
            // Any failure building DESPlus or registering the bean propagates out of initialize as
            // a UnifyException.
            applicationContext.getBeanFactory().registerSingleton("encryptablePropertyResolver", encryptablePropertyResolver(desPlus));
        } catch (Exception e) {
            throw new UnifyException("配置文件解密器构建失败");
        }
    }
}
