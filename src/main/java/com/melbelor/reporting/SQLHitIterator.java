package com.melbelor.reporting;

import com.melbelor.Settings;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.DADataType;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

/**
 * Loads hits as they are used by using an sql cursor instead of loading them in
 * a backend worker thread.
 */
public class SQLHitIterator implements HitIteratorInterface
{
	/** Connection to the database */
	private ConnectionWrapper selCon = null;
	/**
	 * Held only to be handed back through getUpdateConnection; queries run on selCon.
	 */
	private ConnectionWrapper updCon = null;
	
	/** SQL result iterator */
	private PreparedStatement pStmt = null;
	private ResultSet rSet = null;

	/** The id of the current hit and the last hit of the result set */
    private long currentHitId = Integer.MIN_VALUE;
    private long lastHitId = Integer.MIN_VALUE;
    
    // set by terminate() to stop the iteration
    private volatile boolean isInterrupted = false;
    
    /**
     * Creates a query cursor and executes the query.
     * 
     * @param sql
     *          SQL query
     * @param params
     *          the query params
     * @param updateConnection
     *          connection used for updates
     * @param selectConnection
     *          connection the query is run on
     * @throws IncorrectInputException
     *             when the query does not parse correctly
     */
    public SQLHitIterator(SQLStatement sql, Object[] params, ConnectionWrapper updateConnection, ConnectionWrapper selectConnection) throws IncorrectInputException
    {
      this.updCon = updateConnection;
      this.selCon = selectConnection;
      
      try
      {
        pStmt = selCon.prepareStatement(sql.toString());
        // Makes the cursor deliver rows as they are read instead of in large blocks.
        pStmt.setFetchSize(1);
        
        // params must not be longer than the statement's parameter types. JDBC indexes start at 1.
        for(int i=0; i<params.length; i++)
        {
          Object p = params[i];
          DADataType pt = sql.getParamTypes()[i];
          
          if(p==null) // param is NULL
          {            
            pStmt.setNull(i+1, sql.getParamTypes()[i].getSQLType());
          }
          else if(pt==DADataType.FLOAT) // floating point value
          {
            // floats are set without an explicit SQL type
            pStmt.setObject(i+1, p);
          }
          else
          {
            pStmt.setObject(i+1, p, pt.getSQLType());
          }
        }

        long sTime = System.currentTimeMillis();
        
        rSet = pStmt.executeQuery();
        
        sTime = System.currentTimeMillis()-sTime;
        // Zero or a negative setting disables logging of slow queries.
        if(Settings.REPORTING_SearchPrintQueryMinTime>0 && sTime>Settings.REPORTING_SearchPrintQueryMinTime)
          LogHelper.LOG.info(String.format("Long search query (%fsec):\n%s\n", sTime/1000d, sql));
      }
      catch (Exception e)
      {
        LogHelper.LOG.severe(sql.toString());
        freeResources();
        throw new IncorrectInputException(new Message(e, sql), e); 
      }
    }
    
    /**
     * @return true if there is a next hit, false otherwise.
     *
     * @throws SQLException 
     * @see com.melbelor.reporting.HitIteratorInterface#hasNextHit()
     */
    public boolean hasNextHit() throws SQLException, InterruptedException
    {
    	// Checked before anything else, so a terminated iterator closes its cursor on the next
    	// call.
    	if (isInterrupted) 
    	{
    		close();
    		System.err.println("SQLIterator throws InterruptedExecption.");
    		throw new InterruptedException();
    	}
    	
    	// iterator has a next hit
    	if (currentHitId != Integer.MIN_VALUE)
    		return true;
    
    	// ask for next row in resultset
    	if (rSet!=null)
	    	while(rSet.next())
        {
	    		long id = rSet.getLong(1);
	    		// Only adjacent repeats are dropped; an id that comes back after a different id is
	    		// returned again.
	    		if(id!=lastHitId) // skip consecutive duplicate ids
	            {
	              currentHitId = id;
	              lastHitId = id;
	              return true;
	            }
	    	
        }
    	return false; // no next hit
    }
    
    /**
     * Returns the current next hit.
     *
     * @throws SQLException 
     * @see com.melbelor.reporting.HitIteratorInterface#nextHit()
     */
    public long nextHit() throws SQLException, InterruptedException
    {
    	// Throws NoSuchElementException at the end of the cursor, and InterruptedException after
    	// terminate().
    	if (!hasNextHit())
        {
          String s = "SQLHitIterator is at the end.";
          throw new NoSuchElementException(s);
        }
      long returnVal = currentHitId;
      currentHitId = Integer.MIN_VALUE;
      return returnVal;
    }
    
    /**
     * This function is to be called when there is a constraint on the rows to be read.
     * In reality, the fetch size is only a hint to the driver and might not have any effect.
     * 
     * @param size the number of rows to fetch at a time
     */
    public void setFetchSize(int size)
    {
      try
      {
        // An SQLException here is rethrown as an Error, not as a checked exception.
        rSet.setFetchSize(size);
      }
      catch (SQLException e)
      {
        // this is actually not an expected problem
        throw new Error(e);
      }
    }


	public ConnectionWrapper getSelectConnection() {
		return selCon;
	}

	public ConnectionWrapper getUpdateConnection() {
		return updCon;
	}


	public void close() {
		freeResources();
	}
	
	private void freeResources()
    {
    	ConnectionFactory.closeResultSet(rSet);
    	ConnectionFactory.closeStatement(pStmt);
    	// Resetting both markers makes later hasNextHit calls return false.
    	rSet = null;
        pStmt = null;
		// iterator is not set
		currentHitId = Integer.MIN_VALUE;
	    lastHitId = Integer.MIN_VALUE;
    }

	public void terminate() {
		isInterrupted = true;
		System.err.println("SQLIterator : isInterrupted = true.");
	}
    
}
