/*
 * Describes a list of values drawn from a database query, with enabled and auto-filter flags and
 * an optional refresh interval. The XML constructor parses these settings and may queue the
 * resource with the background ListValueFetcher for prefetching. replaceParameters builds a
 * substituted copy when parameters occur. fetchListValues serves cached rows: it fetches
 * synchronously on first use and queues a background refetch once the cache is older than the
 * interval. forceFetch, reached from either path, runs the query and swaps in the new rows
 * atomically.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.Settings;
import com.melbelor.io.dataAccess.DADataType;
import com.melbelor.io.dataAccess.DAParameterUse;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * An object of this class describes how and when a list of value should be fetched from the database.
 */
public class ListValueResource extends Resource {
	private final com.melbelor.io.dataAccess.SQLStatement sql;
	private final long refreshTimeMs;
	private final boolean isEnabled;
	private final boolean isAutoFilter;
	/**
	 * The raw flag strings are kept because replaceParameters substitutes parameters into them and
	 * derives the booleans again.
	 */
	private final String isEnabledStr;
	private final String isAutoFilterStr;
	private long lastFetchMs = 0;
	/**
	 * Holds the whole result array, null until the first fetch completes; readers see either the
	 * old or the new complete list.
	 */
	private AtomicReference<String[][]> listValues = new AtomicReference<String[][]>();

	ListValueResource(Element listValueEle) throws IncorrectInputException {
		super(XMLConstants.ResourceType.LISTVALUE);

		String tmp = listValueEle.getAttributeValue("refresh");
		if (tmp == null || tmp.length() == 0) {
			tmp = "0";
		}
		// The attribute is in minutes: "5" gives 5 * 1000 * 60 = 300000 ms, and the default 0
		// turns refreshing off.
		this.refreshTimeMs = Integer.parseInt(tmp) * 1000 * 60;

		tmp = listValueEle.getAttributeValue("isEnabled");
		if (tmp == null || tmp.length() == 0) {
			tmp = "y";
		}
		this.isEnabledStr = tmp;
		// Only "y", in any case, enables; any other value disables.
		this.isEnabled = "y".equalsIgnoreCase(tmp);

		tmp = listValueEle.getAttributeValue("isAutoFilter");
		if (tmp == null || tmp.length() == 0) {
			tmp = "n";
		}
		this.isAutoFilterStr = tmp;
		this.isAutoFilter = "y".equalsIgnoreCase(tmp);

		// fetch sql
		Element sqlEle = listValueEle.getChild("sql");
		String sqlStr;
		if (sqlEle != null) {
			sqlStr = XMLParser.normalizeSql(sqlEle.getText()).intern();
		} else {
			sqlStr = "";
		}
		// An absent sql child and one that normalizes to empty text are rejected alike.
		if (sqlStr.length() == 0) {
			String s = "Missing SQL specification in the listValue element.";
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
		}

		try {
			this.sql = SQLStatement.createStatement(sqlStr, new DADataType[0], new DAParameterUse[0]);

			// Climbs four levels to the enclosing node element. A prefetch is queued only when
			// that node's parent is neither template nor templateNode and prefetching is switched
			// on in Settings.
			Element nodeEle = listValueEle.getParentElement().getParentElement().getParentElement().getParentElement();
			if (!nodeEle.getParentElement().getName().equals("template") && !nodeEle.getParentElement().getName().equals("templateNode")
					&& Settings.REPORTING_PreFetchListValueResource) {
				ListValueFetcher.DEFAULTListValueFetcher.addListValueResource(this);
			}
		} catch (Error e) {
			String s = "Problem creating list of values: " + e.getMessage() + "\n" + sqlStr;
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
		}
	}

	@Override
	public boolean isEnabled() {
		return this.isEnabled;
	}

	public boolean isAutoFilter() {
		return this.isAutoFilter;
	}

	/**
	 * Used for parameter-substituted copies. Unlike the XML constructor it queues a prefetch
	 * whenever the setting is on, with no template check, and it normalizes the flag strings to y
	 * or n.
	 */
	private ListValueResource(com.melbelor.io.dataAccess.SQLStatement stmt, long refTime, boolean isEnabled, boolean isAutoFilter) {
		super(XMLConstants.ResourceType.LISTVALUE);
		this.sql = stmt;
		this.refreshTimeMs = refTime;
		this.isEnabled = isEnabled;
		this.isAutoFilter = isAutoFilter;
		this.isEnabledStr = isEnabled ? "y" : "n";
		this.isAutoFilterStr = isAutoFilter ? "y" : "n";

		if (Settings.REPORTING_PreFetchListValueResource) {
			ListValueFetcher.DEFAULTListValueFetcher.addListValueResource(this);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("ListResource refresh=%dms isEnabled=%s isAutoFilter=%b\n", this.refreshTimeMs, this.isEnabledStr, this.isAutoFilter));
		// The (?m)^ regex matches every line start, so each SQL line is indented with a tab under
		// the header.
		sb.append(this.sql.toString().trim().replaceAll("(?m)^", "\t"));
		return sb.toString();
	}

