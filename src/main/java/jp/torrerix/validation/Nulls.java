package jp.torrerix.validation;

public final class Nulls
{
	private Nulls()
	{
	}

	/**
	 * Returns value unchanged, or throws NullPointerException naming the argument when it is null.
	 */
	public static <T> T discardNull(T value, String name)
	{
		if (value == null)
			throw new NullPointerException(name + " must not be null.");

		return value;
	}
}
