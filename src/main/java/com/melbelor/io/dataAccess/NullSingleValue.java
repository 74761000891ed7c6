package com.melbelor.io.dataAccess;

import java.io.InvalidObjectException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Class to handle no data found case.
 * <p>
 * Singleton class with special serialization so that any serialized instances
 * reference the same instance.
 */
class NullSingleValue implements SingleValue
{
	/**
	 * Shared instance; readResolve maps deserialized copies back to it.
	 */
	static final SingleValue NULLSingleValue = new NullSingleValue();

	protected NullSingleValue()
	{
	}

	@Override
	public String getString()
	{
		// getString gives null and getStrg gives "", which is the only place the two differ.
		return null;
	}

	@Override
	public String getStrg()
	{
		return "";
	}

	@Override
	public int getInt()
	{
		return 0;
	}

	@Override
	public long getLong()
	{
		return 0;
	}

	@Override
	public BigDecimal getBigDecimal()
	{
		// Returns the ZEROBigDecimal constant, never null.
		return ZEROBigDecimal;
	}

	@Override
	public double getDouble()
	{
		return 0.0;
	}

	@Override
	public float getFloat()
	{
		return 0f;
	}

	@Override
	public Date getDate()
	{
		return null;
	}

	@Override
	public Object getObject()
	{
		return null;
	}

	@Override
	public boolean isNullValue()
	{
		return true;
	}

	@Override
	public boolean rowsFound()
	{
		// A null value still counts as a found row; NoRowSingleValue overrides this.
		return true;
	}

	/**
	 * Instances of the object may be created via de-serialization, so use Singleton pattern
	 * Important! Be sure to declare all fields in Null... as transient
	 *
	 * @throws InvalidObjectException
	 */
	private Object readResolve() throws InvalidObjectException
	{ //this special case is to handle deserialized instances of the object

		// Subclasses would otherwise resolve to this class's instance, so they are rejected.
		if (getClass() != NullSingleValue.class)
		{
			throw new InvalidObjectException("subclass didn't correctly implement readResolve");
		}
		return NULLSingleValue;
	}

}
