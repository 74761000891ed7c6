/*
 * Builds a DBCP connection pool for one named data source from Settings and verifies it at
 * construction by opening, wrapping and checking a single connection. The inherited
 * check-connection SQL also serves as the pool's validation query. Later connections come straight
 * from the pool through getDBConnection.
 */
package com.melbelor.io.dataAccess;

import com.melbelor.Settings;
import com.melbelor.utility.LogHelper;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

final class PooledConnectionFactory extends ConnectionFactory
{
	private final DataSource dataSource;

	PooledConnectionFactory(String dataSourceName)
	{
		super(dataSourceName, SQLStatement.createFromCentral(dataSourceName, "checkConnection"), Settings.getDBType(dataSourceName));
		BasicDataSource ds = new BasicDataSource();
		ds.setUrl(Settings.getDBURL(dataSourceName));
		ds.setDriverClassName(Settings.getDBJdbcClass(dataSourceName));
		ds.setUsername(Settings.getDBUser(dataSourceName));
		ds.setPassword(Settings.getDBPw(dataSourceName));
		ds.setDefaultAutoCommit(false);
		// With testOnBorrow and testOnReturn off, the validation query is only run by the idle
		// eviction thread, and only when testWhileIdle is enabled in the settings.
		ds.setTestWhileIdle(Settings.getDBTestWhileIdle(dataSourceName));
		ds.setDefaultReadOnly(false);
		ds.setMaxActive(Settings.getDBMaxActive(dataSourceName));
		ds.setMaxIdle(Settings.getDBMaxIdle(dataSourceName));
		ds.setTimeBetweenEvictionRunsMillis(Settings.DB_EVICTION_THREAD_MS);
		ds.setInitialSize(Settings.getDBInitialPoolSize(dataSourceName));
		ds.setDefaultAutoCommit(false);
		ds.setTestOnBorrow(false);
		ds.setTestOnReturn(false);
		ds.setValidationQuery(checkconnectionSql.getSqlString());

		LogHelper.LOG.info("Database: " + Settings.getDBURL(dataSourceName));
		// open one connection to verify the configuration
		ConnectionWrapper con = null;
		try {
			// The type name is matched case-insensitively. Any other type raises DAError, which
			// the catch below does not handle, but the finally block still runs.
			if (dbType.equalsIgnoreCase("oracle")) {
				con = new OracleConnection(ds.getConnection(), checkconnectionSql);
			} else if (dbType.equalsIgnoreCase("postgres")) {
				con = new PostgresConnection(ds.getConnection(), checkconnectionSql);
			} else {
				throw new DAError("Unknown database type: " + dbType);
			}
			con.checkConnection(ErrorAction.ROLL_BACK);
		} catch (SQLException e) {
			System.err.println("Error opening " + this.dataSourceName);
			// A configuration that cannot connect aborts construction with an Error, so no factory
			// is returned for it.
			throw new Error(e);
		} finally {
			ConnectionFactory.closeConnection(con);
		}
		// Assigned only after the check connection succeeded and the finally block has closed it.
		dataSource = ds;
	}

	@Override
	public void shutdownDataSource()
	{
		try {
			// Logs the active and idle counts first, then closes the pool; an SQLException from
			// close becomes an Error.
			printDataSourceStats();
			((BasicDataSource)dataSource).close();
		} catch (SQLException e) {
			throw new Error(e);
		}
	}

	private void printDataSourceStats()
	{
		BasicDataSource ds = (BasicDataSource) dataSource;
		LogHelper.LOG.info("NumActive: " + ds.getNumActive());
		LogHelper.LOG.info("NumIdle: " + ds.getNumIdle());
	}

	public void finalizer()
	{
		shutdownDataSource();
	}

	@Override
	protected Connection getDBConnection() throws SQLException
	{
		return dataSource.getConnection();
	}
}
