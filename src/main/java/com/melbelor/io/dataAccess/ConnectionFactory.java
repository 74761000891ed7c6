/*
 * Builds one factory per data source named in Settings during class initialisation, and the first
 * name becomes the default. It hands out ConnectionWrapper objects of the kind set by the database
 * type, while subclasses supply the raw JDBC connection and the shutdown. The static helpers
 * close, commit and roll back wrappers, statements and result sets and accept nulls. The close
 * helpers log failures, while the commit and rollback helpers wrap them in Error.
 */
package com.melbelor.io.dataAccess;

import com.melbelor.Settings;
import com.melbelor.utility.LogHelper;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Connection factory.
 * Supports pooled and unpooled connections, or a custom factory class per data source
 * as given in the Settings.
 * <p>
 * The actual database type is selected by dbType (oracle | postgres).
 * The user gets a {@link ConnectionWrapper} for connection access.
 * <p>
 * Use {@link AbstractSQLRunner#close()} where access to a resource is finished to release its associated resources.
 */
public abstract class ConnectionFactory
{
	/**
	 * What to do with the open transaction after a failure.
	 */
	public enum ErrorAction
	{
		ROLL_BACK,
		COMMIT,
		NO_ACTION,
	};

	private static ConnectionFactory defaultConnectionFactory;

	/**
	 * checkStatement is passed to each wrapper for checkConnection.
	 */
	protected ConnectionFactory(String dataSourceName, SQLStatement checkStatement, String dbType)
	{
		this.dataSourceName = dataSourceName;
		this.checkconnectionSql = checkStatement;
		this.dbType = dbType;
	}

	public abstract void shutdownDataSource();

	public ConnectionWrapper getConnection()
	{
		try
		{
			ConnectionWrapper con;
			// The type match ignores case, so "Oracle" or "POSTGRES" also match; any other value
			// raises DAError.
			if (dbType.equalsIgnoreCase(ORACLEType))
			{
				con = new OracleConnection(getDBConnection(), checkconnectionSql);
			}
			else if (dbType.equalsIgnoreCase(POSTGESType))
			{
				con = new PostgresConnection(getDBConnection(), checkconnectionSql);
			}
			else
			{
				throw new DAError("Unknown database type: " + dbType);
			}

			assert !con.isClosed() : "connection was already closed!";
			return con;
		}
		catch (SQLException e)
		{
			// Driver SQLExceptions leave as the unchecked DAError.
			throw new DAError(e);
		}
	}

	protected abstract Connection getDBConnection() throws SQLException;

	public static final void closeConnection(ConnectionWrapper con)
	{
		if (con == null)
		{
			return;
		}
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			LogHelper.severe(e);
		}
	}

	/**
	 * Commit any pending db activity (for a non-error condition) then close the connection
	 */
	public static final void closeConnection(ConnectionWrapper con, boolean doCommit)
	{
		if (con == null)
		{
			return;
		}
		if (doCommit)
		{
			// The commit runs first; if it fails, Error is thrown before the close is tried.
			commitConnection(con);
		}
		closeConnection(con);
	}

	public static void commitConnection(ConnectionWrapper con)
	{
		if (con == null)
		{
			return;
		}
		try
		{
			con.commit();
		}
		catch (SQLException e)
		{
			throw new Error(e);
		}
	}

	public static void rollBackConnection(ConnectionWrapper con)
	{
		if (con == null)
		{
			return;
		}
		try
		{
			con.rollback();
		}
		catch (SQLException e)
		{
			throw new Error(e);
		}
	}

	public static final void closeStatement(Statement stmt)
	{
		if (stmt == null)
		{
			return;
		}
		try
		{
			stmt.close();
		}
		catch (SQLException e)
		{
			LogHelper.severe(e);
		}
	}

	public static final void closeResultSet(ResultSet rs)
	{
		if (rs == null)
		{
			return;
		}
		try
		{
			rs.close();
		}
		catch (SQLException e)
		{
			LogHelper.severe(e);
		}
	}

	/**
	 * Does nothing, not even logging, when con is null, and NO_ACTION only logs. Failures of the
	 * rollback or commit are logged and swallowed, so the caller's own exception can still be
	 * thrown.
	 */
	public static void executeErrorAction(ConnectionWrapper con, ErrorAction errAct, String errMsg)
	{
		if (con == null)
		{
			return;
		}
		if (errMsg != null)
		{
			LogHelper.LOG.severe("\n" + errMsg);
		}

		try
		{
			switch (errAct)
			{
			case ROLL_BACK:
				con.rollback();
				break;
			case COMMIT:
				con.commit();
				break;
			default:
			}
		}
		catch (SQLException e2) //we do not want errors here to cause something else to be thrown
		{
			LogHelper.severe(e2);
		}
	}

	//== Static methods ====================================================================================================

	private static final Map<String, ConnectionFactory> factories;

	static
	{
		factories = new HashMap<String, ConnectionFactory>();

		String[] names = Settings.getDBDataSourceNames();

		for (String name : names)
		{
			// A configured class must be a ConnectionFactory with a public constructor taking the
			// data source name as a String. Without one, the pooled setting picks one of the
			// built-in kinds.
			String factoryClassName = Settings.getDBFactory(name);
			if (factoryClassName == null)
			{
				if (Settings.isDBPooledConnection(name))
				{
					factories.put(name, new PooledConnectionFactory(name));
				}
				else
				{
					factories.put(name, new SingleConnectionFactory(name));
				}
			}
			else
			{
				try
				{
					Class<?> clazz = Class.forName(factoryClassName);
					Constructor<?> constructor = clazz.getConstructor(String.class);
					ConnectionFactory factory = (ConnectionFactory) constructor.newInstance(name);
					factories.put(name, factory);
				}
				catch (ClassNotFoundException e)
				{
					// A missing class is only reported, which leaves that name without a factory;
					// other reflection failures abort class initialisation with an Error.
					System.err.println("Could not find ConnectionFactory: " + factoryClassName);
				}
				catch (Exception e)
				{
					throw new Error(e);
				}
			}
		}
		// The first configured data source becomes the default, so names must hold at least one
		// entry.
		defaultConnectionFactory = factories.get(names[0]);
	}

	public static final void shutDownDataSources()
	{
		// Every factory, the default included, is shut down.
		for (ConnectionFactory fact : factories.values())
			fact.shutdownDataSource();
	}

	public static ConnectionWrapper getDefaultConnection()
	{
		return defaultConnectionFactory.getConnection();
	}

	public static ConnectionWrapper getConnection(String dataSourceName)
	{
		// A null name means the default data source.
		if (dataSourceName == null)
		{
			return getDefaultConnection();
		}
		else
		{
			// The name must have been registered by the static block.
			assert factories.containsKey(dataSourceName) : "DataSource not defined. Check db.dataSources property: " + dataSourceName;
			return factories.get(dataSourceName).getConnection();
		}
	}

	protected final String dataSourceName;

	protected final SQLStatement checkconnectionSql;

	protected final String dbType;

	public static final String ORACLEType = "oracle";

	public static final String POSTGESType = "postgres";

	// == test code =========================================================================================
	public static void main(String[] args) throws SQLException
	{
		// Manual check: runs a query with a bound integer on the default connection, prints each
		// row's two values with their Java classes, then shuts all data sources down.
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();

		PreparedStatement stmt = con.prepareStatement("select t.expression_id, t.registration_date from acc_controlled_expression t where t.expression_id > cast(? as numeric)");
		stmt = con.prepareStatement("select t.expression_id, t.registration_date from acc_controlled_expression t where t.expression_id > ?");

		stmt.setObject(1, new Integer(150));

		ResultSet rs = stmt.executeQuery();
		while (rs.next())
		{
			Object o = rs.getObject(1);
			Object o2 = rs.getObject(2);

			System.err.println(o + " " + o2 + " " + o.getClass() + " " + o2.getClass());
		}

		rs.close();
		stmt.close();

		con.close();

		ConnectionFactory.shutDownDataSources();
	}
}
