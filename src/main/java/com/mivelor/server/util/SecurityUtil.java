/*
 * Encrypts and decrypts strings with AES-256-GCM under one key that key() loads from the key file
 * or, on first use, generates and saves there. encrypt() emits the prefix "enc:" plus Base64 of a
 * fresh 12-byte IV followed by ciphertext and 128-bit tag. decrypt() checks the prefix, splits the
 * IV back off and lets GCM verify the tag, so values only decrypt while the same key file is
 * present.
 */
package com.mivelor.server.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of stored secrets. The key is made once per machine and kept in
 * ~/.maxquery/secret.key; the text form is Base64 of IV followed by ciphertext.
 */
public final class SecurityUtil {

    private static final String PREFIX = "enc:";
    private static final int IV_BYTES = 12;
    private static final Path KEY_FILE = Path.of(System.getProperty("user.home"), ".maxquery", "secret.key");
    private static SecretKey key;

    private SecurityUtil() {
    }

    /**
     * Loads the key lazily and caches it for the life of the process; synchronized so concurrent
     * first calls cannot each generate and write a different key. The file holds the raw key bytes
     * in Base64, trimmed on read.
     */
    private static synchronized SecretKey key() throws Exception {
        if (key == null) {
            if (Files.isRegularFile(KEY_FILE)) {
                key = new SecretKeySpec(Base64.getDecoder().decode(Files.readString(KEY_FILE).trim()), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                Files.createDirectories(KEY_FILE.getParent());
                Files.writeString(KEY_FILE, Base64.getEncoder().encodeToString(key.getEncoded()));
            }
        }
        return key;
    }

    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_BYTES];
            // A new random IV per call, so encrypting the same text twice gives different output;
            // GCM must never reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: 5 plaintext bytes give 5 ciphertext bytes plus a 16-byte tag, so 12 + 21 =
            // 33 bytes and 44 Base64 characters after the prefix.
            return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /** Throws for text that this class did not encrypt with the local key. */
    public static String decrypt(String encrypted) throws Exception {
        if (!encrypted.startsWith(PREFIX)) {
            throw new GeneralSecurityException("Not an encrypted value");
        }
        byte[] data = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first IV_BYTES of the decoded data are the IV and the rest is ciphertext with tag;
        // an altered value or another key fails the tag check in doFinal, which throws.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_BYTES));
        return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
    }
}
