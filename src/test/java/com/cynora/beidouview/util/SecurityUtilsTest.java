/*
 * Checks SecurityUtils.encrypt by decrypting its output with the same PBE algorithm and
 * parameters. A token is an 8-byte salt followed by the ciphertext, all in uppercase hex, and a
 * fresh salt makes two encryptions of the same text differ.
 */
package com.cynora.beidouview.util;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

public class SecurityUtilsTest {

    /** Inverse of SecurityUtils.encrypt: 16 hex chars of salt, then hex ciphertext. */
    public static String decrypt(String token) throws Exception {
        byte[] all = new byte[token.length() / 2];
        // Two hex digits make each byte; the first 8 bytes are the salt, and the rest are the
        // ciphertext.
        for (int i = 0; i < all.length; i++) all[i] = (byte) Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16);
        byte[] salt = java.util.Arrays.copyOf(all, 8);
        Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
        c.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec("YOUR_ENCRYPTION_KEY".toCharArray())),
                new PBEParameterSpec(salt, 128));
        return new String(c.doFinal(all, 8, all.length - 8), StandardCharsets.UTF_8);
    }

    @Test
    public void encryptGivesSaltPlusCiphertextThatDecryptsBack() throws Exception {
        String a = SecurityUtils.encrypt("pass word 密码");
        String b = SecurityUtils.encrypt("pass word 密码");
        // The pattern requires 16 hex characters of salt followed by at least one whole 8-byte
        // block.
        assertTrue(a, a.matches("[0-9A-F]{16}([0-9A-F]{16})+"));
        assertNotEquals(a, b);
        assertEquals("pass word 密码", decrypt(a));
        assertEquals("pass word 密码", decrypt(b));
        assertNull(SecurityUtils.encrypt(""));
        assertNull(SecurityUtils.encrypt(null));
    }
}
