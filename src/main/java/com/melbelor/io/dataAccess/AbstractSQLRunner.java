/*
 * Holds one JDBC statement and the connection it runs on, for subclasses that prepare the
 * statement and bind inputs through setStatementVar. The runner may own its connection; when it
 * does, close commits and closes that connection along with the statement. Failures go through
 * executeErrorAction, which logs them and applies the chosen transaction action, rolling back by
 * default.
 */
package com.melbelor.io.dataAccess;

import com.melbelor.utility.LogHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public abstract class AbstractSQLRunner
{
	/**
	 * Connection used to access database
	 */
	protected ConnectionWrapper con;

	/**
	 * SQL to be executed
	 */
	protected final SQLStatement sql;

	protected ConnectionFactory.ErrorAction sqlErrorAction = ConnectionFactory.ErrorAction.ROLL_BACK;

	/**
	 * When true, close commits and closes con; when false, the caller keeps the connection open
	 * and manages its transaction.
	 */
	protected final boolean closeConnectionOnClose;

	PreparedStatement stmt = null;

	AbstractSQLRunner(ConnectionWrapper con, SQLStatement sql, boolean closeConnectionOnClose)
	{
		this.con = con;
		this.sql = sql;
		this.closeConnectionOnClose = closeConnectionOnClose;
	}

	public void setErrorAction(ConnectionFactory.ErrorAction action)
	{
		sqlErrorAction = action;
	}

	@Override
	@SuppressWarnings("all")
	protected void finalize()
	{
		// Runs only if close was never called, since close sets stmt to null.
		if (stmt != null)
		{
			close();
		}
	}

	public void close()
	{
		try
		{
			assert !con.isClosed() : "Found closed connection last sql=\n" + sql;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		ConnectionFactory.closeStatement(stmt);
		if (closeConnectionOnClose)
		{
			ConnectionFactory.closeConnection(con, true);
		}

		// Clearing stmt keeps finalize from closing it a second time.
		stmt = null;
		con = null;
	}

	public void executeErrorAction(Exception e, String errMsg)
	{
		try
		{
			ConnectionFactory.executeErrorAction(con, sqlErrorAction, e.getMessage() + '\n' + errMsg);
		}
		catch (Throwable e2)
		{
			LogHelper.severe(e2);
		}
	}

	public void checkConnection() throws SQLException
	{
		con.checkConnection(sqlErrorAction);
	}

	/**
	 * colIdx is zero-based and JDBC positions start at 1, so index 0 binds the first placeholder.
	 * A java.util.Date that is not a java.sql.Date is bound as a Timestamp with the same
	 * milliseconds. FLOAT values are bound as their string form, so 2.2 goes in as "2.2".
	 */
	public void setStatementVar(int colIdx, DADataType dtype, Object param) throws SQLException
	{
		if (param == null)
		{
			stmt.setNull(colIdx + 1, dtype.getSQLType()); // set null
			return;
		}
		else if (dtype == DADataType.DATE)
		{
			if (param.getClass() != java.sql.Date.class)
			{
				if (param.getClass() == java.util.Date.class || (param instanceof java.util.Date && !(param instanceof java.sql.Date)))
				{
					Timestamp sqlDate = new Timestamp(((Date) param).getTime());
					stmt.setObject(colIdx + 1, sqlDate, dtype.getSQLType());
					return;
				}
			}
		}
		else if (dtype == DADataType.FLOAT)
		{
			stmt.setObject(colIdx + 1, param.toString());
			return;
		}

		stmt.setObject(colIdx + 1, param, dtype.getSQLType());
	}

	public static void close(AbstractSQLRunner runner)
	{
		if (runner != null)
		{
			runner.close();
		}
	}
}
