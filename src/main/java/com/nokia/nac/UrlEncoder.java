package com.nokia.nac;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form encoding (application/x-www-form-urlencoded) of UTF-8 text.
 */
class UrlEncoder {

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new RuntimeException(e.getMessage());
        }
    }
}
