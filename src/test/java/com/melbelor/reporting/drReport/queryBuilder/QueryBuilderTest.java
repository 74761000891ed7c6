/*
 * Drives the query builder servlet over HTTP as a browser would. It logs in, reads the editor
 * frame's data id from the init page, and then posts editor events that carry that id. The results
 * are checked in the returned HTML and directly in the database: the saved query is read from
 * dr_query, and the hits from the lt_ tables that running a report creates. The helpers share the
 * fields web and dataId, so open must run before post or condition. Each test calls open again
 * whenever it switches user, which replaces both fields.
 */
package com.melbelor.reporting.drReport.queryBuilder;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.WebTestHelper;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.Test;

/** The query builder over HTTP on the sample tree (db/data.sql): build and run a query, save and open it. */
public class QueryBuilderTest
{
	private static final String QB = WebTestHelper.s(QueryBuilderServlet.class);

	private WebTestHelper web;
	/**
	 * The editor frame's _d value, set by open and sent with every event by post.
	 */
	private String dataId;

	/** Logs in and opens the builder on the sample tree; checks the frame set and the tree frame. */
	private void open(String login) throws Exception
	{
		web = WebTestHelper.login(login, login);
		String page = web.get(QB + "?_tree=sample&_e=init");
		// Captures the _d parameter of the editor frame's src, up to the next & or quote.
		Matcher m = Pattern.compile("name=\"qbEitorFrame\" src=\"\\?[^\"]*_d=([^&\"]+)").matcher(page);
		assertTrue(m.find(), page);
		dataId = m.group(1);
		// The tree frame must list the result node's value field, which shows that the sample tree
		// was loaded for this data id.
		assertTrue(web.get(QB + "?_f=qbTreeFrame&_d=" + dataId).contains("aeInfo:['result','value']"));
	}

	/** An event of the editor frame. */
	private String post(String... nameValues) throws Exception
	{
		// Every event starts with the data id, _t=0 and the editor frame name. The caller's
		// arguments follow as alternating names and values.
		List<String> l = new ArrayList<>(Arrays.asList("_d", dataId, "_t", "0", "_f", "qbEitorFrame"));
		l.addAll(Arrays.asList(nameValues));
		return web.post(QB, l.toArray(new String[0]));
	}

	/** Opens the field form and submits a condition with all its fields. */
	private String condition(String node, String field, String type, String list, String from, String to) throws Exception
	{
		// OPEN_FORM comes before SUBMIT_INPUT. A form that has a BETWEEN input shows that the
		// field form came back.
		assertTrue(post("_e", "OPEN_FORM", "nodeId", node, "fieldId", field).contains("name=\"BETWEEN\""));
		// positionIndex -1 adds a new condition. Every option input is sent, even when empty, and
		// BETWEEN is sent twice: first the lower bound, then the upper.
		return post("_e", "SUBMIT_INPUT", "nodeId", node, "fieldId", field, "positionIndex", "-1", "_searchType_", type,
			"LIST", list, "GREATER_EQUAL", "", "LESS_EQUAL", "", "BETWEEN", from, "BETWEEN", to);
	}

	private static List<String> ltTables()
	{
		List<String> l = new ArrayList<>();
		Selecter s = Selecter.factory(SQLStatement.createFromCentral("listTables"));
		// Asks the central listTables statement for table names that match lt_%, which are the hit
		// list tables.
		s.select("melbelor", "%", "lt_%");
		while (s.hasNext())
			l.add(s.next().getString(0));
		s.close();
		return l;
	}

	/** The hit ids of the hit list table made since before. */
	private static List<Long> newHits(List<String> before)
	{
		List<String> tables = ltTables();
		// Only tables created since "before" stay in the list, and exactly one must remain. A run
		// that creates no table, or several, fails here.
		tables.removeAll(before);
		assertEquals(tables.size(), 1, tables.toString());
		List<Long> ids = new ArrayList<>();
		// Ordering by hit_order gives the ids in the order the hit list stores them.
		Selecter s = Selecter.factory(SQLStatement.createStatement("select hit_id from " + tables.get(0) + " order by hit_order", null, null));
		s.select();
		while (s.hasNext())
			ids.add(s.next().getLong(0));
		s.close();
		return ids;
	}

