/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters.
 */
package com.privilia.global;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，结果为32位小写十六进制字符串
 */
public class MD5 {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public MD5() {
	}

	public String getMD5ofStr(String inbuf) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(inbuf.getBytes("UTF-8"));
			char[] str = new char[digest.length * 2];
			int k = 0;
			for (int i = 0; i < digest.length; i++) {
				// Each byte gives two characters, high nibble first; byte 0xA5 (-91) gives 'a'
				// then '5'. The unsigned shift and the mask 0xf drop the sign extension of
				// negative bytes.
				str[k++] = HEX_DIGITS[(digest[i] >>> 4) & 0xf];
				str[k++] = HEX_DIGITS[digest[i] & 0xf];
			}
			return new String(str);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so both exceptions are only rethrown
			// unchecked.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
