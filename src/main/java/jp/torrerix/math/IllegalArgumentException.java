/*
 * Checked subtype of IllegalValueException that shadows java.lang.IllegalArgumentException here;
 * Line2 and Line3 wrap ZeroVectorException in it.
 */
package jp.torrerix.math;

public class IllegalArgumentException extends IllegalValueException {
  private static final long serialVersionUID = 1L;

  public IllegalArgumentException() {
    super();
  }

  public IllegalArgumentException(String message, Throwable cause) {
    super(message, cause);
  }

  public IllegalArgumentException(String message) {
    super(message);
  }

  public IllegalArgumentException(Throwable cause) {
    super(cause);
  }
}
