package com.melbelor.io.dataAccess;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class to run <code>SQLStatement</code>s that return <code>ResultSet</code>.
 * Provides means to easily run, read and clean up a query against
 * a database.
 * 
 * <b>TODO</b>: Optimize buffer size for fetching result.
 * 
 * <p><pre>
 * import com.melbelor.setup.C;
 * ...
 * C.info( String.format("%6s %20s", "CODE", "NAME" ));
 *
 * Selecter sel = Selecter.factory( SQL.COUNTRIES);
 * try {
 *     sel.select();
 *     for ( Record rec : sel ){
 *     	   C.info( String.format("%6s %20s", 
 *               rec.getString(0), rec.getString(1) ));
 *     }
 *
 * } finally {
 *     sel.close();
 * }
 * </pre>
 */
public class Selecter extends AbstractSQLRunner implements Iterator<Record>, Iterable<Record> {
    
	/**
	 * Holds a row already read from the result set but not yet returned by next(). While it is
	 * non-null, hasNext() answers true without moving the cursor.
	 */
	private Record nextRecord = null;
	
	/**
	 * Null before select(), after the rows run out, and after close().
	 */
	private ResultSet resultSet = null;
	
	/**
	 * Get a new instance of the Selecter class for the given default connection
	 * @param sql The SQL statement to run
	 */
	public static Selecter factory( SQLStatement sql ) throws DAError {
	    // Passes true because this Selecter obtained the connection itself, so closing it also
	    // closes the connection.
	    return new Selecter( ConnectionFactory.getDefaultConnection(), true, sql);
	}
	
	/**
     * Get a new instance of the Selecter class for the given connection
     * @param con
     * @param sql The SQL statement to run
     */
    public static Selecter factory( ConnectionWrapper con, SQLStatement sql ) throws DAError {
        // Passes false because the caller owns the connection and must close it.
        return new Selecter( con, false, sql);
    }
    
