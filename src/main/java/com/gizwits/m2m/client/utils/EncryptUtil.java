/*
 * Converts between bytes and uppercase hex with Guava's base16, and wraps AES so agent API data
 * can be encrypted to hex and decrypted from hex with a key derived from the product secret.
 */
package com.gizwits.m2m.client.utils;

import com.google.common.io.BaseEncoding;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 十六进制转换与 agent 接口加解密
 */
public final class EncryptUtil {

    private static final String AES = "AES";

    /**
     * ECB with PKCS5 padding enciphers each 16-byte block on its own and always yields whole
     * blocks, e.g. a 13-byte plain text becomes 16 bytes, 32 hex digits.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private EncryptUtil() {
    }

    /**
     * hex 转字节, 大小写均可
     */
    public static byte[] hex2byte(String hex) {
        // Guava's base16 only accepts uppercase, hence the upper-casing; odd length or non-hex
        // characters throw IllegalArgumentException.
        return BaseEncoding.base16().decode(hex.toUpperCase());
    }

    /**
     * 字节转 hex, 大写
     */
    public static String byte2hex(byte[] bytes) {
        return BaseEncoding.base16().encode(bytes);
    }

    /**
     * 可读字节转 hex, 不移动读索引
     */
    public static String byteBuf2hex(ByteBuf byteBuf) {
        return byte2hex(ByteBufUtil.getBytes(byteBuf));
    }

    /**
     * AES 加密, 秘钥为产品秘钥的 MD5 摘要
     *
     * @return 密文 hex
     */
    public static String encryptHex(String plain, String productSecret) {
        try {
            // Failures become an unchecked IllegalStateException.
            return byte2hex(cipher(Cipher.ENCRYPT_MODE, productSecret).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failure", e);
        }
    }

    /**
     * AES 解密
     *
     * @return 明文, 无法解密时为 null
     */
    public static String decryptHex(String hex, String productSecret) {
        try {
            // Bad hex and cipher failures, such as bad padding from a wrong secret, both end in
            // null.
            return new String(cipher(Cipher.DECRYPT_MODE, productSecret).doFinal(hex2byte(hex)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            GLog.w(String.format("decrypt failure: %s", e.getMessage()));
            return null;
        }
    }

    private static Cipher cipher(int mode, String productSecret) throws GeneralSecurityException {
        // An MD5 digest is 16 bytes, so the key is always AES-128 whatever the secret's length.
        byte[] key = MessageDigest.getInstance("MD5").digest(productSecret.getBytes(StandardCharsets.UTF_8));
        // A new Cipher per call, since Cipher instances keep state and must not be shared between
        // threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, AES));
        return cipher;
    }
}
