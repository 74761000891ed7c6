/*
 * Wraps a PostgreSQL JDBC connection and switches it to manual commit, inheriting record creation
 * from ConnectionWrapper unchanged.
 */
package com.melbelor.io.dataAccess;

import java.sql.Connection;
import java.sql.SQLException;

public class PostgresConnection extends ConnectionWrapper
{
	PostgresConnection(Connection con, SQLStatement checkConnectionSql) throws SQLException
	{
		super(con, checkConnectionSql);
		con.setAutoCommit(false);
	}
}
