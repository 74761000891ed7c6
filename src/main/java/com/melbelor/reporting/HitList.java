/*
 * Keeps a query's hit ids in a temporary database table whose name comes from a database call,
 * filled in the background by an IDLoader. While a loader exists, the hit counts and completion
 * state are read live from it; otherwise they come from nHits, which runToCompletion and
 * executeRemove set. Sorting and removal both finish the load, build new rows into a fresh
 * temporary table through a sequence, drop the old table and rename the new one to the old name.
 * Serialization first runs the load to completion, because the loader is transient. Loading the
 * class deletes hit-list tables older than two days.
 */
package com.melbelor.reporting;

import com.melbelor.Settings;
import com.melbelor.io.dataAccess.AbstractSQLRunner;
import com.melbelor.io.dataAccess.Caller;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.DAError;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.SQLTemplate;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.io.dataAccess.Updater;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class HitList implements Serializable
{

	private static final long serialVersionUID = 1L;

	public static final String HIT_TABLE_ALIAS = "ht";

	private static final SQLStatement CREATE_TABLE = SQLStatement.createFromLocal(IDLoader.class, "createHitlistTable");

	private static final SQLTemplate DROP_TABLE = SQLTemplate.createFromCentral("dropTable");

	private static final SQLTemplate CREATE_SEQ = SQLTemplate.createFromLocal(HitList.class, "createSortSequence");
	private static final SQLTemplate DROP_SEQ = SQLTemplate.createFromCentral("dropSequence");
	private static final SQLTemplate INSERT_SORT_HITS = SQLTemplate.createFromLocal(HitList.class, "insSortedHits");
	private static final SQLTemplate INSERT_SORT_HITS_FAST =
	    SQLTemplate.createFromLocal(HitList.class, "insSortedHitsFast");
	private static final SQLTemplate INSERT_AVAILABLE_HITS =
	    SQLTemplate.createFromLocal(HitList.class, "insAvailHits");

	public static final String HITOrderColumnName = "hit_order";

	public static final String HITKeyColumnName = "hit_id";

	private String hitlistType;
	private String listTableName; // Name of the temporary table in which the hit ids are stored.
	/**
	 * Transient: after deserialization it is null, so counts fall back to nHits.
	 */
	private transient IDLoader idLoader;
	private boolean isClosed = false;

	SQLStatement sql;
	/**
	 * Cached total; reset to 0 by close.
	 */
	private int nHits = 0;

	/**
	 * This initializer removes all hitlist tables (lt_*) older than two days.
	 */
	static
	{
		SQLStatement stmt = SQLStatement.createFromCentral("listTables");
		Selecter slct = Selecter.factory(stmt);
		// Before 2 days.
		Date date = new Date(System.currentTimeMillis() - 1000L * 3600 * 24 * 2);
		// Compared lexically below, so a table is dropped when its name sorts before DB_USER +
		// ".lt_" followed by the date stamp of two days ago.
		String largestName = new SimpleDateFormat("'.lt_'yyyyMMdd").format(date);
		largestName = Settings.DB_USER + largestName;
		// Quoted so that regex characters in the user name match literally.
		String schemaName = Pattern.quote(Settings.DB_USER);
		Pattern tabPat = Pattern.compile(schemaName + ".lt_[0-9]+_[0-9]+", Pattern.CASE_INSENSITIVE);

		slct.select(Settings.DB_USER, "%", "lt_%");
		while (slct.hasNext())
		{
			String tabName = slct.next().getString(0);
			if (tabPat.matcher(tabName).matches() && largestName.compareToIgnoreCase(tabName) > 0)
			{
				SQLStatement sql = DROP_TABLE.applyReplacement("#tabName#", tabName);
				Updater updt = Updater.factory(sql);
				// A failed drop is reported and the loop goes on with the next table.
				try
				{
					updt.update();
				}
				catch (DAError e)
				{
					System.err.println("Errror while cleaining hitlist tables: " + e.getMessage());
				}
				updt.close();
			}
		}
		slct.close();
	}

	public HitList()
	{
		listTableName = null;
	}

	private static String createTable()
	{
		Caller crtTab = Caller.factory(CREATE_TABLE);
		// The table name is the first column of the call's result.
		String tableName = crtTab.call().getString(0);
		AbstractSQLRunner.close(crtTab);
		return tableName;
	}

	public boolean executeQuery(String hlType, SQLStatement sqlin, Object[] params, Filter[] filters)
	    throws IncorrectInputException
	{
		assert (sqlin != null) : "Should not happen.";
		// Only the old loader is stopped; each call then creates a new table.
		if (idLoader != null)
		{
			idLoader.terminate();
			idLoader = null;
		}
		//null params must be treated as empty list
		if (params == null)
			params = new Object[0];

		// Must precede the IDLoader constructor, which reads getHitlistTableName().
		listTableName = createTable();
		IDLoader newIdLoader = new IDLoader(this, sqlin, params, filters);
		if (newIdLoader.startExecution())
		{
			// Only remember the query if it is not empty.
			this.sql = sqlin;
			this.hitlistType = hlType;
			this.idLoader = newIdLoader;
			return true;
		}
		else
		{
			// listTableName already points at the new table, but sql, type and idLoader are kept
			// from before.
			return false;
		}
	}

	/** Returns the type of the hits in this hitlist. */
	public String getHitlistType()
	{
		return hitlistType;
	}

	public String getHitlistTableName()
	{
		return listTableName;
	}

	public int getKnownHitNumber()
	{
		// idlNHits may exceed the committed count while rows are still being inserted.
		if (idLoader != null)
			return idLoader.idlNHits;
		return nHits;
	}

	int getCommitedHitNumber()
	{
		if (idLoader != null)
			return idLoader.idlNCommitedHits;
		return nHits;
	}

	public boolean hasCompletedExecution()
	{
		if (idLoader != null)
			return idLoader.idlSearchCompleted;
		return true;
	}

	public boolean ensureNHits(int reqNHits) throws InterruptedException
	{
		if (getCommitedHitNumber() >= reqNHits)
			return true;

		// A finished load that fell short returns false without waiting.
		if (hasCompletedExecution())
			return (getCommitedHitNumber() >= reqNHits);

		return idLoader.ensureNHits(reqNHits);
	}

	public void runToCompletion() throws InterruptedException
	{
		// Integer.MAX_VALUE is never reached, so this blocks until the loader reports completion,
		// then caches its total.
		ensureNHits(Integer.MAX_VALUE);
		if (idLoader != null)
			nHits = idLoader.idlNHits;
	}

	public void close()
	{
		// A second close does nothing, so finalize after an explicit close drops nothing twice.
		if (isClosed)
			return;
		if (idLoader != null)
			idLoader.terminate();

		Updater dtbl = Updater.factory(DROP_TABLE.applyReplacement("#tabName#", listTableName));
		dtbl.update();
		dtbl.close();

		isClosed = true;
		nHits = 0;
	}

	@Override
	protected void finalize()
	{
		close();
	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		try
		{
			// Ensures nHits holds the full count before the fields are written.
			runToCompletion();
		}
		catch (InterruptedException e)
		{
			throw new Error(e);
		}
		s.defaultWriteObject();
	}

	public Message executeRemove(String dataColumn, RemoveOption option, String hitKeyColumn, String fromClause,
	    String whereClause) throws InterruptedException
	{
		// The sequence is named after the temporary table, e.g. "x.lt_1_2" gives "x.lt_1_2_seq".
		String tmpTableName = createTable();
		String tmpSeqName = tmpTableName + "_seq";

		SQLStatement createTmpSeq = CREATE_SEQ.applyReplacement("#seqName#", tmpSeqName);

		SQLStatement insertRows =
		    getRemoveRowsStmt(dataColumn, option, hitKeyColumn, tmpTableName, tmpSeqName, fromClause, whereClause);

		// Finishing the load first makes nHits the full count that nRows is compared with.
		runToCompletion();
		int previousNHits = nHits;
		long sTime = System.currentTimeMillis();
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		executeHitListUpdate(con, createTmpSeq);
		int nRows = executeHitListUpdate(con, insertRows);
		SQLStatement dropTmpSeq = DROP_SEQ.applyReplacement("#seqName#", tmpSeqName);
		executeHitListUpdate(con, dropTmpSeq);

		Message msg;
		// Example: nHits 100 and nRows 80 replaces the table and reports "removed 20 hits". nRows
		// 0 or nRows 100 leaves the hit list as it was and drops the temporary table instead.
		if (nRows > 0 && nRows < nHits)
		{
			SQLStatement dropHitTbl = DROP_TABLE.applyReplacement("#tabName#", listTableName);
			executeHitListUpdate(con, dropHitTbl);

			// The temporary table takes over the name of the hitlist table (without schema prefix).
			String newName = listTableName;
			// The rename takes a bare name, so "schema.lt_1_2" becomes "lt_1_2".
			int indexOf = listTableName.lastIndexOf('.');
			if (indexOf > -1)
				newName = listTableName.substring(indexOf + 1);
			String str = "alter table " + tmpTableName + " rename to " + newName;
			SQLStatement renameTmpTbl = SQLStatement.createStatement(str, null, null);
			executeHitListUpdate(con, renameTmpTbl);

			msg = new Message(String.format("Hitlist changed: removed %d hits.", (previousNHits - nRows)),
			    Message.Level.COMMENT, null);
			nHits = nRows;
			// The loader is still attached and supplies the counts, so its counters are
			// overwritten too.
			if (idLoader != null)
			{
				idLoader.idlNCommitedHits = nRows;
				idLoader.idlNHits = nRows;
			}
		}
		else
		{
			if (nRows == nHits)
				msg = new Message("Hitlist unchanged no rows removed.", Message.Level.ERROR, null);
			else
				msg =
				    new Message("Hitlist unchanged because no hits would have been left.", Message.Level.ERROR, null);

			SQLStatement dropHitTbl = DROP_TABLE.applyReplacement("#tabName#", tmpTableName);
			executeHitListUpdate(con, dropHitTbl);
		}
		ConnectionFactory.closeConnection(con, true);
		sTime = System.currentTimeMillis() - sTime;
		// Only logged when the threshold is positive and exceeded; elapsed milliseconds are
		// printed as seconds.
		if (Settings.REPORTING_SortPrintQueryMinTime > 0 && sTime > Settings.REPORTING_SortPrintQueryMinTime)
			LogHelper.LOG.info(String.format("Long %s query (%fsec, Table:%s):\n%s\n", option, sTime / 1000.0,
			    listTableName, insertRows));

		return msg;
	}

	private SQLStatement getRemoveRowsStmt(String dataColumn, RemoveOption option, String hitKeyColumn,
	    String tmpTableName, String tmpSeqName, String fromClause, String whereClause)
	{
		String currHitCol = HIT_TABLE_ALIAS + "." + HitList.HITKeyColumnName;
		String hitTableName = getHitlistTableName();
		String currHitTable = hitTableName + ' ' + HIT_TABLE_ALIAS;
		// Subselect exposing the data value as col1 and the hit key as col2; the where clause is
		// added only when non-empty.
		String dataView =
		    "select " + dataColumn + " col1, " + hitKeyColumn + " col2" + " from " + fromClause;
		if (whereClause != null && whereClause.length() > 0)
			dataView += (" where " + whereClause);

		String havingCondition;
		String joinType;
		// REMOVE_NOT_AVIAL supplies an inner join with " > 0 ", and every other option a right
		// outer join with " = 0 ", to the template's #joinType# and #insCondition#.
		if (option == RemoveOption.REMOVE_NOT_AVIAL)
		{
			havingCondition = " > 0 ";
			joinType = "inner join";
		}
		else
		{
			havingCondition = " = 0 ";
			joinType = "right outer join";
		}

		List<NameValuePair<String, String>> replacements = new ArrayList<NameValuePair<String, String>>();

		replacements.add(NameValuePair.create("#hitOrderColumnName#", HITOrderColumnName));
		replacements.add(NameValuePair.create("#hitKeyColumnName#", HITKeyColumnName));
		replacements.add(NameValuePair.create("#tmpTableName#", tmpTableName));
		replacements.add(NameValuePair.create("#currentHitKeyColumn#", currHitCol));
		replacements.add(NameValuePair.create("#dataView#", dataView));
		replacements.add(NameValuePair.create("#joinType#", joinType));
		replacements.add(NameValuePair.create("#insCondition#", havingCondition));
		replacements.add(NameValuePair.create("#currentTableName#", currHitTable));
		replacements.add(NameValuePair.create("#currentTableAlias#", HIT_TABLE_ALIAS));

		return INSERT_AVAILABLE_HITS.applyReplacements(replacements);
	}

	public void executeSorting(String sortColumn, boolean isGrouped, SortOption sortOption, String hitKeyColumn,
	    String fromClause, String whereClause) throws InterruptedException
	{
		String tmpTableName = createTable();
		String tmpSeqName = tmpTableName + "_seq";

		SQLStatement createTmpSeq = CREATE_SEQ.applyReplacement("#seqName#", tmpSeqName);

		// Every statement is built before the load is finished and the connection is opened.
		SQLStatement insertSortedRows;
		insertSortedRows =
		    getInsertSortedRowsFast(sortColumn, isGrouped, sortOption, hitKeyColumn, tmpTableName, tmpSeqName,
		        fromClause, whereClause);

		SQLStatement dropTmpSeq = DROP_SEQ.applyReplacement("#seqName#", tmpSeqName);
		SQLStatement dropHitTbl = DROP_TABLE.applyReplacement("#tabName#", listTableName);

		// The sorted temporary table takes over the name of the hitlist table (without schema prefix).
		String newName = listTableName;
		int indexOf = listTableName.lastIndexOf('.');
		if (indexOf > -1)
			newName = listTableName.substring(indexOf + 1);
		String str = "alter table " + tmpTableName + " rename to " + newName;
		SQLStatement renameTmpTbl = SQLStatement.createStatement(str, null, null);

		runToCompletion();
		long sTime = System.currentTimeMillis();
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		// Fixed order: the old table must be dropped before the rename, because the sorted table
		// takes over its name.
		executeHitListUpdate(con, createTmpSeq);
		executeHitListUpdate(con, insertSortedRows);
		executeHitListUpdate(con, dropTmpSeq);
		executeHitListUpdate(con, dropHitTbl);
		executeHitListUpdate(con, renameTmpTbl);

		ConnectionFactory.closeConnection(con, true);
		sTime = System.currentTimeMillis() - sTime;
		if (Settings.REPORTING_SortPrintQueryMinTime > 0 && sTime > Settings.REPORTING_SortPrintQueryMinTime)
			LogHelper.LOG.info(String.format("Long Sort query (%fsec, Table:%s):\n%s\n", sTime / 1000.0, listTableName,
			    insertSortedRows));
	}

	private static int executeHitListUpdate(ConnectionWrapper con, SQLStatement updSql)
	{
		Updater updater = Updater.factory(con, updSql);
		// Returns the row count reported by the update.
		int cnt = updater.update();
		updater.close();
		return cnt;
	}

	private String getSortFromClause(String hitKeyColumn, String fromClause, boolean isOuterJoin)
	{
		StringBuilder sb = new StringBuilder(300);
		sb.append(fromClause);
		if (isOuterJoin)
			sb.append("\n   right outer join ");
		else
			sb.append("\n   inner join ");
		// Example: fromClause "t", key "t.id" and table "s.lt_1_2" give "t\n   inner join s.lt_1_2
		// ht on t.id = ht.hit_id".
		sb.append(getHitlistTableName()).append(' ')
		    .append(HIT_TABLE_ALIAS)
		    .append(" on ").append(hitKeyColumn).append(" = ")
		    .append(HIT_TABLE_ALIAS).append(".").append(HITKeyColumnName);
		return sb.toString();
	}

	private SQLStatement getInsertSortedRows(String sortColumn, SortOption sortOption, String hitKeyColumn,
	    String tmpTableName, String tmpSeqName, String fromClause, String whereClause)
	{
		String currHitCol = HIT_TABLE_ALIAS + "." + HitList.HITKeyColumnName;
		// A right outer join keeps hits that have no matching data row.
		String sortFromClause = getSortFromClause(hitKeyColumn, fromClause, true);
		String orderByClause = getOrderByClause(sortColumn, sortOption);

		List<NameValuePair<String, String>> replacements = new ArrayList<NameValuePair<String, String>>();

		replacements.add(NameValuePair.create("#tmpTableName#", tmpTableName));
		replacements.add(NameValuePair.create("#hitOrderColumnName#", HITOrderColumnName));
		replacements.add(NameValuePair.create("#hitKeyColumnName#", HITKeyColumnName));
		replacements.add(NameValuePair.create("#seqName#", tmpSeqName));
		replacements.add(NameValuePair.create("#currentHitKeyColumn#", currHitCol));
		replacements.add(NameValuePair.create("#fromClause#", sortFromClause));
		// An empty or null where clause becomes an empty placeholder, not a bare "where".
		if (whereClause == null || whereClause.length() == 0)
			replacements.add(NameValuePair.create("#whereClause#", ""));
		else
			replacements.add(NameValuePair.create("#whereClause#", "where " + whereClause));
		replacements.add(NameValuePair.create("#orderByClause#", orderByClause));

		return INSERT_SORT_HITS.applyReplacements(replacements);
	}

	private SQLStatement getInsertSortedRowsFast(String sortColumn, boolean isGrouped, SortOption sortOption,
	    String hitKeyColumn, String tmpTableName, String tmpSeqName, String fromClause, String whereClause)
	{
		String currHitCol = HIT_TABLE_ALIAS + "." + HitList.HITKeyColumnName;
		String hitTableName = getHitlistTableName();
		String currHitTable = hitTableName + ' ' + HIT_TABLE_ALIAS;
		String sortFromClause = getSortFromClause(hitKeyColumn, fromClause, false);
		// Sorts on the data.sortVal alias, which the fast template is expected to define.
		String orderBySortClause = getOrderByClause("data.sortVal", sortOption);
		String dataGroupBy = "";
		// With isGrouped, rows are collapsed to one per hit id.
		if (isGrouped)
			dataGroupBy = "group by " + currHitCol;
		String where = "";
		if (whereClause != null && whereClause.length() > 0)
			where = "where " + whereClause;

		List<NameValuePair<String, String>> replacements = new ArrayList<NameValuePair<String, String>>();

		replacements.add(NameValuePair.create("#hitOrderColumnName#", HITOrderColumnName));

		replacements.add(NameValuePair.create("#tmpTableName#", tmpTableName));

		replacements.add(NameValuePair.create("#hitKeyColumnName#", HITKeyColumnName));
		replacements.add(NameValuePair.create("#seqName#", tmpSeqName));
		replacements.add(NameValuePair.create("#currentHitKeyColumn#", currHitCol));
		replacements.add(NameValuePair.create("#sortColumn#", sortColumn));
		replacements.add(NameValuePair.create("#fromClause#", sortFromClause));
		replacements.add(NameValuePair.create("#whereClause#", where));
		replacements.add(NameValuePair.create("#dataGroupBy#", dataGroupBy));
		replacements.add(NameValuePair.create("#currentTableName#", currHitTable));
		replacements.add(NameValuePair.create("#currentTableAlias#", HIT_TABLE_ALIAS));
		replacements.add(NameValuePair.create("#orderByClause#", orderBySortClause));

		return INSERT_SORT_HITS_FAST.applyReplacements(replacements);
	}

	private static String getOrderByClause(String sortColumn, SortOption sortOption)
	{
		String sortDirection = sortOption.getSortDirection();
		StringBuilder orderByClause = new StringBuilder(200);
		// Matched by direction string, so any option sharing AVG_DESC's direction also puts null
		// aggregates last.
		if (sortDirection.equals(SortOption.AVG_DESC.getSortDirection()))
		{
			// For this sort order, when the aggregation value is null, it should be
			// the last element
			orderByClause.append("case when ").append(sortOption.getAggregation(sortColumn))
			    .append(" is null then 1 else 0 end, ");
		}
		orderByClause.append(sortOption.getAggregation(sortColumn)).append(' ').append(sortDirection);
		// min(ht.hit_order) breaks ties by the previous order. With aggregation A and direction D,
		// the result is "A D, min(ht.hit_order)".
		orderByClause
		    .append(", min(")
		    .append(HIT_TABLE_ALIAS).append(".").append(HITOrderColumnName).append(')');

        return orderByClause.toString();
	}

	public static void main(String... args)
	{
       // Drops every lt_% table of DB_USER, with no age check and no per-table error handling;
       // loading the class first runs the age-based cleanup.
       SQLStatement stmt = SQLStatement.createFromCentral("listTables");
       Selecter slct = Selecter.factory(stmt);
       slct.select(Settings.DB_USER, "%", "lt_%");
       while (slct.hasNext())
       {
         String tabName = slct.next().getString(0);

         SQLStatement sql = DROP_TABLE.applyReplacement("#tabName#", tabName);
         Updater updt = Updater.factory(sql);
         updt.update();
         updt.close();
       }
       slct.close();
     }

}
