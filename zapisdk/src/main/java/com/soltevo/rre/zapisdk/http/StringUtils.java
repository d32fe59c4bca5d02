/*
 * Thin wrappers over the JDK's charset handling: one turns a string into bytes, and two turn bytes
 * back into a string. One decodes leniently through the String constructor, and the other decodes
 * strictly through a CharsetDecoder set to report errors.
 */
package com.soltevo.rre.zapisdk.http;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class StringUtils {

    public static final Charset UTF8 = StandardCharsets.UTF_8;
    public static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    public static byte[] getStringBytes(String s, Charset charset) {
	return s.getBytes(charset);
    }

    /**
     * Decodes leniently: bytes that don't decode become the replacement character.
     */
    public static String getStringFromBytes(byte[] bytes, int offset, int length, Charset charset) {
	return new String(bytes, offset, length, charset);
    }

    /**
     * Decodes strictly: bytes that don't decode throw CharacterCodingException.
     */
    public static String getStringFromBytes2(byte[] bytes, Charset charset) throws CharacterCodingException {
	// A new decoder is built on each call because a CharsetDecoder holds state between calls.
	// REPORT on both actions makes decode throw instead of putting in the replacement character.
	return charset.newDecoder()
		.onMalformedInput(CodingErrorAction.REPORT)
		.onUnmappableCharacter(CodingErrorAction.REPORT)
		.decode(ByteBuffer.wrap(bytes))
		.toString();
    }

}
