/*
 * Holds one configured filter: its description, the user's option values, the SQL that selects
 * candidates, and the executing user's DB id. It also holds the tree and node ids and optional
 * supplementary information. Apart from getters, its only behaviour is passing itself to the
 * description's createEngine to build an engine over parent hits.
 */
package com.melbelor.reporting.filter;

import com.melbelor.reporting.HitIteratorInterface;
import com.melbelor.reporting.filter.engine.Engine;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Filter {

    public static final String IKEY_COLCount = "dbColCount";

	private final FilterDescriptionInterface filterDescription;
	private final List<NameValuePair<String, String>> filterOptionValues;
	private final String selectCandidateSQL;
	private final long executorDBUid;
	private final String treeId;
	private final String nodeId;
	private final Map<String, String> infoMap;

	public Filter(FilterDescriptionInterface filterDescription, 
		List<NameValuePair<String, String>> inputOptionValues,
		String selectCandidateSQL, long executorDBUid, String treeId, String nodeId,
		Map<String, String> supplements) {

		// These checks run only when assertions are enabled; otherwise nulls are stored as given.
		assert filterDescription != null;
		assert selectCandidateSQL != null;
		assert treeId != null;
		assert nodeId != null;

		this.filterDescription = filterDescription;
		// The option value list is stored by reference, not copied.
		this.filterOptionValues = inputOptionValues;
		this.selectCandidateSQL = selectCandidateSQL;
		this.executorDBUid = executorDBUid;
		this.treeId = treeId;
		this.nodeId = nodeId;
		// A null or empty supplements map leaves infoMap null, so getInformation returns null for
		// every key. A non-empty map is wrapped in an unmodifiable view, which still shows any
		// later changes the caller makes to that map.
		if (supplements == null || supplements.size() == 0) {
			infoMap = null;
		} else {
			infoMap = Collections.unmodifiableMap(supplements);
		}
	}

	public FilterDescriptionInterface getFilterDescription() {
		return filterDescription;
	}

	public List<NameValuePair<String, String>> getInputOptionValues() {
		return filterOptionValues;
	}

	public String getSQL() {
		return selectCandidateSQL;
	}

	public long getExecutorDBUserid() {
		return executorDBUid;
	}

	public String getTreeId() {
		return treeId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getInformation(String key) {
		if (infoMap == null) {
			return null;
		}
		return infoMap.get(key);
	}

	public Engine createFilterEngine(HitIteratorInterface parentHits) throws NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException, IncorrectInputException {
		return filterDescription.createEngine(parentHits, this);
	}
}
