/*
 * Encodes with the standard padded alphabet and decodes with the MIME decoder, which ignores line
 * breaks; malformed input becomes Base64DecoderException.
 */
package com.tortafen.ad.util;

/**
 * Base64 encoding and decoding (standard alphabet, padded).
 */
public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
