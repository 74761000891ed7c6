/*
 * Parameter types for SQL statements, each tied to the java.sql.Types code used for binding and
 * registering; toString gives names such as "date".
 */
package com.melbelor.io.dataAccess;

import java.sql.Types;

public enum DADataType
{
	INT(Types.BIGINT),//intValue
	FLOAT(Types.NUMERIC),//floatValue
	STRING(Types.VARCHAR),//stringValue
	DATE(Types.TIMESTAMP);

	private final int type;

	private DADataType(int type)
	{
		this.type = type;
	}

	/**
	 * Returns name in lower case.
	 */
	@Override
	public String toString()
	{
		return this.name().toLowerCase();
	}

	public int getSQLType()
	{
		return type;
	}

}
