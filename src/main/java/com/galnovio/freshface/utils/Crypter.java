/*
 * Encrypts and decrypts byte arrays with AES-GCM. encrypt draws a fresh IV per call and puts it
 * before the cipher text and tag. decrypt splits that same layout apart, so it reads only what
 * encrypt wrote under the same key.
 */
package com.galnovio.freshface.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-byte key (GCM, a random 12-byte IV written before the cipher text). Output is raw
 * bytes; callers add Base64 where they need text. Holds no state, so one instance may be shared by
 * threads.
 */
public class Crypter {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom sRandom = new SecureRandom();

    public byte[] encrypt(byte[] data, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            sRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] enc = cipher.doFinal(data);
            // With 5 bytes of data, the output is 12 IV bytes, 5 cipher bytes and a 16-byte tag:
            // 33 in all.
            byte[] out = new byte[IV_LENGTH + enc.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
            return out;
        } catch (Exception e) {
            // Failures such as a bad key length surface as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the key is wrong or the data is not something encrypt made.
     */
    public byte[] decrypt(byte[] data, byte[] key) {
        if (data == null || key == null || data.length < IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // GCM checks the tag before returning any bytes, so changed data or a wrong key throws
            // and ends in the null below.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }
}