	@Test
	public void buildAndRunQuery() throws Exception
	{
		open("demo");
		// An empty LIST is refused with a message. The cancel that follows discards the form so
		// that the refused condition does not carry over.
		String page = condition("compound", "name", "LIST", "", "", "");
		assertTrue(page.contains("Missing value for the LIST search."), page);
		post("_e", "CANCEL_INPUT", "nodeId", "compound", "fieldId", "name", "positionIndex", "-1");

		condition("sample", "location", "LIST", "fridge A", "", "");
		page = condition("result", "value", "BETWEEN", "", "50", "90");
		assertTrue(page.contains("fridge A") && page.contains("between 50 and 90"), page);

		// The servlet echoes the unchecked box back as n.
		assertTrue(post("_e", "CHECK_BOX", "boxId", "0", "boxChecked", "false").contains("<boxChecked>n</boxChecked>"));
		List<String> before = ltTables();
		page = post("_e", "OPEN_REPORT", "searchDomain", "Database", "hitLevelIndex", "0", "reportId", "drtbl/-1");
		// The run must create exactly one hit list, holding compounds 1 and 3 in that order.
		assertEquals(newHits(before), Arrays.asList(1L, 3L));
		assertTrue(page.contains("window.open('/melbelor/s/com.melbelor.reporting.navigator.ReportServlet?"), page);

		// This condition joins the ones already present. Since no compound matches it, the report
		// window is never opened.
		condition("compound", "name", "LIST", "Nothing", "", "");
		page = post("_e", "OPEN_REPORT", "searchDomain", "Database", "hitLevelIndex", "0", "reportId", "drtbl/-1");
		assertTrue(page.contains("No hits found!") && !page.contains("window.open"), page);
	}

	@Test
	public void saveOpenDeleteQuery() throws Exception
	{
		open("demo");
		condition("compound", "name", "LIST", "Aspirin\nCaffeine", "", "");
		condition("batch", "purity", "BETWEEN", "", "98", "100");
		// The query is saved with public access, which lets admin open it by name later.
		String page = post("_e", "QUERY_SAVE", "new_queryName", "test query", "accessLevel", "pub", "remark", "test");
		assertTrue(page.contains("Saved Query."), page);
		// The id is read back from dr_query by name, and the page must offer it as an option of
		// the saved-query list.
		String id = SQLStatement.createStatement("select query_id from dr_query where name = 'test query'", null, null)
			.selectSingleValue().getString();
		assertTrue(page.contains("<option value='" + id + "'"), page);

		// Deleting position 0 removes the name condition and keeps the purity range.
		page = post("_e", "DELETE_INPUT", "nodeId", "compound", "fieldId", "name", "positionIndex", "0");
		assertTrue(!page.contains("Aspirin") && page.contains("between 98 and 100"), page);
		// After that unsaved change, the first QUERY_OPEN only warns. The second one loads the
		// saved query and brings back both conditions.
		assertTrue(post("_e", "QUERY_OPEN", "searchQueryName", id).contains("Current query is not saved."));
		page = post("_e", "QUERY_OPEN", "searchQueryName", id);
		assertTrue(page.contains("Aspirin") && page.contains("between 98 and 100"), page);

		// another user opens the public query from a URL
		open("admin");
		// The url event loads the public query named by qn into the editor of the data id that
		// open read for admin.
		web.get(QB + "?_e=url&_tree=sample&qn=test+query&ht=compound&ru=demo");
		page = web.get(QB + "?_f=qbEitorFrame&_d=" + dataId);
		assertTrue(page.contains("Aspirin") && page.contains("between 98 and 100"), page);
		// An unknown query name still answers with status 200. The error shows up in the editor
		// frame instead.
		web.get(QB + "?_e=url&_tree=sample&qn=no+such+query&ht=compound");
		assertEquals(web.last.statusCode(), 200);
		assertTrue(web.get(QB + "?_f=qbEitorFrame&_d=" + dataId).contains("Unknown public query: no such query"));

		open("demo");
		post("_e", "QUERY_OPEN", "searchQueryName", id);
		// The query is opened again first, so that QUERY_DEL removes this saved query. Afterwards
		// no dr_query row keeps the name, and a second run can save it anew.
		page = post("_e", "QUERY_DEL");
		assertTrue(page.contains("Removed the query from database.") && !page.contains("Aspirin"), page);
		assertTrue(SQLStatement.createStatement("select query_id from dr_query where name = 'test query'", null, null)
			.selectSingleValue().getString() == null);
	}
}
