/*
 * Wraps one JDBC Connection and passes most calls straight through. It adds a liveness check and
 * turns rows or call outputs into Record objects. ConnectionFactory.getConnection creates the
 * database-specific subclasses, giving each the data source's check statement.
 */
package com.melbelor.io.dataAccess;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public abstract class ConnectionWrapper
{
	private final Connection parentConnection;

	private SQLStatement CHECK_CONNECTION_SQL;

	public ConnectionWrapper(Connection con, SQLStatement checkConnectionSql)
	{
		parentConnection = con;
		CHECK_CONNECTION_SQL = checkConnectionSql;
	}

	public Connection getConnection()
	{
		return parentConnection;
	}

	/**
	 * Runs the check statement and expects at least one row; no row counts as a lost connection.
	 * On failure the error action is applied before the exception is rethrown, and the result set
	 * and statement are closed in either case.
	 */
	public void checkConnection(ConnectionFactory.ErrorAction errAct) throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;
		SQLStatement sql = CHECK_CONNECTION_SQL;

		try
		{
			stmt = this.createStatement();
			rs = stmt.executeQuery(sql.getSqlString());

			if (!rs.next())
			{
				throw new SQLException("Could not connect to database. Report this to the database administrator.");
			}
		}
		catch (SQLException e)
		{
			ConnectionFactory.executeErrorAction(this, errAct, e.getMessage() + '\n' + sql.toString());
			throw e;
		}
		finally
		{
			ConnectionFactory.closeResultSet(rs);
			ConnectionFactory.closeStatement(stmt);
		}
	}

	public void clearWarnings() throws SQLException
	{
		parentConnection.clearWarnings();
	}

	public void close() throws SQLException
	{
		parentConnection.close();
	}

	public void commit() throws SQLException
	{
		parentConnection.commit();
	}

	public Statement createStatement() throws SQLException
	{
		return parentConnection.createStatement();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return parentConnection.getMetaData();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return parentConnection.getWarnings();
	}

	public boolean isClosed() throws SQLException
	{
		return parentConnection.isClosed();
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return parentConnection.prepareCall(sql);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return parentConnection.prepareStatement(sql);
	}

	public void rollback() throws SQLException
	{
		parentConnection.rollback();
	}

	/**
	 * Reads the current row only, with column i+1 landing in field i, so the caller must already
	 * have moved the cursor with next.
	 */
	public Record createRecord(ResultSet resultSet) throws SQLException
	{
		Object[] flds = new Object[resultSet.getMetaData().getColumnCount()];

		for (int i = 0; i < flds.length; i++)
		{
			flds[i] = resultSet.getObject(i + 1);
		}

		return new Record(flds);
	}

	/**
	 * Reads the output placeholders in array order, each index shifted by one to a JDBC position,
	 * so indexes [1, 2] give the values at positions 2 and 3.
	 */
	public Record createRecord(CallableStatement stmt, int[] outputParamIndexes, DADataType[] dataTypes) throws SQLException
	{
		Object[] flds = new Object[outputParamIndexes.length];
		for (int i = 0; i < outputParamIndexes.length; i++)
		{
			Object o = stmt.getObject(outputParamIndexes[i] + 1);
			flds[i] = o;
		}
		return new Record(flds);
	}
}
