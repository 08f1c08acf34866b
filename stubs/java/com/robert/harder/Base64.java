package com.robert.harder;

/**
 * Stand-in for Robert Harder's public-domain Base64 class: the two calls that AudioRecorder makes,
 * handed on to java.util.Base64 (standard alphabet, no line breaks).
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
