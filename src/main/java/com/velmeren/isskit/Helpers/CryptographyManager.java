package com.velmeren.isskit.Helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5 padding) with the key SHA-256(key text); a random 16-byte IV goes before
 * the cipher text, and the whole is Base64 without line breaks.
 */
public class CryptographyManager {

    private static final int IV_LENGTH = 16;

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** The Base64 ciphertext, or null when the text is null or encryption fails. */
    public static String aes256EncryptToBase64(String text, String key) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    /** The clear text, or null when the input is null or decryption fails. */
    public static String aes256DecryptFromBase64(String base64Text, String key) {
        if (base64Text == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(base64Text, Base64.NO_WRAP);
            byte[] iv = Arrays.copyOfRange(data, 0, IV_LENGTH);
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }
}
