/*
 * Decodes the 32-bit code read from a marker square. BitPicker returns, for each of 32 bit
 * indices, a point in the unit square: the four corners of an 8-by-4 grid come first, then the
 * remaining cells. decode reads a direction from raw bits 0 to 3. It then reorders and unmasks all
 * 32 bits through the two tables, derives a check value, clears the checker bits and runs the
 * result through a HammingCoder built with PARITY_BIT_LENGTH 6. The result is accepted only if the
 * 20-bit ID modulo 11 equals the check value.
 */
package com.welterel.areader;

import jp.torrerix.ar.CodedRectEngine;
import jp.torrerix.ar.HammingCoder;
import jp.torrerix.math.Vector2;

public class Coder implements jp.torrerix.ar.Coder {

    public static class BitPicker implements CodedRectEngine.BitPicker {

        @Override
        public int getNumberOfBits() {
            return BIT_LENGTH;
        }

        /**
         * Maps i to a grid cell bitIndex, then to coordinates. Indices 0 to 3 take the corner
         * cells 0, 7, 31 and 24. From i = 4 on, the ranges shift past those corners, so i = 4
         * gives cell 1, i = 10 gives cell 8, i = 26 gives cell 25 and i = 31 gives cell 30.
         */
        @Override
        public Vector2 getBitPosition(int i) {
            // the four direction bits sit in the corners, the data bits fill the remaining positions
            int bitIndex;
            if(i==0) {
                bitIndex = 0;
            } else if(i==1) {
                bitIndex = 7;
            } else if(i==2) {
                bitIndex = 31;
            } else if(i==3) {
                bitIndex = 24;
            } else if(i-DIRECTION_BIT_LENGTH<6) {
                bitIndex = i-DIRECTION_BIT_LENGTH+1;
            } else if(i-DIRECTION_BIT_LENGTH<14) {
                bitIndex = i-DIRECTION_BIT_LENGTH+2;
            } else if(i-DIRECTION_BIT_LENGTH<22) {
                bitIndex = i-DIRECTION_BIT_LENGTH+2;
            } else {
                bitIndex = i-DIRECTION_BIT_LENGTH+3;
            }

            // Cells below 16 (rows 0 and 1) are placed from the opposite edge through 1 - y. Rows
            // 2 and 3 count rows backwards, so row 3 sits at y = 0.105 and row 2 at 0.19. For cell
            // 1, x = 0.1 + 1 * 0.11428571 ≈ 0.214 and y = 1 - 0.105 = 0.895.
            if(bitIndex<BIT_LENGTH_IN_LINE) {
                double x = BIT_X_OFFSET + bitIndex % NUMBER_OF_BITS_IN_LINE * BIT_X_INTERVAL;
                double y = BIT_Y_OFFSET + bitIndex / NUMBER_OF_BITS_IN_LINE * BIT_Y_INTERVAL;
                return new Vector2(x, 1.0 - y);
            } else {
                double x = BIT_X_OFFSET + bitIndex % NUMBER_OF_BITS_IN_LINE * BIT_X_INTERVAL;
                double y = BIT_Y_OFFSET + (NUMBER_OF_LINES - (bitIndex / NUMBER_OF_BITS_IN_LINE + 1)) * BIT_Y_INTERVAL;
                return new Vector2(x, y);
            }
        }

    }


	private static final int BIT_LENGTH = 32;
    private static final double BIT_SIZE = 0.028409090909090908;
    private static final double BIT_GAP = 0.028409090909090908;
    private static final double BIT_INTERVAL =BIT_SIZE+BIT_GAP;
    private static final double BIT_RADIUS = 0.025;
    private static final double FRAME_SIZE_RATE = 0.1;
    private static final double INNER_SIZE = 0.9090909090909091;
    private static final double FRAME_WIDTH = 0.04545454545454547;
    private static final double BIT_X_OFFSET = 0.1;
    private static final double BIT_X_INTERVAL = 0.11428571;
    private static final double BIT_Y_OFFSET = 0.105;
    private static final double BIT_Y_INTERVAL = 0.085;
    private static final int NUMBER_OF_BITS_IN_LINE = 8;
    private static final int NUMBER_OF_LINES = 4;
	private static final int NUMBER_OF_BITS_IN_UPPER_SIDE = NUMBER_OF_BITS_IN_LINE * (NUMBER_OF_LINES - 2);
	private static final int BIT_LENGTH_IN_LINE = NUMBER_OF_BITS_IN_LINE * 2;

	/**
	 * Indexed by logical bit number, it gives the raw Data index read for that bit. Every value
	 * from 0 to 31 appears exactly once, which the inverse table built below relies on.
	 */
	private static final int[] QCBitIndexToBitPositionIndex = new int[]{
		27, 16, 31, 8, 28, 5, 30, 29, 10, 7,
		13, 21, 4, 12, 22, 14, 26, 24, 15, 17,
		0, 1, 2, 3, 23, 19, 20, 9, 11, 25,
		18, 6,
	};

