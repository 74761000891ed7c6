/*
 * Gets connections from a data source found through JNDI under the URL configured for the data
 * source name. The check statement is loaded by the name checkConnection.
 */
package com.melbelor.io.dataAccess;

import com.melbelor.Settings;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceConnectionFactory extends ConnectionFactory
{
	private final DataSource dataSource;

	public DataSourceConnectionFactory(String dataSourceName)
	{
		super(dataSourceName, SQLStatement.createFromCentral(dataSourceName, "checkConnection"), Settings.getDBType(dataSourceName));

		DataSource ds = null;
		try
		{
			InitialContext cxt = new InitialContext();
			ds = (DataSource) cxt.lookup(Settings.getDBURL(dataSourceName));
			System.err.println("Opened Datasource for: " + dataSourceName);
		}
		catch (NamingException e)
		{
			throw new Error(e);
		}

		// A lookup that returns null also fails the constructor.
		if (ds == null)
		{
			throw new Error("Data source not found!");
		}
		this.dataSource = ds;
	}

	@Override
	public Connection getDBConnection() throws SQLException
	{
		Connection con = dataSource.getConnection();
		// Auto-commit is off, so work stays pending until a commit or rollback, either through the
		// wrapper or through the error action.
		con.setAutoCommit(false);
		return con;
	}

	@Override
	public void shutdownDataSource()
	{
		//the JNDI data source is not shut down here
	}
}
