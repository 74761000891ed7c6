/*
 * Runs a hit query, optionally wrapped by a chain of filter engines, and copies the resulting hit
 * ids into the hit-list table on a background daemon thread. startExecution first fetches one hit
 * on the caller's thread. It returns false on an empty result; otherwise it empties the table,
 * inserts that hit and starts the thread. run then calls the subclass's loadIDs with growing fetch
 * sizes until idlSearchCompleted is set. The volatile counters and flag are shared with HitList,
 * which reads them, and with ensureNHits and terminate, which poll them from other threads.
 */
package com.melbelor.reporting;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.SQLTemplate;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.SQLException;
import java.sql.Statement;

abstract class AbstractIDLoader implements Runnable
{
	private final static SQLTemplate TRUNCATE_TABLE =
	    SQLTemplate.createFromLocal(IDLoader.class, "truncateHitlistTable");

	/**
	 * Copied once at construction, so later changes to the HitList's table name are not seen here.
	 */
	private final String listTableName;
	private Thread executionThread = null;
	ConnectionWrapper updateConnection = null;
	ConnectionWrapper selectConnection = null;

	/**
	 * Hits fetched so far; counts the first hit from startExecution but not in idlNCommitedHits.
	 */
	volatile int idlNHits = 0;
	volatile int idlNCommitedHits = 0;
	/**
	 * Set by run's finally block and by terminate; every polling loop here stops on it.
	 */
	volatile boolean idlSearchCompleted = false;

	protected HitIteratorInterface hitIterator;

	/**
	 * Set by ensureNHits to the count a caller is waiting for; not read in this class.
	 */
	protected volatile int requestedNHits;

	private volatile boolean isTerminated = false;

	public static AbstractIDLoader createLoader(HitList hitList, SQLStatement sqlin, Object[] params, Filter[] filters)
	    throws IncorrectInputException
	{
		return new IDLoader(hitList, sqlin, params, filters);
	}

	protected AbstractIDLoader(HitList hitList, SQLStatement sql, Object[] params, Filter[] filters)
	    throws IncorrectInputException
	{
		this.listTableName = hitList.getHitlistTableName();
		updateConnection = ConnectionFactory.getDefaultConnection();
		selectConnection = ConnectionFactory.getDefaultConnection();

		hitIterator = new SQLHitIterator(sql, params, updateConnection, selectConnection);
		if (filters != null)
		{
			// The first filter wraps the SQL iterator and the last filter ends up outermost; if
			// any engine fails, both connections are released before the Error.
			try
			{
				// Each filter wraps the previous iterator.
				for (int i = 0; i < filters.length; i++)
					hitIterator = filters[i].createFilterEngine(hitIterator);
			}
			catch (Exception e)
			{
				freeResources();
				throw new Error("Problem running filter engine.", e);
			}
		}
	}

	protected abstract void loadIDs(int fetchSize) throws SQLException, InterruptedException;

	protected abstract void insertOneHit(int hitOrder, long hitId) throws SQLException;

	public boolean startExecution()
	{
		// A fetch size of 1 lets the first hit come back without waiting for a full batch.
		hitIterator.setFetchSize(1);

		try
		{
			// On an empty result the table is left untouched and no thread is started.
			if (!hitIterator.hasNextHit())
			{
				freeResources();
				return false;
			}
			SQLStatement tsql = TRUNCATE_TABLE.applyReplacement("#tabName#", listTableName);
			Statement stmt = updateConnection.createStatement();
			stmt.executeUpdate(tsql.toString());
			stmt.close();

			// The first hit always gets order 0; later orders come from loadIDs.
			insertOneHit(0, hitIterator.nextHit());
			idlNHits++;
		}
		catch (InterruptedException e)
		{
			freeResources();
			return false;
		}
		catch (SQLException e)
		{
			freeResources();
			throw new Error(e);
		}
		// Daemon so it does not keep the JVM alive; the new thread inherits the creator's priority
		// and runs one step below it.
		executionThread = new Thread(this);
		executionThread.setDaemon(true);
		executionThread.setPriority(executionThread.getPriority() - 1);

		executionThread.start();
		return true;
	}

	void terminate()
	{
		isTerminated = true;
		System.err.println("IDLoader: isTerminated = true.");
		if (hitIterator != null)
			hitIterator.terminate();

		// Waits in 10 ms steps for run to finish and release its resources; an interrupt is
		// restored and the wait goes on.
		while (executionThread != null && executionThread.isAlive())
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt(); // re-interrupt
				System.err.println("IDLoader interrupt current thread.");
			}
		}
		idlSearchCompleted = true;
	}

	/**
	 * Polls every 300 ms. It returns false when loading ends short, e.g. reqHits 50 with the load
	 * finishing at 35 committed hits. It throws InterruptedException if terminate was called.
	 */
	boolean ensureNHits(int reqHits) throws InterruptedException
	{
		if (idlNCommitedHits >= reqHits)
			return true;

		requestedNHits = reqHits;

		try
		{
			while (idlNCommitedHits < reqHits && idlSearchCompleted == false)
			{
				Thread.sleep(300);
			}
		}
		catch (InterruptedException e)
		{
			throw new Error(e);
		}

		if (isTerminated)
			throw new InterruptedException();

		if (idlNCommitedHits >= reqHits)
			return true;
		return false;
	}

	@Override
	public void run()
	{
		try
		{
			// Fetch-size schedule: one call at 30, then 70, 120, … 1970 (39 calls), then 2020 for
			// every later call; each step is skipped once the search is complete.
			int fetchSize = 30;
			hitIterator.setFetchSize(fetchSize);
			if (!idlSearchCompleted)
				loadIDs(fetchSize);
			fetchSize = 70;
			if (!idlSearchCompleted)
			{
				// Grow the fetch size gradually up to its limit.
				while (idlSearchCompleted == false && fetchSize < 2000)
				{
					hitIterator.setFetchSize(fetchSize);
					loadIDs(fetchSize);
					fetchSize += 50;
				}
			}

			while (!idlSearchCompleted)
				loadIDs(fetchSize);
			return;
		}
		catch (SQLException e)
		{
			LogHelper.severe(e);
			SQLException e1 = e;
			// Walks the chained SQLExceptions so every linked cause is logged.
			while (e1 != null)
			{
				LogHelper.severe(e1);
				e1 = e1.getNextException();
			}
			throw new Error(e);
		}
		catch (InterruptedException e)
		{}
		finally
		{
			// Runs on every exit path, so waiters in ensureNHits and terminate always see
			// completion.
			idlSearchCompleted = true;
			freeResources();
		}
	}

	protected String getListTableName()
	{
		return listTableName;
	}

	/**
	 * Closes the iterator and both connections and nulls the fields.
	 */
	protected void freeResources()
	{
		hitIterator.close();
		hitIterator = null;
		ConnectionFactory.closeConnection(updateConnection);
		updateConnection = null;
		ConnectionFactory.closeConnection(selectConnection);
		selectConnection = null;
	}
}