	/**
	 * Indexed by raw position, not by logical bit: a true entry flips the raw bit as it is read.
	 */
	private static final boolean[] QCBitInversionTable = new boolean[]{
		false, false, false, false, false, true, false, true, false, true,
		true, false, false, true, false, true, false, true, true, false,
		true, false, true, false, false, true, false, true, true, true,
		false, true,
	};

	private static final int[] QCBitPositionIndexToBitIndex;

	static {
		// Builds the inverse permutation; for example, entry 27 becomes 0 because logical bit 0
		// reads raw position 27.
		QCBitPositionIndexToBitIndex = new int[BIT_LENGTH];
		for(int i=0;i<BIT_LENGTH;i++) {
			QCBitPositionIndexToBitIndex[QCBitIndexToBitPositionIndex[i]] = i;
		}
	}

	private static final int DIRECTION_BIT_LENGTH = 4;
	private static final int ID_BIT_LENGTH = 20;
	private static final int DATA_BIT_LENGTH = 26;


	private static final int NUMBER_OF_DIRECTION_BITS = DIRECTION_BIT_LENGTH;
	private static final int PARITY_BIT_LENGTH = 6;
	private static final int CHECKER_BIT_LENGTH = 6;
	private static final int CHECKER_DIVISOR = 11;
	private HammingCoder _hammingCoder;

	public Coder () {
		_hammingCoder = new HammingCoder(PARITY_BIT_LENGTH);
	}

	@Override
	public Data encode(Data data) {
		return null;
	}


	@Override
	public Data decode(Data inputData) throws DecodeException {
		int directionBits = 0;
		boolean[] bits = new boolean[BIT_LENGTH];

		// the first bits encode the marker direction
		for(int i=DIRECTION_BIT_LENGTH-1;i>=0;i--) {
			// Bit 3 is the most significant, so raw bits 0..3 = 1,0,0,0 give directionBits = 0x01.
			// These four bits come from the raw positions, before reordering and inversion.
			directionBits = (directionBits << 1) + (inputData.getBit(i)?1:0)
					;
		}

		int direction;
		// Only 0x01, 0x03 and 0x07 (one, two or three low bits set) are accepted, giving direction
		// 0, 1 or 2. Any other pattern, including 0x00 and 0x0F, throws with the raw value.
		switch(directionBits) {
			case 0x01:
				direction = 0;
				break;
			case 0x03:
				direction = 1;
				break;
			case 0x07:
				direction = 2;
				break;
			default:
				throw new IllegalDirectionException(directionBits);
		}

		// reorder the bits into logical order and undo the inversion mask
		for(int i=0;i<BIT_LENGTH;i++) {
			bits[i] =
				inputData.getBit(QCBitIndexToBitPositionIndex[i])
					^ QCBitInversionTable[QCBitIndexToBitPositionIndex[i]];
		}

		// Logical bits 25 and 24 form a two-bit number v, and the expected check is v * 3 +
		// direction. For example, bit 25 = 1, bit 24 = 0 and direction 1 give 2 * 3 + 1 = 7. It
		// must be computed here, because the next loop clears these bits.
		int expectedChecker = ((bits[DATA_BIT_LENGTH-1]?1:0)<<1|(bits[DATA_BIT_LENGTH-2]?1:0))*3+direction;

		// Bits 20 to 25 are zeroed before Hamming decoding, so their read values only feed the
		// check above.
		for(int i=ID_BIT_LENGTH; i<DATA_BIT_LENGTH; i++) {
			bits[i] = false;
		}

		Data hammedData = _hammingCoder.decode(new Data(bits, true));

		int id = 0;

		// Bit 19 is the most significant, giving an ID from 0 to 1048575.
		for(int i=ID_BIT_LENGTH-1;i>=0;i--) {
			id = (id << 1) + (hammedData.getBit(i)?1:0);
		}
		int checker = id % CHECKER_DIVISOR;

		// With an expected value of 7, ID 18 passes because 18 % 11 = 7, while ID 19 throws.
		if(checker != expectedChecker) {
			throw new DecodeException(
				"Checker error: ID = " + id + ", " +
				Integer.toString(expectedChecker) + " != " + Integer.toString(checker));
		}

		// The whole Hamming output is returned, not only the 20 ID bits.
		return hammedData;
	}

	/**
	 * Thrown before any reordering, so callers can read the rejected raw pattern through
	 * getDirection.
	 */
	public static class IllegalDirectionException extends DecodeException {
		private static final long serialVersionUID = 1L;

		/**
		 * This holds the raw four-bit pattern directionBits (0..15), not a direction 0..2.
		 */
		private int _direction;

		public IllegalDirectionException(int direction) {
			super("Illegal direction: " + Integer.toString(direction));
			_direction = direction;
		}

		public int getDirection() {
			return _direction;
		}
	}
}
