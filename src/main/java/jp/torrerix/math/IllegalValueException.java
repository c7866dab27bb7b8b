/*
 * Checked base type that IllegalArgumentException and IllegalDirectionVectorException extend, so
 * one catch handles both; constructors only forward to Exception.
 */
package jp.torrerix.math;

public class IllegalValueException extends Exception {
  private static final long serialVersionUID = 1L;

  public IllegalValueException() {
    super();
  }

  public IllegalValueException(String message, Throwable cause) {
    super(message, cause);
  }

  public IllegalValueException(String message) {
    super(message);
  }

  public IllegalValueException(Throwable cause) {
    super(cause);
  }
}
