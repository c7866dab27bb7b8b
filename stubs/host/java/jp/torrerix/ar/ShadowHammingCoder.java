package jp.torrerix.ar;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for HammingCoder's natives (native library "torrerix"): an extended Hamming code made
 * with p parity bits, n = 2^(p-1) bits a word and k = n - p data bits (p = 6: 32 and 26).
 * Systematic: data bit j is code bit j, code bits k .. n-2 hold the Hamming checks and code bit
 * n-1 the overall parity. One wrong bit is corrected; two are detected (decode returns false).
 */
@Implements(HammingCoder.class)
public class ShadowHammingCoder {

	private int bitLength;
	private int dataBitLength;
	/** Hamming position (1 .. n-1) of code bits 0 .. n-2: data bits take those that are no power of two. */
	private int[] positions;
	/** Code bit of each Hamming position. */
	private int[] codeBits;

	@Implementation
	protected void create(int parityBitLength) {
		bitLength = 1 << (parityBitLength - 1);
		dataBitLength = bitLength - parityBitLength;
		positions = new int[bitLength - 1];
		codeBits = new int[bitLength];
		int data = 0;
		int check = 0;
		for (int position = 1; position < bitLength; position++) {
			int codeBit = Integer.bitCount(position) == 1 ? dataBitLength + check++ : data++;
			positions[codeBit] = position;
			codeBits[position] = codeBit;
		}
	}

	@Implementation
	protected void destroy() {
	}

	@Implementation
	protected int getDataBitLength() {
		return dataBitLength;
	}

	@Implementation
	protected int getBitLength() {
		return bitLength;
	}

	@Implementation
	protected boolean decode(boolean[] bits, boolean[] outDataBits) {
		int syndrome = 0;
		boolean parity = false;
		for (int i = 0; i < bitLength; i++) {
			if (bits[i]) {
				parity = !parity;
				if (i < bitLength - 1) {
					syndrome ^= positions[i];
				}
			}
		}
		if (!parity && syndrome != 0) {
			return false;
		}
		// Odd parity: one bit is wrong, the one the syndrome names (none of the data when it is 0).
		int wrong = parity && syndrome != 0 ? codeBits[syndrome] : -1;
		for (int j = 0; j < dataBitLength; j++) {
			outDataBits[j] = bits[j] ^ (j == wrong);
		}
		return true;
	}

	@Implementation
	protected void encode(boolean[] dataBits, boolean[] outBits) {
		int syndrome = 0;
		for (int j = 0; j < dataBitLength; j++) {
			outBits[j] = dataBits[j];
			if (dataBits[j]) {
				syndrome ^= positions[j];
			}
		}
		boolean parity = false;
		for (int i = 0; i < bitLength - 1; i++) {
			if (i >= dataBitLength) {
				outBits[i] = (syndrome & positions[i]) != 0;
			}
			parity ^= outBits[i];
		}
		outBits[bitLength - 1] = parity;
	}
}
