/*
 * Both public methods share one private helper, which digests the UTF-8 bytes of the text and
 * hex-formats the result. Admin's password column holds the MD5 of the SHA-256 hex.
 */
package com.zentenor.video.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Lower-case hex digests of a password.
 */
public class PasswordEncryptionUtil {

    /**
     * Always 64 hex characters long.
     */
    public static String sha2Hash(String text) {
        return hash("SHA-256", text);
    }

    /**
     * Always 32 hex characters long.
     */
    public static String md5Hash(String text) {
        return hash("MD5", text);
    }

    private static String hash(String algorithm, String text) {
        try {
            // Null text throws a NullPointerException at getBytes.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide both algorithms, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
