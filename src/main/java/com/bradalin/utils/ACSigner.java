/*
 * Hashes a string with SHA-1 and returns the digest as lowercase hex. ACHelper uses it to sign
 * requests.
 */
package com.bradalin.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ACSigner {
    /**
     * The SHA-1 of the string's UTF-8 bytes, as 40 lowercase hex digits.
     */
    public static String genSignature(String content) {
        try {
            // UTF-8 is named explicitly, so the digest does not depend on the platform's default
            // charset.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(content.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0 to 255, so each byte prints as exactly two
                // digits; for example, -1 becomes "ff" and 10 becomes "0a".
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
