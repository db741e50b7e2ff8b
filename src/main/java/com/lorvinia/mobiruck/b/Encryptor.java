package com.lorvinia.mobiruck.b;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a form value with AES (encrypt: the cipher text as a string of bytes)
 * and writes it as Base64 text for the form (encode).
 */
public class Encryptor {
    private static final byte[] KEY = "mobiruck-sdk-key".getBytes(StandardCharsets.UTF_8);

    public String encrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
    }

    public static String encode(String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
    }
}
