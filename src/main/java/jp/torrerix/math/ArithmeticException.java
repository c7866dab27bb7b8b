/*
 * Checked exception that, inside this package, shadows java.lang.ArithmeticException; its
 * constructors only forward message and cause.
 */
package jp.torrerix.math;

public class ArithmeticException extends Exception {
  private static final long serialVersionUID = 1L;

  public ArithmeticException() {
    super();
  }

  public ArithmeticException(String message, Throwable cause) {
    super(message, cause);
  }

  public ArithmeticException(String message) {
    super(message);
  }

  public ArithmeticException(Throwable cause) {
    super(cause);
  }
}
