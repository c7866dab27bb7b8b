/*
 * Declares a codec over Data: decode may fail with DecodeException, and encode turns original bits
 * into a code. Data wraps a boolean array, and its subdata views, equality, hash and text form all
 * go through getBit and getLength, so offset views behave like ordinary Data.
 */
package jp.torrerix.ar;

public interface Coder {
	
	/**
	 * コーディング、コードを取扱います。
	 */
	public class Data {
		private boolean[] bits;
		
		public Data(boolean[] bits) {
			// Shares the caller's array, so later writes to that array show through this Data.
			this(bits, false);
		}
		public Data(boolean[] bits, boolean copy) {
			if(copy) {
				this.bits = new boolean[bits.length];
				System.arraycopy(bits, 0, this.bits, 0, this.bits.length);
			}
			else
				this.bits = bits;
		}
		
		/**
		 * Returns the backing array itself; for a subdata view this is the whole copied array,
		 * including bits before the start index.
		 */
		boolean[] getBits() {
			return bits;
		}
		
		/**
		 * 指定した位置のビットを返します。
		 * @param index ビットの位置
		 * @return 指定位置のビット
		 */
		public boolean getBit(int index) {
			return bits[index];
		}
		
		/**
		 * ビット数を返します。
		 * @return ビット数
		 */
		public int getLength() {
			return bits.length;
		}
		
		/**
		 * このデータからビット列を切り出します。
		 * @return ビット列
		 */
		public Data subdata(final int startingIndex) {
			// Copies the whole array and then shifts reads by startingIndex; subdata(2) of 10110
			// reads 110 with length 3.
			return new Data(bits, true) {
				public boolean getBit(int index) {
					return bits[index + startingIndex];
				}
				public int getLength() {
					return bits.length - startingIndex;
				}
			};
		}
		
		public String toString() {
			StringBuilder result = new StringBuilder();
			int length = getLength();
			for(int i = 0; i < length; i++)
				result.append(getBit(i) ? "1" : "0");
			return result.toString();
		}
		
		/**
		 * Compares only through getBit and getLength, so a view matches any Data holding the same
		 * visible bits.
		 */
		public boolean equals(Object obj) {
			if(obj instanceof Data == false) return false;
			
			Data data = (Data) obj;
			int length = this.getLength();
			if(length != data.getLength()) return false;
			
			for(int i = 0; i < length; i++)
				if(this.getBit(i) != data.getBit(i)) return false;
			
			return true;
		}
		
		public int hashCode() {
			int length = this.getLength();
			int hash = 0;
			for(int i = 0; i < length; i++)
				hash = (hash + (this.getBit(i) ? 1 : 0)) * 7;
			return hash;
		}
	}
	
	public static class DecodeException extends Exception {
		private static final long serialVersionUID = 1L;
		public DecodeException() {}
		public DecodeException(String message, Throwable cause) {
			super(message, cause);
		}
		public DecodeException(String message) {
			super(message);
		}
		public DecodeException(Throwable cause) {
			super(cause);
		}
	}
	
	/**
	 * コードを復号化します。
	 * @param redundantData コード
	 * @return 元のデータ
	 * @throws DecodeException 復号化に失敗した場合
	 */
	public Data decode(Data redundantData) throws DecodeException;

	/**
	 * コードを符号化します。
	 * @param originalData 元のデータ
	 * @return コード
	 */
	public Data encode(Data originalData);

}