	@Override
	public ListValueResource replaceParameters(Pattern[] paramPatterns, Map<String, String> nameValueMap) throws IncorrectInputException {
		String newSqlStr = sql.toString();
		String newIsEnabled = this.isEnabledStr;
		String newIsAutoFilter = this.isAutoFilterStr;
		boolean hasParam = false;
		for (int i = 0; i < paramPatterns.length; i++) {
			// Only SQL matches set hasParam; changes to the flags are detected below by comparing
			// strings while ignoring case.
			String val = Matcher.quoteReplacement(nameValueMap.get(paramPatterns[i].pattern()));
			Matcher matcher = paramPatterns[i].matcher(newSqlStr);
			if (matcher.find()) {
				newSqlStr = matcher.replaceAll(val);
				hasParam = true;
			}
			matcher = paramPatterns[i].matcher(newIsEnabled);
			if (matcher.find()) {
				newIsEnabled = matcher.replaceAll(val);
			}
			matcher = paramPatterns[i].matcher(newIsAutoFilter);
			if (matcher.find()) {
				newIsAutoFilter = matcher.replaceAll(val);
			}
		}
		if (hasParam || !this.isEnabledStr.equalsIgnoreCase(newIsEnabled) || !this.isAutoFilterStr.equalsIgnoreCase(newIsAutoFilter)) {
			SQLStatement newStmt = SQLStatement.createStatement(newSqlStr.intern(), sql.getParamTypes(), sql.getParamUsage());
			// The copy keeps the refresh interval and the parameter types and usage. Here any
			// enabled value other than n enables, unlike the XML constructor, where only y does.
			return new ListValueResource(newStmt, refreshTimeMs, !"n".equalsIgnoreCase(newIsEnabled), "y".equalsIgnoreCase(newIsAutoFilter));
		}
		return this;
	}

	/**
	 * Fetch the list of values. If the list was never fetched before it is fetched right away. Later calls return the cached
	 * values; once the cache is older than the refresh time a new fetch is queued in the background.
	 * 
	 * @return the cached list of values, or the freshly fetched list on the first call.
	 */
	public String[][] fetchListValues() {
		String[][] retValues = this.listValues.get();
		if (retValues == null) {
			this.forceFetch();
			retValues = this.listValues.get();
		} else if (this.refreshTimeMs > 0L && System.currentTimeMillis() - this.lastFetchMs >= this.refreshTimeMs) {
			ListValueFetcher.DEFAULTListValueFetcher.addListValueResource(this);
		}
		return retValues;
	}

	void forceFetch() {
		List<String[]> vList = new ArrayList<String[]>();
		Selecter sel = Selecter.factory(this.sql);
		try {
			sel.select();
			while (sel.hasNext()) {
				Record rec = sel.next();
				String vals[];
				// One field serves as both entries of a pair, two fields form a pair, and three or
				// more keep only the first three.
				if (rec.getNFields() == 1) {
					vals = new String[2];
					vals[0] = rec.getStrg(0).intern();
					vals[1] = vals[0].intern();
				} else if (rec.getNFields() == 2) {
					vals = new String[2];
					vals[0] = rec.getStrg(0).intern();
					vals[1] = rec.getStrg(1).intern();
				} else {
					vals = new String[3];
					vals[0] = rec.getStrg(0).intern();
					vals[1] = rec.getStrg(1).intern();
					vals[2] = rec.getStrg(2).intern();
				}
				vList.add(vals);
			}
			String values[][] = vList.toArray(new String[vList.size()][]);
			// Large results are logged to standard error, and the SQL itself is printed above 1000
			// rows.
			if (values.length > 500) {
				System.err.printf(String.format("ListValueFetcher fetched %d values\n", values.length));
				if (values.length > 1000) {
					System.err.println(sql);
				}
			}
			if (this.refreshTimeMs > 0L) {
				this.lastFetchMs = System.currentTimeMillis();
			}
			// The array is published only after all rows are read, so a failing query leaves the
			// previous list in place; the finally block closes the Selecter either way.
			this.listValues.set(values);
		} finally {
			sel.close();
		}
	}
}
