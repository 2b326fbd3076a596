/*
 * Turns a string into the lowercase hex of its MD5 or SHA-1 digest, hashing the text as UTF-8
 * bytes; both public methods go through one encode routine.
 */
package ru.dorritix.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for the server request tokens, as lowercase hex.
 */
public class CryptoHelper {

    private CryptoHelper() {
    }

    public static String encodeMD5(String text) {
        return encode("MD5", text);
    }

    public static String encodeSHA(String text) {
        return encode("SHA-1", text);
    }

    private static String encode(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and prints a negative byte unsigned, so 0x0f
                // gives 0f and (byte) -1 gives ff; MD5 yields 32 characters, SHA-1 yields 40.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
