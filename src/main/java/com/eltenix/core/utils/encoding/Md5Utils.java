/*
 * Produces the lowercase hexadecimal MD5 digest of a string's UTF-8 bytes, using toHex to render
 * each byte as two characters. If the algorithm or charset is unavailable, it prints the stack
 * trace and returns a fixed 32-character constant instead of throwing.
 */
package com.eltenix.core.utils.encoding;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // convert bytes to hex string
            return toHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Fault tolerance
        return "cfcd208495d565ef66e7dff9f98764da";
    }

    /**
     * Emits the high nibble and then the low nibble of each byte in lowercase. For example, byte
     * 0xA7 gives "a7", and an empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps four bits, so sign-extended negative bytes still yield 0..15. For
            // example, 0xA7 is the int 0xFFFFFFA7; shifting gives 0x0FFFFFFA, and masking gives
            // 10.
            int value = bytes[i] >>> 4 & 0x0F;
            for (int j = 0; j < 2; j++) {
                if (value >= 0 && value <= 9) {
                    builder.append(((char) (value + 0x30)));
                } else {
                    builder.append(((char) (value - 10 + 'a')));
                }
                value = bytes[i] & 0x0F;
            }
        }

        return builder.toString();
    }
}
