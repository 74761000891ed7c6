/*
 * Logs in as demo and drives the query builder to open a table report over three compounds. From
 * that report it scrapes the box data id behind each column head's check-out link. Every test then
 * posts box events through event(), so all tests depend on the map that openReport fills once for
 * the shared session. Values are set with CHANGE_BOX and read back with CHECK_OUT or an export
 * event. The sample_box rows written for sample 5 are deleted after the class.
 */
package com.melbelor.application.chemCat;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.WebTestHelper;
import com.melbelor.reporting.drReport.addOnFeature.checkboxManager.CheckboxManagerServlet;
import com.melbelor.reporting.drReport.addOnFeature.textboxManager.TextboxManagerServlet;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.navigator.ReportServlet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Check and text boxes of a report over the sample model (config/aerea/sampleGraph.xml), their check-outs and files. */
public class BoxTest
{
	private static final String CB = WebTestHelper.s(CheckboxManagerServlet.class);
	private static final String TB = WebTestHelper.s(TextboxManagerServlet.class);
	/**
	 * RS asks for the report frame drawn by the table generator, which is the page that carries
	 * the check-out links scraped in openReport.
	 */
	private static final String RS = WebTestHelper.s(ReportServlet.class) + "?_f=rf&_t=0&_d=com.melbelor.reporting.drReport.tableReport.tableGenerator.TableGenerator";

	/**
	 * One session for the whole class; the box ids collected in openReport belong to it.
	 */
	private WebTestHelper web;
	/** box data id per field id, from the check-out links of the column heads */
	private final Map<String, String> box = new HashMap<String, String>();

	@BeforeClass
	public void openReport() throws Exception
	{
		web = WebTestHelper.login("demo", "demo");
		String qb = WebTestHelper.s(QueryBuilderServlet.class);
		// The init page embeds the editor frame, and the _d value in that frame's src is the
		// handle every later query builder post must carry.
		Matcher m = Pattern.compile("name=\"qbEitorFrame\" src=\"\\?[^\"]*_d=([^&\"]+)").matcher(web.get(qb + "?_tree=sample&_e=init"));
		assertTrue(m.find());
		// The array ends with "_e" and no value, so concat(f, "OPEN_FORM") supplies the event name
		// as the value of _e, followed by any further name/value pairs.
		String[] f = { "_d", m.group(1), "_t", "0", "_f", "qbEitorFrame", "nodeId", "compound", "fieldId", "name", "_e" };
		// The order matters: the form is opened, the list input is submitted, and then the report
		// is opened, so the GET at RS shows the result of these steps.
		web.post(qb, concat(f, "OPEN_FORM"));
		web.post(qb, concat(f, "SUBMIT_INPUT", "positionIndex", "-1", "_searchType_", "LIST", "LIST", "Aspirin\nCaffeine\nParacetamol",
			"GREATER_EQUAL", "", "LESS_EQUAL", "", "BETWEEN", "", "BETWEEN", ""));
		web.post(qb, concat(f, "OPEN_REPORT", "searchDomain", "Database", "hitLevelIndex", "0", "reportId", "drtbl/-1"));
		// Each match pairs a box data id such as CBox or TBox with digits (group 1) with the field
		// id that the following link passes to showMenu (group 2).
		m = Pattern.compile("'([CT]Box\\d+)', 'mf', \\w+\\);\">\\[check out\\]</a><br>\\s*<a [^>]*showMenu\\(event, \\w+, '(\\w+)'").matcher(web.get(RS));
		while (m.find())
			box.put(m.group(2), m.group(1));
		// Copying the keys into a TreeMap sorts them, so the check does not depend on HashMap
		// order; exactly these six field ids must be found.
		assertEquals(new TreeMap<String, String>(box).keySet().toString(), "[exCheck, exText, flag, note, order, request]");
	}

	@AfterClass
	public void forgetFlags() throws Exception
	{
		// Removes the row that recordBoxes writes for sample 5, so a rerun finds none beforehand.
		WebTestHelper.sql("delete from sample_box where sample_id = ?", 5);
	}

