/*
 * Builds a DES key once from text, then decrypts hex ciphertext with DES/ECB/PKCS5Padding into
 * UTF-8 text.
 */
package com.cytetor.common.util;

import org.jasypt.commons.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES解密:DES/ECB/PKCS5Padding,密钥取密钥文本UTF-8字节的前8字节(不足补0),密文为十六进制
 */
public class DESPlus {
    private final SecretKeySpec key;

    public DESPlus(String key) throws Exception {
        // Arrays.copyOf cuts the UTF-8 bytes to 8 or pads them with zero bytes: a 5-byte key gains
        // 3 zeros, and a 16-byte key keeps only its first 8.
        this.key = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES");
    }

    /**
     * @param hex 十六进制密文
     * @return UTF-8明文
     */
    public String decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(CommonUtils.fromHexadecimal(hex)), StandardCharsets.UTF_8);
    }
}