	/**
	 * Creates a Selecter object
	 * @param con A database connection
	 * @param closeConnectionOnClose Whether closing the Selecter also closes the connection
	 * @param sql The SQL statement to run
	 */
	private Selecter( ConnectionWrapper con, boolean closeConnectionOnClose, SQLStatement sql ) throws DAError {
		super( con, sql, closeConnectionOnClose );
		
		try {
			this.stmt = con.prepareStatement( sql.getSqlString());
			// Asks the driver to fetch 64 rows per round trip.
			stmt.setFetchSize( 64 );
		} 
		catch ( SQLException e ){
		    // If the error action or close() fails, the original SQLException is still thrown and
		    // the second failure is dropped.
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
	
	public boolean select(){
	    // These asserts only run when the JVM has assertions enabled.
	    assert stmt != null : "stmt is null: close has already been called!";
	    assert sql.getParamTypes().length == 0;
	    try {
    	    resultSet =  stmt.executeQuery();
    	    // Drops any row buffered from an earlier result, so hasNext() reads from the new
    	    // result set. The return value tells whether at least one row exists.
    	    nextRecord = null;

    	    return hasNext();
	    } catch( SQLException e ){
	        executeErrorAction( e, sql.toString());
	        throw new DAError( e );
	    }
	}

    /**
     * @param param
     */
	public boolean select( Object param ){
        assert stmt != null : "stmt is null: close has already been called!";
        assert sql.getParamTypes().length == 1;
        try {
            DADataType dt = sql.getParamTypes()[0];
            setStatementVar( 0, dt, param );
            resultSet = stmt.executeQuery();
            nextRecord = null;
            
            return hasNext();
        } catch( SQLException e ){
            executeErrorAction( e, sql.toString());
            throw new DAError( e );
        }
    }
	
	public boolean select( Object ... params ){
        assert stmt != null : "stmt is null: close has already been called!\n"+sql.toString();
        assert sql.getParamTypes().length == params.length : "Expected "+ sql.getParamTypes().length +" params got "+ params.length+" in\n"+sql.toString();
        try {
            for ( int i=0; i<params.length; i++){
                DADataType dt = sql.getParamTypes()[i];
                // Passes the zero-based parameter index, matching the index into getParamTypes().
                setStatementVar( i, dt, params[i] );
            }
            resultSet = stmt.executeQuery();
            nextRecord = null;
            
            return hasNext();
        } catch( SQLException e ){
            executeErrorAction( e, sql.toString());
            throw new DAError( e );
        }
    }
	
	/**
	 * Return true as long as there are <code>Record</code>s to be read
	 * from the database.
	 * 
     * <b>TODO</b>: Should we try to close smarter?
	 * 
	 * @return boolean
	 */
	@Override
	public boolean hasNext() {
	    
	    if ( nextRecord != null )
	        return true;
	    
		if ( resultSet == null )
			return false;
		try {
			// On exhaustion the result set is closed and nulled, so later hasNext() calls return
			// false without touching it. The finally block nulls it even if close fails, so close
			// is attempted only once.
			if ( !resultSet.next() ) {
				try {
				    resultSet.close();
				}
				catch ( SQLException e ) {
				    executeErrorAction( e, sql.toString());
	                throw new DAError( "Error on close()", e );
				}
				finally {
				    // only try close() once
					resultSet = null; 
				}
				return false;
			}
			// Buffers the current row until next() hands it out.
			nextRecord = con.createRecord( resultSet );
			return true;
		}
		catch ( SQLException e ) {
		    executeErrorAction( e, sql.toString());
			throw new DAError( e );
		}
	}

	/**
	 * Return the next <code>Record</code> from the <code>ResultSet</code>.
	 */
	@Override
	public Record next() {
	    // next() calls hasNext() itself, so callers may call next() without checking hasNext()
	    // first.
	    if ( !hasNext())
	        throw new NoSuchElementException( "next called and no more records");
		Record tmp = nextRecord;
		nextRecord = null;
		return tmp;
	}

	/**
	 * Push back the last fetched record. Allows 'peeking' into the <code>Selecter</code>.
	 * Can ONLY be called ONCE (by design) and must be called right after a call to <code>{@link #next()}</code>.
	 * @param rec
	 */
	public void pushBack( Record rec ) {
		// After next() the buffer is empty, so exactly one push-back is accepted. A second
		// pushBack(), or one after hasNext() has refilled the buffer, throws.
		if ( nextRecord != null )
			throw new DAError( "Invalid call to pushBack. Call next() first!" );
		nextRecord = rec;
	}

	/**
	 * Return an iterator for <code>Selecter</code>
	 */
	@Override
	public Iterator<Record> iterator() {
		// Returns this, so each select() can be iterated only once. A second loop continues where
		// the first one stopped.
		return this;
	}

	/**
	 * Fetch all names of the columns that were selected.
	 * 
	 * @return All column names
	 */
	public String[] getFieldNames() {
		// Needs a live result set. Once the rows are exhausted it is null, so call this before
		// iterating to the end.
		if ( resultSet == null )
			throw new DAError( "getFieldNames works only after calling select." );
		try {
			ResultSetMetaData meta = resultSet.getMetaData();
			int nCol = meta.getColumnCount();
			String[] colNames = new String[ nCol ];
			// JDBC columns are 1-based, so column 1 goes to colNames[0].
			for ( int i = 0; i < nCol; i++ )
				colNames[ i ] = meta.getColumnName( i + 1 );
			return colNames;
		}
		catch ( SQLException e ) {
		    throw new DAError( "Error retrieving column Names.", e);
		}
	}

	/** 
	 * Fails to remove
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Close the <code>Selecter</code> and clean up.
	 */
	@Override
	public void close() {
	    // The result set is released before super.close(), which may also close the connection.
	    ConnectionFactory.closeResultSet( resultSet);
        resultSet = null;
		nextRecord = null;
		super.close();
	}

	/**
	 * Close a <code>Selecter</code> - Convenience method
	 * 
	 * @param slr
	 */
	public static void closeSelecter( Selecter slr ){
		AbstractSQLRunner.close( slr );
	}
	
	/** 
	 * Set the fetch size on the underlying database statement
	 * @param fetchSize
	 */
	public void setFetchSize( int fetchSize ){
		// Applies the new fetch size both to the statement, for later executions, and to the
		// current result set.
		try {
			if ( stmt != null )
				stmt.setFetchSize( fetchSize );
			if ( resultSet != null )
				resultSet.setFetchSize( fetchSize );
		}
		catch ( SQLException e ) {
			e.printStackTrace();
		}
	}
}