	/**
	 * Returns a new array holding a's elements followed by b's, leaving both inputs as they were;
	 * for example {"x", "_e"} and {"E"} give {"x", "_e", "E"}.
	 */
	private static String[] concat(String[] a, String... b)
	{
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** A box event of the box data of a field. */
	private String event(String field, String... params) throws Exception
	{
		// Only the six fields checked in openReport are in the map; any other name gives null
		// here, and startsWith then throws.
		String id = box.get(field);
		// Ids starting with C go to the check box servlet and all others to the text box servlet;
		// params start with the event name, because the fixed prefix ends with "_e".
		return web.post(id.startsWith("C") ? CB : TB, concat(new String[] { "_d", id, "_f", "mf", "_e" }, params));
	}

	@Test
	public void changeBoxes() throws Exception
	{
		String id = box.get("exCheck");
		// A check box posted as "true" is echoed back as y inside an XML result that also carries
		// the box data id.
		assertEquals(event("exCheck", "CHANGE_BOX", "boxId", "2", "boxValue", "true").trim(),
			"<cbResult><appId>" + id + "</appId><boxId>2</boxId><boxValue>y</boxValue></cbResult>");
		assertEquals(web.last.headers().firstValue("Content-Type").orElse(""), "text/xml;charset=utf-8");
		// The text value a<b must come back escaped in the XML, followed by an empty message
		// element.
		assertTrue(event("exText", "CHANGE_BOX", "boxId", "3", "boxValue", "a<b").contains("<boxValue>a&lt;b</boxValue><message></message>"));
		// the report keeps the values
		String report = web.get(RS);
		// The report is fetched again to see both values kept; on failure the whole page is the
		// assertion message.
		assertTrue(report.contains("id=\"" + id + "_2\" checked") && report.contains("value=\"a&lt;b\""), report);
		assertEquals(event("exCheck", "CHECK_OUT"), "hello Bruno\n");
		assertEquals(event("exText", "CHECK_OUT"), "Checkout form: Hallo Bruno\n");
	}

	/** The AJAX handlers record the boxes in sample_box. */
	@Test
	public void recordBoxes() throws Exception
	{
		// Box id 5 ends up as sample_id 5 in sample_box, as the count query below checks.
		event("flag", "CHANGE_BOX", "boxId", "5", "boxValue", "true");
		assertEquals(event("flag", "CHECK_OUT"), "<tbResult><message>1 samples flagged, 0 unflagged.\n</message></tbResult>");
		event("note", "CHANGE_BOX", "boxId", "5", "boxValue", "keep cold");
		assertTrue(event("note", "CHECK_OUT").contains("<message>1 sample notes recorded."));
		// The flag and the note must land on the same row for sample 5.
		assertEquals(WebTestHelper.sql("select count(*) from sample_box where sample_id = ? and flagged = 'y' and note = 'keep cold'", 5), 1);
	}

	@Test
	public void requestSamples() throws Exception
	{
		event("request", "CHANGE_BOX", "boxId", "1", "boxValue", "true");
		event("request", "CHANGE_BOX", "boxId", "4", "boxValue", "true");
		String page = event("request", "CHECK_OUT");
		// Only the fifth column of the listed row is checked against the sample S000004; the page
		// must also offer an export button wired to the requestExport event.
		assertTrue(page.contains("<tr><td>S000004</td><td>30 mg</td><td>shelf C</td><td>Caffeine</td><td>LabSource</td></tr>")
			&& page.contains("value='Export to Excel'") && page.contains("_e.value=\"requestExport\""), page);
		String file = event("request", "requestExport");
		assertEquals(web.last.headers().firstValue("Content-Disposition").orElse(""), "attachment; filename=SampleList.xls");
		// The export holds both selected samples, 1 and 4, and no script tags.
		assertTrue(file.contains("<td>S000001</td>") && file.contains("<td>S000004</td>") && !file.contains("<script"), file);
	}

	@Test
	public void purchaseOrder() throws Exception
	{
		// A non-integer quantity is refused with a message naming the value, before any valid
		// quantity is set.
		assertTrue(event("order", "CHANGE_BOX", "boxId", "2", "boxValue", "x").contains("<message>Value needs to be INTEGER (x).</message>"));
		// Each pair is a box id and a quantity: boxes 1, 3 and 4 get 2, 5 and 1.
		for (String[] q : new String[][] { { "1", "2" }, { "3", "5" }, { "4", "1" } })
			event("order", "CHANGE_BOX", "boxId", q[0], "boxValue", q[1]);
		String page = event("order", "CHECK_OUT");
		// (?s) lets .* cross lines; the page groups order lines under each vendor, and an item
		// with no quantity set (LS-2301) must not appear.
		assertTrue(page.matches("(?s).*<b>ChemSupply</b>.*<td>2</td><td>CS-1001</td>.*<td>5</td><td>CS-1002</td>"
			+ ".*<b>LabSource</b>.*<td>1</td><td>LS-2302</td><td>100 g</td><td>27.80 EUR</td>.*") && !page.contains("LS-2301"), page);
		String file = event("order", "requestPO", "vendor", "ChemSupply", "requestor", "Dan Demo");
		assertTrue(web.last.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment; filename=PO_ChemSupply_"));
		// Line totals are quantity times unit price: 2 × 45.20 = 90.40 and 5 × 32.50 = 162.50. The
		// item of the other vendor is absent, and the requestor posted above appears in the file.
		assertTrue(file.contains("<td>1</td><td>2</td><td>100 g</td><td>CS-1001</td><td>Acetylsalicylic acid 99%</td><td>45.20 EUR</td><td>90.40 EUR</td>")
			&& file.contains("<td>2</td><td>5</td><td>50 g</td><td>CS-1002</td><td>Caffeine anhydrous 99%</td><td>32.50 EUR</td><td>162.50 EUR</td>")
			&& file.contains("Dan Demo") && !file.contains("LS-2302"), file);
	}
}
