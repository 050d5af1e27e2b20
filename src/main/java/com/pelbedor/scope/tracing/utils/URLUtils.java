/*
 * Percent-encodes and decodes strings with URLEncoder and URLDecoder, as form data in UTF-8.
 */
package com.pelbedor.scope.tracing.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLUtils {

    private static final String UTF_8 = "UTF-8";

    public static String encodeUTF8(String value) {
        try {
            // For example, "a b/c" becomes "a+b%2Fc".
            return URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so the checked exception is rethrown unchecked rather
            // than declared.
            throw new IllegalStateException(e);
        }
    }

    public static String decodeUTF8(String value) {
        try {
            return URLDecoder.decode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
