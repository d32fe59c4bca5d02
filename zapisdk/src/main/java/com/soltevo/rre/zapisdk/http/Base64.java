/*
 * Encodes a string as standard Base64 of its UTF-8 bytes, using the JDK encoder.
 */
package com.soltevo.rre.zapisdk.http;

import java.util.Base64.Encoder;

public class Base64 {

    private static final Encoder encoder = java.util.Base64.getEncoder();

    public static String encodeStringUtf8(String s) {
	return encoder.encodeToString(StringUtils.getStringBytes(s, StringUtils.UTF8));
    }

}
