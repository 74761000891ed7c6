/*
 * Turns Oracle JDBC query rows and stored-procedure output parameters into Record objects,
 * normalising date-like values on the way. Both createRecord methods fill an Object array in
 * column or parameter order. The row variant converts DATE, TIMESTAMP and the vendor TIMESTAMPTZ
 * type to java.util.Date, and reads CLOBs into Strings through clobToString.
 */
package com.melbelor.io.dataAccess;

import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class OracleConnection extends ConnectionWrapper
{
	public OracleConnection(Connection con, SQLStatement checkConnectionSql) throws SQLException
	{
		super(con, checkConnectionSql);
		// Connections are switched to manual commit, so work stays pending until commit or
		// rollback is called on the connection.
		con.setAutoCommit(false);
	}

	@Override
	public Record createRecord(ResultSet resultSet) throws SQLException
	{
		ResultSetMetaData meta = resultSet.getMetaData();
		// JDBC columns are 1-based while flds is 0-based, hence every i + 1 below.
		Object[] flds = new Object[resultSet.getMetaData().getColumnCount()];
		for (int i = 0; i < flds.length; i++) {
			int intType = meta.getColumnType(i + 1);
			switch (intType) {
			case Types.DATE:
			case Types.TIMESTAMP:
				Timestamp ts = resultSet.getTimestamp(i + 1);
				if (ts == null)
					flds[i] = null;
				else
					flds[i] = new Date(ts.getTime()); // it is for sure, that
													  // conversion is required
				break;
			case Types.CLOB:
				flds[i] = clobToString(resultSet.getClob(i+1));
				break;
			default :
				// vendor specific type with time zone is also delivered as Date
				if(intType < 0 && "TIMESTAMPTZ".equals(meta.getColumnTypeName(i+1)))
				{
					ts = resultSet.getTimestamp(i+1);
					if(ts == null)
						flds[i] = null;
					else
						flds[i] = new Date(ts.getTime());
				}
				else
					flds[i] = resultSet.getObject(i + 1);
				break;
			}
		}
		return new Record(flds);
	}

	@Override
	public Record createRecord(CallableStatement stmt, int[] outputParamIndexes, DADataType[] dataTypes) throws SQLException
	{
		Object[] flds = new Object[outputParamIndexes.length];
		for (int i = 0; i < outputParamIndexes.length; i++) {
			// Each entry of outputParamIndexes is a 0-based parameter position: for {2}, the type
			// comes from dataTypes[2], the value from JDBC parameter 3, and it lands in flds[0].
			// DATE values come back as java.sql.Date.
			switch (dataTypes[outputParamIndexes[i]]) {
			case DATE:
				Timestamp ts = stmt.getTimestamp(outputParamIndexes[i]+1);
				if(ts == null)
					flds[i] = null;
				else
					flds[i] = new java.sql.Date(ts.getTime());
				break;
			default:
				flds[i] = stmt.getObject(outputParamIndexes[i]+1);
			}
		}
		return new Record(flds);
	}

	private static String clobToString(Clob clob) throws SQLException
	{
		try{
			if(clob == null)
				return null;
			Reader rdr = clob.getCharacterStream();
			char buf[] = new char[16384];
			StringBuilder sb = new StringBuilder(buf.length);
			int readLen;
			// Reads in chunks of 16384 chars until read returns -1. A null CLOB yields null, and
			// an IOException is rethrown as SQLException with the same message.
			while((readLen = rdr.read(buf)) >= 0)
				sb.append(buf, 0, readLen);
			rdr.close();
			return sb.toString();
		}catch(IOException e){
			throw new SQLException(e.getMessage());
		}
	}
}
