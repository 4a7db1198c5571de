/*
 * Encodes a long as Base32 text by collecting 5-bit digits lowest first, then reversing them so
 * the most significant digit leads.
 */
package kd.isc.kem.common.util;

/**
 * 以 RFC 4648 字母表（A-Z、2-7）把数值编码为 Base32：每位 5 比特，高位在前，不补齐，不带前导零位。
 */
public class Base32 {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	public static String encode(long value) {
		StringBuilder digits = new StringBuilder();
		// A do-while is used so that zero still gives one digit, "A". The unsigned shift treats a
		// negative value as 64 unsigned bits, so the loop ends after at most 13 digits.
		do {
			digits.append(ALPHABET.charAt((int) (value & 31)));
			value >>>= 5;
		} while (value != 0);
		return digits.reverse().toString();
	}
}
