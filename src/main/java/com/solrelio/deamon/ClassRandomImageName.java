package com.solrelio.deamon;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random names of letters and digits for uploaded photos.
 */
public class ClassRandomImageName {
	private static final char[] symbols = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	private final Random random = new SecureRandom();
	private final char[] buf;

	public ClassRandomImageName(int length) {
		buf = new char[length];
	}

	/** A new name of the given length on each call. */
	public String nextString() {
		for (int i = 0; i < buf.length; i++) {
			buf[i] = symbols[random.nextInt(symbols.length)];
		}
		return new String(buf);
	}
}
