package com.melvetia.dpbuddy.inpututil;

/**
 * Helpers for inputs.
 */
public class InputUtils {

	/**
	 * Closes an input that holds an open file. Other inputs hold nothing to close.
	 */
	public static void close(Input input) {
		if (input instanceof InputFileWrapper) {
			((InputFileWrapper) input).close();
		}
	}
}
