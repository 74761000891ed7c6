/*
 * Wraps one non-null database value in a one-field Record and answers every typed getter from
 * field 0, so conversions follow Record's rules; isNullValue is always false and rowsFound always
 * true.
 */
package com.melbelor.io.dataAccess;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A single value selected from the database that is not null.
 */
class DefaultSingleValue implements SingleValue
{
	private final Record value;

	DefaultSingleValue(Object nonNull)
	{
		value = new Record(new Object[] { nonNull });
	}

	@Override
	public String getString()
	{
		return value.getString(0);
	}

	@Override
	public String getStrg()
	{
		return value.getStrg(0);
	}

	@Override
	public int getInt()
	{
		return value.getInt(0);
	}

	@Override
	public long getLong()
	{
		return value.getLong(0);
	}

	@Override
	public double getDouble()
	{
		return value.getDouble(0);
	}

	@Override
	public BigDecimal getBigDecimal()
	{
		Object o = value.getObject(0);
		// A BigDecimal is returned as is; any other value is parsed from its string, e.g. a Long
		// 12 gives BigDecimal 12, while a non-numeric string throws NumberFormatException.
		return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(getString());
	}

	@Override
	public float getFloat()
	{
		return (float) getDouble();
	}

	@Override
	public Date getDate()
	{
		return value.getDate(0);
	}

	@Override
	public Object getObject()
	{
		return value.getObject(0);
	}

	@Override
	public String toString()
	{
		return getString();
	}

	@Override
	public boolean isNullValue()
	{
		return false;
	}

	@Override
	public boolean rowsFound()
	{
		return true;
	}
}
