/*
 * Checks that HashHelper returns lowercase hex digests of the UTF-8 bytes, including for text with
 * non-ASCII letters.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashHelperTest {

	@Test
	public void hashesAreLowerCaseHexOfUtf8() {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashHelper.calculateSHA256("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashHelper.calculateMD5("abc"));
		// The non-ASCII input pins down the charset used to turn the text into bytes.
		assertEquals("7eefe5e3046c86cec19ce1215e0a04724124d948468005a1ebc4adf2643bea13", HashHelper.calculateSHA256("zażółć"));
		assertEquals("884c73f2b5319ab2bbda84aacb14ec68", HashHelper.calculateMD5("zażółć"));
	}
}
