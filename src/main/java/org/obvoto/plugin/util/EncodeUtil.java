package org.obvoto.plugin.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the plug-in's cipher text: AES/ECB/PKCS5Padding under one key, written as hex.
 */
public class EncodeUtil {

    /**
     * Must stay 16, 24 or 32 bytes for AES. The tests' encrypt repeats this key, so change both
     * together.
     */
    private static final byte[] KEY = "obvoto-share-key".getBytes(StandardCharsets.UTF_8);

    /**
     * Answers the UTF-8 plain text of hex cipher text, and throws on text that does not decrypt.
     */
    public static String decrypt(String hex) throws Exception {
        // Two hex digits make one byte, so "0aff" gives 0x0a then 0xff. An odd last digit is
        // dropped.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    /**
     * A share id is the cipher text of the sharing user's name: answers that name, or null when the id
     * does not decrypt.
     */
    public static String analysisUserFormShareid(String shareid) {
        try {
            return decrypt(shareid);
        } catch (Exception e) {
            return null;
        }
    }
}
