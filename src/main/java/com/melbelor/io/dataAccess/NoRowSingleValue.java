package com.melbelor.io.dataAccess;

import java.io.InvalidObjectException;

/**
 * Class to handle single row no data found case.
 * <p>
 * Singleton class with special serialization so that any serialized instances
 * reference the same instance.
 */
class NoRowSingleValue extends NullSingleValue
{
	/**
	 * Gives the same values as NullSingleValue, but rowsFound() is false, so "no row" differs from
	 * a null column.
	 */
	static final SingleValue NORowSingleValueInstance = new NoRowSingleValue();

	private NoRowSingleValue()
	{
	}

	@Override
	public boolean rowsFound()
	{
		return false;
	}

	/**
	 * Instances of the object may be created via de-serialization, so use Singleton pattern
	 * Important! Be sure to declare all fields in Null... as transient
	 *
	 * @throws InvalidObjectException
	 */
	@SuppressWarnings("static-method")
	private Object readResolve() throws InvalidObjectException
	{ //this special case is to handle deserialized instances of the object

		// Only the exact class resolves to the singleton; a subclass must override this.
		if (getClass() != NoRowSingleValue.class)
		{
			throw new InvalidObjectException("subclass didn't correctly implement readResolve");
		}
		return NORowSingleValueInstance;
	}
}
