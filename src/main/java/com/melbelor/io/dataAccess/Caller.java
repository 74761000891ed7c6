/*
 * Runs a stored-procedure style call whose parameter directions and types come from an
 * SQLStatement. The constructor splits the parameters into input and output positions, prepares
 * the call and registers the outputs. A call overload then binds the inputs in order through
 * setStatementVar, executes, discards any result set and returns the output values as a Record. On
 * an SQLException it logs, applies the error action and throws DAError.
 */
package com.melbelor.io.dataAccess;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Caller extends AbstractSQLRunner
{

	/**
	 * List of indexes to output parameters
	 */
	private final int[] outputParamIndexes;

	/**
	 * List of indexes to input parameters
	 */
	private final int[] inputParamIndexes;

	/**
	 * Uses a new default connection, which close will commit and close.
	 */
	public static Caller factory(SQLStatement sql) throws DAError
	{
		return new Caller(ConnectionFactory.getDefaultConnection(), true, sql);
	}

	/**
	 * The passed connection stays open after close, and its transaction is left to the caller.
	 */
	public static Caller factory(ConnectionWrapper con, SQLStatement sql) throws DAError
	{
		return new Caller(con, false, sql);
	}

	/**
	 * Prepares the SQL on a new default connection so that preparation errors surface. On failure
	 * it logs, rolls back and rethrows; in every case it closes the statement and connection
	 * without a commit.
	 */
	public static void validateSQL(String sql) throws SQLException
	{
		//validate statement
		ConnectionWrapper con = null;
		CallableStatement stmt = null;
		try
		{
			con = ConnectionFactory.getDefaultConnection();
			stmt = con.prepareCall(sql);
		}
		catch (SQLException e)
		{
			ConnectionFactory.executeErrorAction(con, ConnectionFactory.ErrorAction.ROLL_BACK, e.getMessage() + '\n' + sql);
			throw (e);
		}
		finally
		{
			ConnectionFactory.closeStatement(stmt);
			ConnectionFactory.closeConnection(con);
		}
	}

	private Caller(ConnectionWrapper con, boolean closeConnectionOnClose, SQLStatement sql) throws DAError
	{
		super(con, sql, closeConnectionOnClose);

		// Each array is built in two passes: count, then fill. INOUT goes into both arrays, so
		// usage [IN, OUT, INOUT] gives outputs [1, 2] and inputs [0, 2].
		int cnt = 0;
		DAParameterUse[] pMode = sql.getParamUsage();
		if (pMode == null)
		{
			throw new DAError("Parameter usage not given for:\n" + sql.toString());
		}
		for (int i = 0; i < pMode.length; i++)
		{
			if (pMode[i] == DAParameterUse.OUT || pMode[i] == DAParameterUse.INOUT)
			{
				cnt++;
			}
		}

		outputParamIndexes = new int[cnt];
		cnt = 0;
		for (int i = 0; i < pMode.length; i++)
		{
			if (pMode[i] == DAParameterUse.OUT || pMode[i] == DAParameterUse.INOUT)
			{
				outputParamIndexes[cnt++] = i;
			}
		}

		cnt = 0;
		for (int i = 0; i < pMode.length; i++)
		{
			if (pMode[i] == DAParameterUse.IN || pMode[i] == DAParameterUse.INOUT)
			{
				cnt++;
			}
		}

		inputParamIndexes = new int[cnt];
		cnt = 0;
		for (int i = 0; i < pMode.length; i++)
		{
			if (pMode[i] == DAParameterUse.IN || pMode[i] == DAParameterUse.INOUT)
			{
				inputParamIndexes[cnt++] = i;
			}
		}
		DADataType[] pTypes = sql.getParamTypes();

		try
		{
			stmt = con.prepareCall(sql.getSqlString());
			for (int opIdx : outputParamIndexes)
			{
				((CallableStatement) stmt).registerOutParameter(opIdx + 1, pTypes[opIdx].getSQLType());
			}
		}
		catch (SQLException e)
		{
			// If the tidy-up itself fails, the DAError still wraps the original SQLException.
			try
			{
				executeErrorAction(e, sql.toString());
				close();
			}
			catch (Throwable e1)// just in case any errors occur in tidy up code
			{
				throw new DAError(e);
			}
			throw new DAError(e);
		}
	}

	public Record call()
	{
		// Only valid when the statement has no input parameters.
		if (inputParamIndexes.length != 0)
		{
			throw new DAError("Not enough parameters supplied!");
		}

		try
		{
			return executeCall();
		}
		catch (SQLException e)
		{
			executeErrorAction(e, sql.toString());
			throw new DAError(e);
		}
	}

	public Record call(Object param)
	{
		if (inputParamIndexes.length != 1)
		{
			throw new DAError("Not enough parameters supplied!");
		}

		try
		{
			int ipIdx = inputParamIndexes[0];
			DADataType dt = sql.getParamTypes()[ipIdx];
			setStatementVar(ipIdx, dt, param);
			return executeCall();
		}
		catch (SQLException e)
		{
			executeErrorAction(e, sql.toString());
			throw new DAError(e);
		}
	}

	public Record call(Object... params)
	{
		// params bind by position to the input positions: with inputs [0, 2], params[1] goes to
		// the third placeholder. Outputs are registered again before each execution.
		if (inputParamIndexes.length != params.length)
		{
			throw new DAError("Not enough parameters supplied!");
		}

		try
		{
			for (int i = 0; i < inputParamIndexes.length; i++)
			{
				Object param = params[i];
				int ipIdx = inputParamIndexes[i];
				DADataType dt = sql.getParamTypes()[ipIdx];
				setStatementVar(ipIdx, dt, param);
			}
			for (int opIdx : outputParamIndexes)
			{
				((CallableStatement) stmt).registerOutParameter(opIdx + 1, sql.getParamTypes()[opIdx].getSQLType()); //out parameter sql type
			}
			return executeCall();
		}
		catch (SQLException e)
		{
			executeErrorAction(e, sql.toString());
			throw new DAError(e);
		}
	}

	private static final Record EMPTY_RECORD = new Record(new Object[0]);

	private Record executeCall() throws SQLException
	{
		stmt.execute();

		// get output values -----------------------------------------------------
		ResultSet rs = stmt.getResultSet(); // close any result set returned by the call
		if (rs != null)
		{
			rs.close();
		}
		// Calls with no outputs share one empty Record.
		if (outputParamIndexes.length == 0) return EMPTY_RECORD;

		// Fields follow outputParamIndexes order, so field 0 holds the first output placeholder.
		return con.createRecord((CallableStatement) stmt, outputParamIndexes, sql.paramTypes);
	}
}
