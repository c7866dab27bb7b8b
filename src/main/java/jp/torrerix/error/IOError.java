/*
 * Carries an IOException inside an Error, which Java treats as unchecked so callers need not
 * declare it, keeping the wrapped exception apart from the standard cause.
 */
package jp.torrerix.error;

import java.io.IOException;

public class IOError extends Error {
  private static final long serialVersionUID = 1L;

  /**
   * Independent of getCause(); the three-argument constructors can set the two to different
   * throwables.
   */
  private IOException exception;

  public IOError(IOException exception) {
    super();
    initialize(exception);
  }

  public IOError(String message, IOException exception) {
    super(message);
    initialize(exception);
  }

  public IOError(Throwable cause, IOException exception) {
    super(cause);
    initialize(exception);
  }

  public IOError(String message, Throwable cause, IOException exception) {
    super(message, cause);
    initialize(exception);
  }

  private void initialize(IOException exception) {
    this.exception = exception;
  }

  public IOException getException() {
    return exception;
  }
}
