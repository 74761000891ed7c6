package com.melbelor.io.dataAccess;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of a result set, or the output values of a call.
 * Fields are addressed 0-based.
 */
public class Record implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object[] fields;

	public Record(Object[] fields)
	{
		this.fields = fields;
	}

	public int getNFields()
	{
		return fields.length;
	}

	public Object getObject(int i)
	{
		return fields[i];
	}

	/** @return the field as string, null for SQL NULL */
	public String getString(int i)
	{
		Object o = fields[i];
		if (o == null)
			return null;
		if (o instanceof java.math.BigDecimal)
			return ((java.math.BigDecimal) o).toPlainString();
		return o.toString();
	}

	/** @return the field as string, "" for SQL NULL */
	public String getStrg(int i)
	{
		String s = getString(i);
		return s == null ? "" : s;
	}

	/** @return the field as long, 0 for SQL NULL */
	public long getLong(int i)
	{
		Object o = fields[i];
		if (o == null)
			return 0L;
		if (o instanceof Number)
			return ((Number) o).longValue();
		return Long.parseLong(o.toString().trim());
	}

	public int getInt(int i)
	{
		return (int) getLong(i);
	}

	public double getDouble(int i)
	{
		Object o = fields[i];
		if (o == null)
			return 0.0;
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		return Double.parseDouble(o.toString().trim());
	}

	public Date getDate(int i)
	{
		return (Date) fields[i];
	}
}
