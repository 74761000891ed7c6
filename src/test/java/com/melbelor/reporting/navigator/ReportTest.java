package com.melbelor.reporting.navigator;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.WebTestHelper;
import com.melbelor.reporting.SortOption;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.testng.annotations.Test;

/** The report window over HTTP: a query run in the builder on the sample rows (db/data.sql), shown in the default format. */
public class ReportTest
{
	private static final String QB = WebTestHelper.s(QueryBuilderServlet.class);
	private static final String RS = WebTestHelper.s(ReportServlet.class);

	private WebTestHelper web;
	private String dataId;

	private static String find(String regex, String text)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " not in:\n" + text);
		return m.group(1);
	}

	/** Runs a query of one list condition at a hit level and opens its report; returns the report frame. */
	private String open(int hitLevel, String node, String field, String list) throws Exception
	{
		web = WebTestHelper.login("demo", "demo");
		// The builder's data id comes from the src of its editor frame.
		String qbId = find("name=\"qbEitorFrame\" src=\"\\?[^\"]*_d=([^&\"]+)", web.get(QB + "?_tree=sample&_e=init"));
		String[] f = { "_d", qbId, "_t", "0", "_f", "qbEitorFrame", "nodeId", node, "fieldId", field };
		web.post(QB, concat(f, "_e", "OPEN_FORM"));
		web.post(QB, concat(f, "_e", "SUBMIT_INPUT", "positionIndex", "-1", "_searchType_", "LIST", "LIST", list,
			"GREATER_EQUAL", "", "LESS_EQUAL", "", "BETWEEN", "", "BETWEEN", ""));
		String page = web.post(QB, concat(f, "_e", "OPEN_REPORT", "searchDomain", "Database",
			"hitLevelIndex", String.valueOf(hitLevel), "reportId", "drtbl/-1"));
		// The report's own data id is read from the url the builder opens; every frame request
		// needs it.
		dataId = find("window.open\\('/melbelor/s/com.melbelor.reporting.navigator.ReportServlet\\?[^']*_d=([^&']+)", page);
		// The top frame set must name the status frame (sf) with the same data id.
		page = frame("_top", "");
		assertTrue(page.contains("<frameset") && page.contains("_f=sf&_d=" + dataId), page);
		// The hf frame must point at rf before the report frame is read.
		assertTrue(frame("hf", "").contains("'_f=rf'"));
		return frame("rf", "");
	}

	private static String[] concat(String[] a, String... b)
	{
		return Stream.concat(Arrays.stream(a), Arrays.stream(b)).toArray(String[]::new);
	}

	/** A frame of the report window, with an event's parameters. */
	private String frame(String frameId, String params) throws Exception
	{
		return web.get(RS + "?_f=" + frameId + "&_d=" + dataId + "&_t=0" + params);
	}

	/** The texts appear in this order. */
	private static void assertOrder(String page, String... texts)
	{
		// Each text must occur and come before the next one; a later text that is missing gives -1
		// and fails the check.
		for (int i = 1; i < texts.length; i++)
			assertTrue(page.indexOf(texts[i - 1]) >= 0 && page.indexOf(texts[i - 1]) < page.indexOf(texts[i]),
				String.join(", ", texts) + " in:\n" + page);
	}

	/** Sorts or removes by a column of the report: returns the report after it. */
	private String columnEvent(String report, String event, String field, String option) throws Exception
	{
		// The node index is read from the column's showMenu call, so it follows the report's
		// layout.
		String node = find("showMenu\\(event, \\w+, '" + field + "', (\\d+)\\)", report);
		// sortHits takes a sortOption; other events take an rmOption.
		String param = event.equals("sortHits") ? "sortOption" : "rmOption";
		String page = frame("rf", "&_e=" + event + "&engNodeIdx=" + node + "&columnIndex=" + field + "&" + param + "=" + option);
		// The event's reply is the page with the hits per page control; the report itself is
		// fetched again afterwards.
		assertTrue(page.contains("name=\"hpp\""), page);
		return frame("rf", "");
	}

	@Test
	public void seeReport() throws Exception
	{
		String report = open(0, "compound", "name", "Aspirin\nParacetamol");
		// the hit level's fields and, grouped per hit, the rows of the nodes below: 4 results of Aspirin, 2 of Paracetamol
		assertOrder(report, "Reg. no", "Batch number", "Amount (mg)", "Concentration (uM)", "MB000001", "Aspirin", "fridge A",
			"85.0", "40.0", "2.5", "62.0", "MB000003", "Paracetamol", "8.1", "55.0");
		// Row spans of 4 and 2: Aspirin has 4 results and Paracetamol 2.
		assertTrue(report.contains("rowspan='4'>1</td>") && report.contains("rowspan='2'>2</td>"), report);
		assertTrue(!report.contains("Caffeine") && report.contains("showMenu(event, numericPopup, 'value', "), report);
		assertTrue(frame("sf", "").contains("Hits 1 - 2 of 2"));
	}

	@Test
	public void pageThrough() throws Exception
	{
		// Hit level 3 is the results: the pInh and IC50 ones make 7 hits.
		open(3, "result", "test", "pInh\nIC50");
		assertTrue(frame("sf", "").contains("Hits 1 - 7 of 7"));
		// At 5 hits per page, the next page holds hits 6 and 7.
		String page = frame("sf", "&_e=hpp&hpp=5");
		assertTrue(page.contains("Hits 1 - 5 of 7") && page.contains(" value='5' selected='y'"), page);
		assertTrue(frame("sf", "&_e=nxt").contains("Hits 6 - 7 of 7"));
		String report = frame("rf", "");
		assertTrue(report.contains(">6</td>") && report.contains(">7</td>") && !report.contains(">5</td>"), report);
		assertTrue(frame("sf", "&_e=prv").contains("Hits 1 - 5 of 7"));
		assertTrue(frame("sf", "&_e=go&hit=7").contains("Hits 7 - 7 of 7"));
		// An invalid hit number keeps the current position (hit 7), and the report frame shows the
		// message.
		assertTrue(frame("sf", "&_e=go&hit=x").contains("Hits 7 - 7 of 7"));
		assertTrue(frame("rf", "").contains("Invalid hit number: x"));
	}

	@Test
	public void changeFormat() throws Exception
	{
		open(0, "compound", "name", "Aspirin");
		String page = frame("ff", "");
		// The format frame has a script guard set to false before any change is made.
		assertTrue(page.contains("<option value='drtbl/-1' selected") && page.contains("if (false)"), page);
		page = web.post(RS, "_f", "ff", "_d", dataId, "_t", "0", "_e", "chg", "reportId", "drtbl/-1");
		// the new report data takes the place of the old one: the page opens the frame set anew
		assertTrue(page.contains("if (true) top.location.replace('/melbelor/s/com.melbelor.reporting.navigator.ReportServlet?_f=_top&_d=" + dataId), page);
		assertTrue(frame("rf", "").contains("Aspirin"));
	}

	/** Sorting: aggregates of the grouped rows (results per compound), a text column, and every option runs. */
	@Test
	public void sortHits() throws Exception
	{
		// Averages: Aspirin 47.375, Paracetamol 31.55, Caffeine 12.
		String report = open(0, "compound", "name", "Aspirin\nCaffeine\nParacetamol");
		// result values: Aspirin 85, 40, 2.5, 62; Caffeine 12; Paracetamol 8.1, 55
		assertOrder(columnEvent(report, "sortHits", "value", "AVG_DESC"), "Aspirin", "Paracetamol", "Caffeine");
		// Minimums: Caffeine 12, Paracetamol 8.1, Aspirin 2.5.
		assertOrder(columnEvent(report, "sortHits", "value", "MIN_DESC"), "Caffeine", "Paracetamol", "Aspirin");
		// Medians: Caffeine 12, Paracetamol 31.55, Aspirin (40+62)/2 = 51.
		assertOrder(columnEvent(report, "sortHits", "value", "MED_ASC"), "Caffeine", "Paracetamol", "Aspirin");
		// On the text column the maximum is the name itself, so descending order is reverse
		// alphabetical.
		assertOrder(columnEvent(report, "sortHits", "name", "MAX_DESC"), "Paracetamol", "Caffeine", "Aspirin");
		// Every sort option must run and still show all the hits.
		for (SortOption o : SortOption.values())
			assertTrue(columnEvent(report, "sortHits", "value", o.name()).contains("Paracetamol"), o.name());
		// A length option on a text column.
		assertTrue(columnEvent(report, "sortHits", "name", "LEN_ASC").contains("Caffeine"));
	}

	/** Removing: the results without a concentration (the IC50 ones), then those with one. */
	@Test
	public void removeHits() throws Exception
	{
		String report = open(3, "result", "test", "pInh\nIC50");
		// REMOVE_NOT_AVIAL removes the 2 IC50 results, so 7 hits become 5.
		report = columnEvent(report, "rmHits", "conc", "REMOVE_NOT_AVIAL");
		assertTrue(frame("sf", "").contains("Hits 1 - 5 of 5") && !report.contains("IC50") && report.contains("removed 2 hits"), report);
		// Removing the rest would leave no hits, so the 5 stay and the report says why.
		report = columnEvent(report, "rmHits", "conc", "REMOVE_AVAIL");
		assertTrue(frame("sf", "").contains("Hits 1 - 5 of 5") && report.contains("no hits would have been left"), report);
	}

	@Test
	public void exportFromToolBar() throws Exception
	{
		open(0, "compound", "name", "Aspirin\nCaffeine");
		String bar = frame("tf", "");
		assertTrue(bar.contains("onclick='transpose()'") && bar.contains("img/report/ppt.png"), bar);
		String[][] exports = { { "ex", "application/vnd.ms-excel" }, { "ppt", "application/vnd.ms-powerpoint" },
			{ "tab", "text/plain" }, { "sdf", "chemical/x-mdl-sdfile" } };
		for (String[] e : exports)
		{
			// Each icon's click answers with a script that opens the file in a hidden window; the
			// url in that script is fetched.
			String url = find("window.open\\('([^']+)', 'testarptHidden'\\)", frame("tf", "&_e=ck&icn=" + e[0]));
			String file = web.get(RS + url);
			// Parameters after ";" are dropped from the Content-Type before it is compared.
			assertEquals(web.last.headers().firstValue("Content-Type").orElse("").replaceFirst(";.*", ""), e[1], e[0]);
			assertTrue(web.last.headers().firstValue("Content-Disposition").orElse("").contains("AEREA_SearchResults"), e[0]);
			// Only the part from the first Aspirin on is checked, so header text does not count.
			assertOrder(file.substring(file.indexOf("Aspirin")), "Aspirin", "85.0", "Caffeine", "12.0");
			// the structure column (sample field depiction): EMF images in the MHTML, the molfiles in the SD file
			assertTrue(!e[0].equals("ex") || file.split("Content-Type: image/x-emf").length == 3, file);
			// The SD file starts with Aspirin's molfile (empty name line, program line, empty
			// comment, counts line); Caffeine's counts line comes later.
			assertTrue(!e[0].equals("sdf") || file.startsWith("\n  melbelor\n\n 13 13 ") && file.contains("\n 14 15 "), file);
		}
		String qb = find("window.open\\('([^']+)', '_top'\\)", frame("tf", "&_e=ck&icn=qb"));
		// The qb icon leads back to the query builder.
		assertTrue(web.get("/s/" + qb).contains("qbEitorFrame"), qb);
	}
}
