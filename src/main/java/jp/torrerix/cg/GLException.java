package jp.torrerix.cg;

/**
 * Unchecked, so GL calls can be checked from methods that declare no exceptions.
 */
public class GLException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GLException(String operation, int glError) {
		super(operation + ": GL error 0x" + Integer.toHexString(glError));
	}
}
