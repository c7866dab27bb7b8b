package jp.torrerix.math;

/**
 * A "rotation" of an isometry or similarity transformation couldn't be extracted.
 */
public class NoRotationException extends ArithmeticException {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, as a subclass of this package's ArithmeticException, so callers declare or catch it.
     */
    public NoRotationException() {
    }

    public NoRotationException(final String description, final Throwable cause) {
        super(description, cause);
    }

    public NoRotationException(final String description) {
        super(description);
    }

    public NoRotationException(final Throwable cause) {
        super(cause);
    }

}
