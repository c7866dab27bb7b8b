/*
 * Hamming error-correcting Coder backed by native code. The constructor builds a native coder from
 * the parity bit length. encode turns getDataBitLength data bits into getBitLength coded bits, and
 * decode does the reverse, throwing DecodeException when the native decoder reports failure. Both
 * check the input length first.
 */
package jp.torrerix.ar;

import jp.torrerix.util.LibraryLoader;

public class HammingCoder implements Coder {
    static {
        LibraryLoader.loadLibrary("torrerix");
    }
    
    private long pointer;
    private long dataBitsPointer;
    private long bitsPointer;
    
    public HammingCoder(int parityBitLength) {
        super();
        create(parityBitLength);
    }
    
    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }
    
    private native void create(int parityBitLength);
    
    private native void destroy();

    private native int getDataBitLength();

    private native int getBitLength();

    private native boolean decode(boolean[] bits, boolean[] outDataBits);

    private native void encode(boolean[] dataBits, boolean[] outBits);

    @Override
    public Data decode(Data data) throws DecodeException {
        int length = getBitLength();
        // Input must be exactly one coded block; any other length throws IllegalArgumentException
        // before native code runs.
        if (data.getLength() != length)
            throw new IllegalArgumentException(
                    "Illegal data length. data.length = " + data.getLength()
                    + " which must be " + length);
        boolean[] outDataBits = new boolean[getDataBitLength()];
        // The native call fills outDataBits and returns false when the bits cannot be decoded.
        if (decode(data.getBits(), outDataBits))
            return new Data(outDataBits, true);
        else
            throw new DecodeException();
    }
    
    @Override
    public Data encode(Data data) {
        int length = getDataBitLength();
        // Input must be exactly one data block of getDataBitLength bits.
        if (data.getLength() != length)
            throw new IllegalArgumentException(
                    "Illegal data length. data.length = " + data.getLength()
                    + " which must be " + length);
        boolean[] outBits = new boolean[getBitLength()];
        encode(data.getBits(), outBits);
        return new Data(outBits, true);
    }
}
