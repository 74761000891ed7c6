package com.melbelor.io.dataAccess;

import com.melbelor.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Create a connection, but don't maintain a pool of connections. Clean way to close the database.
 *
 */
@SuppressWarnings("unused")
public class SingleConnectionFactory extends ConnectionFactory{

	/** Jdbc url for connecting to the database */
	private final String url;
	
	/** Database user name.*/
	private final String user;
	
	/** Database password. */
	private final String pw;
	
	/**
	 * Create a database connection for the given source 
	 * @param dataSourceName As configured in the central data access properties
	 */
	SingleConnectionFactory( String dataSourceName ){
		// The connection check statement is read from the central configuration under
		// "checkConnection".
		super( dataSourceName,  SQLStatement.createFromCentral(dataSourceName, "checkConnection"), Settings.getDBType( dataSourceName));
		this.url = Settings.getDBURL(dataSourceName);
		this.user = Settings.getDBUser(dataSourceName);
		this.pw = Settings.getDBPw(dataSourceName);
		
		String driverClass = Settings.getDBJdbcClass( dataSourceName);
		try {
			// Loads the driver class so it registers itself with DriverManager. A missing driver
			// aborts with an Error rather than a checked exception.
			Class.forName(driverClass);
		} catch ( ClassNotFoundException e ) {
			throw new Error("Could not find JDBC driver: "+driverClass, e);
		}
		
	}

	@Override
	public Connection getDBConnection() throws SQLException{
		// Opens a new physical connection on every call, with no pooling.
		Connection con = DriverManager.getConnection( url, user, pw );
		// Auto-commit is off, so changes are only kept when the connection is committed
		// explicitly.
		con.setAutoCommit(false);
		return con;
	}
	
	/**
	 * Don't call ConnectionPool shutdown
	 */
	@Override
	public void shutdownDataSource(){
	}


}
