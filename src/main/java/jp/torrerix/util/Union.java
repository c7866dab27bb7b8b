package jp.torrerix.util;

/**
 * Holds a value of one of two types, remembering which slot it came in. Two unions are equal when
 * the slot and the value are equal, so a union can be used as a map key.
 */
public final class Union<A, B>
{
	private final int slot;

	private final Object value;

	private Union(int slot, Object value)
	{
		this.slot = slot;
		this.value = value;
	}

	public static <A, B> Union<A, B> of1(A value)
	{
		return new Union<A, B>(1, value);
	}

	public static <A, B> Union<A, B> of2(B value)
	{
		return new Union<A, B>(2, value);
	}

	@Override
	public boolean equals(Object object)
	{
		if (this == object)
			return true;
		if (!(object instanceof Union))
			return false;

		Union<?, ?> other = (Union<?, ?>)object;
		return this.slot == other.slot
			&& (this.value == null ? other.value == null : this.value.equals(other.value));
	}

	@Override
	public int hashCode()
	{
		return 31 * this.slot + (this.value == null ? 0 : this.value.hashCode());
	}
}
