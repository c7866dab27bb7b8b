/*
 * Checked subtype of IllegalValueException whose constructors pass message and cause straight up,
 * so callers can catch it alone or through its parent.
 */
package jp.torrerix.math;

public class IllegalDirectionVectorException extends IllegalValueException {
  private static final long serialVersionUID = 1L;

  public IllegalDirectionVectorException() {
    super();
  }

  public IllegalDirectionVectorException(String message, Throwable cause) {
    super(message, cause);
  }

  public IllegalDirectionVectorException(String message) {
    super(message);
  }

  public IllegalDirectionVectorException(Throwable cause) {
    super(cause);
  }
}
