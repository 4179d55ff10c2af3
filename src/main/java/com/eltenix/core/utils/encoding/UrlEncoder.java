/*
 * Static string-encoding helpers: encode delegates to java.net.URLEncoder with the named charset,
 * and identity passes its input through unchanged.
 */
package com.eltenix.core.utils.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {

    public static String encode(String s, String enc) {
        try {
            return URLEncoder.encode(s, enc);
        } catch (UnsupportedEncodingException e) {
            // Only an unknown charset name throws; the string then goes on unencoded.
            return s;
        }
    }

    /**
     * Returns the string unchanged; the encoding is ignored.
     */
    public static String identity(String s, String enc) {
        return s;
    }
}
