/*
 * Turns a filter into a hit iterator that sits on top of a parent hit iterator. The constructor
 * prepares the filter's SQL on the parent's select connection, with a fetch size of 64, so
 * subclasses can run it once per parent hit. Subclasses fill currentHitId in hasNextHit, and
 * nextHit hands that value out and clears it. Both connections are taken from the parent.
 */
package com.melbelor.reporting.filter.engine;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.reporting.HitIteratorInterface;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.reporting.filter.FilterDescriptionInterface;
import com.melbelor.reporting.filter.SimpleOption;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Base class to all the filter engines.
 */
public abstract class Engine implements HitIteratorInterface {
	protected final HitIteratorInterface parentHits;
	protected final FilterDescriptionInterface filterDescription;
	protected final List<NameValuePair<String,String>> filterOptionValues;
	
	protected final PreparedStatement searchSpaceSQLStmt;
	/**
	 * Long.MIN_VALUE means that no hit is waiting; any other value is a hit that hasNextHit has
	 * found but nextHit has not yet returned.
	 */
	protected long currentHitId = Long.MIN_VALUE;
	protected long lastHitId;	
	/**
	 * Volatile, so a flag set by terminate on one thread is seen by hasNextHit on another.
	 */
	protected volatile boolean isInterrupted = false;
	
	protected Engine(HitIteratorInterface parentHits, Filter filter) throws IncorrectInputException{
		assert (parentHits != null): "Missing iterator over parent hits.";
		this.parentHits = parentHits;
		this.filterOptionValues = filter.getInputOptionValues();
		this.filterDescription = filter.getFilterDescription();
		
		final String searchSpaceSQL = filter.getSQL();
		try {
			ConnectionWrapper con = parentHits.getSelectConnection();
			this.searchSpaceSQLStmt = con.prepareStatement(searchSpaceSQL);
			searchSpaceSQLStmt.setFetchSize(64);
		} catch (SQLException e) {
			String s = "Incorrect sql statment.\n" + searchSpaceSQL;
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null), e);
		}
	}
	
	HitIteratorInterface getParentHitIterator(){
		return parentHits;
	}

	protected PreparedStatement getSearchSpaceSQLStatement() {
		return searchSpaceSQLStmt;
	}

	/**
	 * Returns the value of the first input option whose type matches, or null if there is none;
	 * values are read by the same index as the description, so the two lists have to stay aligned.
	 */
	protected String getFilterOptionValue(SimpleOption.OptionType optionType) {
		for (int i = 0; i < filterDescription.getInputOptionCount(); i++) {
			if (filterDescription.getInputOptionType(i) == optionType ){
				String molParamName = filterDescription.getInputOptionName(i);
				assert (molParamName.equals(filterOptionValues.get(i).getName())): "Should not happened. Mismatch of the filter option name.";
				return filterOptionValues.get(i).getValue();
			}
		}
		return null;
	}

	@Override
	public long nextHit() throws SQLException, InterruptedException {
		if (!hasNextHit()) {
			String s = "Iterator is at the end.";
			throw new NoSuchElementException(s);
		}
		// Keeping the returned id lets a subclass skip later records that carry the same hit.
		lastHitId = currentHitId;
		currentHitId = Long.MIN_VALUE;

		return lastHitId;
	}
	
	protected void freeLocalResources(){
		if (searchSpaceSQLStmt != null) {
			ConnectionFactory.closeStatement(searchSpaceSQLStmt);
		}
		// Resets the pending hit so a closed engine reports nothing waiting.
		currentHitId = Long.MIN_VALUE;
	}

	@Override
	public ConnectionWrapper getSelectConnection() {
		return parentHits.getSelectConnection();
	}

	@Override
	public ConnectionWrapper getUpdateConnection() {
		return parentHits.getUpdateConnection();
	}
}
