package com.melbelor.io.dataAccess;

import java.sql.SQLException;

/**
 * Class to run <code>SQLStatement</code>s that don't return a result or
 * don't need to read the results.
 * 
 * Provides means to easily run, read and clean up a query against
 * a database.
 *
 */

public class Updater  extends AbstractSQLRunner {
	
	
	/* Get a new instance of the Updater class for the default connection */
	public static Updater factory( SQLStatement sql ) throws DAError{
		// Passes true because the Updater obtained the connection, so closing it also closes the
		// connection.
		return new Updater( ConnectionFactory.getDefaultConnection(), true, sql );
	}
	
	/* Get a new instance of the Updater class for the given connection */
    public static Updater factory( ConnectionWrapper con, SQLStatement sql ) throws DAError{
        // Passes false because the caller owns the connection and must close it.
        return new Updater( con, false, sql );
    }
	
	private Updater( ConnectionWrapper con, boolean closeConnectionOnClose, SQLStatement sql ) throws DAError{
		super( con, sql, closeConnectionOnClose );
		try {
			this.stmt = con.prepareStatement( sql.toString());
		} 
		catch ( SQLException e ) {
			// If the error action or close() fails, the original SQLException is still thrown.
			try {
				executeErrorAction( e, sql.toString());
				// prepare failed -> no result set to release
				close();
			}
			catch (Throwable e2 ) {
				throw new DAError( e);
			}
			throw new DAError( e);
		}
	}
	
	public int update(){
		try {
			// Returns the affected row count as reported by executeUpdate().
			return stmt.executeUpdate();
		} catch( SQLException e ){
	        executeErrorAction( e, sql.toString());
			throw new DAError( e );
		}
	}

	public int update( Object param ) {
		assert sql.getParamTypes().length == 1;
		try {
		    DADataType dt = sql.getParamTypes()[0];
		    setStatementVar( 0, dt, param );
		    return stmt.executeUpdate();
		} catch( SQLException e ){
                executeErrorAction( e, sql.toString());
			throw new DAError( e );
		}
	}
	
	public int update( Object ... params ) {
	    // Declared outside the loop so the NumberFormatException handler can report which
	    // parameter failed, e.g. "Parameter 2" for the third argument.
	    int i=0;
        assert sql.getParamTypes().length == params.length : String.format( "Wrong number of parameters. Expected %d got %d in:\n%s\n", sql.getParamTypes().length, params.length, sql.getSqlString());
        try {
            for ( i=0; i<params.length; i++){
                Object param = params[i];
                // Character values are rejected when assertions are enabled; pass a String
                // instead.
                assert !( param instanceof Character ) : "Character type not allowd use String";
                DADataType dt = sql.getParamTypes()[i];
                setStatementVar( i, dt, param );
            }
            return stmt.executeUpdate();
        } catch( SQLException e ){
            executeErrorAction( e, sql.toString());
            throw new DAError( e );
        } catch( NumberFormatException e ){
            executeErrorAction( e, String.format( "Parameter %d in\n%s\n", i, sql.toString()));
            throw new DAError( e );
        }
    }

}
