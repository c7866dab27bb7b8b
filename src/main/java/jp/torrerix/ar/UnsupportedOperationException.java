/*
 * Unchecked exception that, inside this package, is found by its simple name ahead of the
 * java.lang class of the same name.
 */
package jp.torrerix.ar;

public class UnsupportedOperationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnsupportedOperationException() {
		super();
	}

	public UnsupportedOperationException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

	public UnsupportedOperationException(String aMessage) {
		super(aMessage);
	}

	public UnsupportedOperationException(Throwable aCause) {
		super(aCause);
	}
}
