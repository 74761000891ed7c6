package com.melbelor.reporting;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.SQLTemplate;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * DB-specific thread loading Ids from the query. The first "distinct" is
 * removed from the query and each hit is inserted through a statement that
 * takes the hit id twice.
 */
class RepeatingIDLoader extends AbstractIDLoader
{
  /** The SQL-statement to insert one record into the hitlist table */
  private static final SQLTemplate INSERT_HITS = SQLTemplate.createFromLocal(
                                                               IDLoader.class,
                                                     		 "insertHitsUq" );

  protected final PreparedStatement iStmt;

  /**
   * Class constructor prepares the insert statement for the list table.
   * 
   * @param hitList
   *          hit list
   * @param sql
   *          query
   * @param params
   *          query parameters
   * @param filters
   *          hit filters
   * @throws IncorrectInputException
   *           If the query contains invalid input.
   */
  RepeatingIDLoader(HitList hitList, SQLStatement sql,
                    Object[] params, Filter[] filters) throws IncorrectInputException
  {
    // Only the first occurrence is removed, and only if it is lowercase with whitespace on both
    // sides. For example "select distinct id from t" becomes "select id from t".
    super(hitList, SQLStatement.createStatement(sql.toString().replaceFirst("\\sdistinct\\s", " "), sql.getParamTypes(), sql.getParamUsage()),
          params, filters);

    try
    {
      String tableName = getListTableName();

      // make insert query
      SQLStatement iSQL = INSERT_HITS.applyReplacement("#tabName#", tableName);

      // create prepared statement
      iStmt = updateConnection.prepareStatement(iSQL.toString());
    } catch (Exception e)
    {
      LogHelper.LOG.severe(sql.toString());
      freeResources();
      throw new IncorrectInputException(new Message(e, sql), e);
    }
  }

  /**
   * Load the next full range [idlNHits, lastRowuNum] from the cursor into the
   * temporary table.
   * 
   * @param batchSize
   *          maximum number of hits to load in this call
   * 
   * @throws SQLException
   *           when problems with the DB connections (cursor) occur.
   */
  @Override
  protected void loadIDs(int batchSize) throws SQLException, InterruptedException
  {
    int hit = idlNHits;
    boolean loadingCompleted = false;

    try
    {
      while (batchSize-- > 0)
      {
        if (!hitIterator.hasNextHit())
        {
          loadingCompleted = true;
          break;
        }

        // rowid of record in main table
        long hitId = hitIterator.nextHit();
        
        // Parameters 2 and 3 both receive the same hit id.
        iStmt.setLong(1, hit);
        iStmt.setLong(2, hitId);

        iStmt.setLong(3, hitId);
        // Advances by the number of rows inserted. If the insert adds no row, the hit number is
        // reused for the next id and idlNHits does not count it.
        hit += iStmt.executeUpdate();

        // it is time to commit ?
        if (requestedNHits > idlNCommitedHits && hit >= requestedNHits)
        {
          // commit latest incremental step
          iStmt.executeBatch();

          // commit loaded chunk
          updateConnection.commit();

          idlNHits = hit;
          idlNCommitedHits = hit;
        }
      }
      // Every row was executed inside the loop, so no final batch flush is needed here.
      idlNHits = hit;
    } catch (InterruptedException e)
    {
      // Commits executed rows before the interruption is passed on.
      updateConnection.commit();
      idlNCommitedHits = idlNHits;
      throw e;
    }

    // Only an exhausted cursor marks the search as completed.
    if (loadingCompleted)
    {
      updateConnection.commit();
      idlNCommitedHits = idlNHits;
      idlSearchCompleted = true;
    }
  }

  @Override
  protected void freeResources()
  {
    ConnectionFactory.closeStatement(iStmt);

    super.freeResources();
  }

  /**
   * The same id binding as loadIDs, executed at once and outside the hit counters.
   */
  protected void insertOneHit(int hitIdx, long hitId) throws SQLException
  {
    iStmt.setLong(1, hitIdx);
    iStmt.setLong(2, hitId);
    iStmt.setLong(3, hitId);
    iStmt.executeUpdate();
  }
}
