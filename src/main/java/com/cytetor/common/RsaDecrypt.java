/*
 * Decrypts a Base64 RSA ciphertext with a Base64 PKCS#8 private key and returns the UTF-8
 * plaintext, turning any failure into a UnifyException.
 */
package com.cytetor.common;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;

/**
 * RSA解密:RSA/ECB/PKCS1Padding,密钥为Base64的PKCS#8私钥,密文为Base64
 */
public class RsaDecrypt {

    /**
     * @param cipherText Base64密文
     * @param key        Base64的PKCS#8私钥
     * @return UTF-8明文
     */
    public String decrypt(String cipherText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The key text is Base64-decoded into PKCS#8 bytes and rebuilt as a private key on
            // every call, so nothing is kept between calls.
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, bad key bytes and padding errors all end here, with the cause kept.
            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "RSA解密失败", e);
        }
    }
}
