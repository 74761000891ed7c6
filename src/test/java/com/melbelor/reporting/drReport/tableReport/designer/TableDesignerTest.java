/*
 * Drives the query builder and table designer servlets over HTTP in one demo session. A query of
 * three compounds is built, the designer is opened from it, and columns are designed and then
 * saved, run as a report, reopened and deleted, or exported with AEREAExporter. qbId and tdId are
 * the data ids of the two editor frames, read from the frame pages. qb and td post with these ids,
 * so every test starts with openDesigner. The report checks rely on the sample rows, for example
 * 12.00 being shown in red because it is below 20.
 */
package com.melbelor.reporting.drReport.tableReport.designer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.WebTestHelper;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Updater;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.drReport.tools.AEREAExporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.Test;

/** The table designer over HTTP on the sample rows (db/data.sql): design, save, run, open and delete; AEREAExporter. */
public class TableDesignerTest
{
	private static final String QB = WebTestHelper.s(QueryBuilderServlet.class);
	private static final String TD = WebTestHelper.s(TableDesignerServlet.class);
	/**
	 * A condition "<20" and five colours. As the report shows, values that meet the condition get
	 * the first colour (red, as for 12.00), and the others get the last (black, as for 47.38).
	 */
	private static final String COND = "cond=[\"<20\"]; color=[\"rgb(255,0,0)\",\"\",\"\",\"\",\"rgb(0,0,0)\"];";

	private WebTestHelper web;
	private String qbId;
	private String tdId;

	/**
	 * Returns the first group of the first match. If nothing matches, the assertion fails and
	 * shows both the regex and the text.
	 */
	private static String find(String regex, String text)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " not in:\n" + text);
		return m.group(1);
	}

	private static String sql(String select)
	{
		return SQLStatement.createStatement(select, null, null).selectSingleValue().getString();
	}

	/**
	 * Returns a new array with a's items followed by b's.
	 */
	private static String[] with(String[] a, String... b)
	{
		List<String> l = new ArrayList<>(Arrays.asList(a));
		l.addAll(Arrays.asList(b));
		return l.toArray(new String[0]);
	}

	private String qb(String... nameValues) throws Exception
	{
		return web.post(QB, with(new String[] { "_d", qbId, "_t", "0", "_f", "qbEitorFrame" }, nameValues));
	}

	private String td(String... nameValues) throws Exception
	{
		return web.post(TD, with(new String[] { "_d", tdId, "_t", "0", "_f", "drEditorFrame" }, nameValues));
	}

	/** As demo, builds a query of the three sample compounds and opens the designer from it (the query is not run yet). */
	private void openDesigner() throws Exception
	{
		web = WebTestHelper.login("demo", "demo");
		qbId = find("name=\"qbEitorFrame\" src=\"\\?[^\"]*_d=([^&\"]+)", web.get(QB + "?_tree=sample&_e=init"));
		qb("_e", "OPEN_FORM", "nodeId", "compound", "fieldId", "name");
		qb("_e", "SUBMIT_INPUT", "nodeId", "compound", "fieldId", "name", "positionIndex", "-1", "_searchType_", "LIST",
			"LIST", "Aspirin\nCaffeine\nParacetamol", "GREATER_EQUAL", "", "LESS_EQUAL", "", "BETWEEN", "", "BETWEEN", "");
		// OPEN_DESIGNER answers with a window.open into _top. Its path is fetched under /s/ to
		// load the designer's frame set.
		String page = qb("_e", "OPEN_DESIGNER", "searchDomain", "Database", "hitLevelIndex", "0");
		page = web.get("/s/" + find("window.open\\('([^']+)', '_top'\\)", page));
		assertTrue(page.contains("<frame name=\"tdTreeFrame\""), page);
		tdId = find("name=\"drEditorFrame\" src=\"\\?[^\"]*_d=([^&\"]+)", page);
		assertTrue(td("_e", "OPEN_DESIGN").contains("New Table Report Design"));
	}

	/** Adds columns of the compound fields and a result column set averaging its value column, two decimals, red below 20. */
	private String design(String... fields) throws Exception
	{
		// Opening a compound field with no position adds it as a column, in the order given.
		for (String f : fields)
			td("_e", "OPEN_DESIGN", "nodeId", "compound", "fieldId", f);
		td("_e", "OPEN_DESIGN", "nodeId", "result");
		String pos = String.valueOf(fields.length);
		// Opening result at position fields.length reaches the result column set that follows the
		// compound columns. Its field id is still empty.
		String page = td("_e", "OPEN_DESIGN", "nodeId", "result", "positionIndex", pos);
		assertTrue(page.contains("Result Column Set") && page.contains("name=\"fieldId\" value=\"\""), page);
		// Switches on aggregation of the value column. The servlet echoes y.
		assertTrue(td("_e", "SWITCH_AGGREGATION", "boxId", "aggregateValue", "boxChecked", "true").contains("<boxChecked>y<"));
		page = td("_e", "OPEN_DESIGN", "nodeId", "result", "fieldId", "value", "positionIndex", "3");
		assertTrue(page.contains("name='NUMBERFORMAT'") && page.contains("name='FONTCONDCOLOR'"), page);
		// r2 and COND give the value column two decimals and the conditional font colour.
		td("_e", "SUBMIT_DESIGN", "nodeId", "result", "fieldId", "value", "positionIndex", "3", "NUMBERFORMAT", "r2", "FONTCONDCOLOR", COND);
		// includeInput is sent twice to pick two of the set's columns, which the report shows as
		// Test and Value under Results.
		return td("_e", "SUBMIT_DESIGN", "nodeId", "result", "fieldId", "", "positionIndex", pos, "designObjectLabel", "Results",
			"includeInput", "1", "includeInput", "3");
	}

	@Test
	public void designSaveRunOpenDelete() throws Exception
	{
		openDesigner();
		design("name", "molweight", "regNo");
		// Moving position 2 to 0 puts Reg. no ahead of Name.
		String page = td("_e", "MOVETO_POSIDX", "moveFromPosIdx", "2", "moveToPosIdx", "0");
		assertTrue(page.indexOf("<b>Reg. no</b>") < page.indexOf("<b>Name</b>"), page);
		assertTrue(td("_e", "SAVE", "new_designName", "", "accessLevel", "pri").contains("Missing design name input."));
		assertTrue(td("_e", "SAVE", "new_designName", "test design", "accessLevel", "pri").contains("Saved Table Design."));
		String id = sql("select design_id from table_design where name = 'test design'");

		// OPEN_REPORT runs the query. Its window.open path, with /melbelor removed, points to
		// ReportServlet with _f=_top.
		page = td("_e", "OPEN_REPORT");
		String rs = find("window.open\\('/melbelor(/s/com.melbelor.reporting.navigator.ReportServlet\\?[^']+)'", page);
		page = web.get(rs);
		// The hf frame is loaded before the report frame, as a browser loading the frame set
		// would.
		web.get(find("src=\"/melbelor([^\"]+_f=hf[^\"]+)\"", page));
		assertTrue(web.get(find("src=\"/melbelor([^\"]+_f=ff[^\"]+)\"", page)).contains("<option value='drtbl/" + id + "' selected>test design"));
		// Removing the whitespace around line breaks lets the matches below run across the
		// report's lines.
		String report = web.get(rs.replace("_f=_top", "_f=rf")).replaceAll("\\s*\n\\s*", "");
		assertTrue(report.matches("(?s).*>Reg\\. no<.*>Name<.*>Mol\\. weight<.*>Results<.*>Test<.*>Value<.*"), report);
		// The values are the averaged results with two decimals. 47.38 is not below 20 and gets
		// black, while 12.00 gets red.
		assertTrue(report.contains(">MB000001</td>") && report.contains("style='color:rgb(0,0,0);'>47.38</td>")
			&& report.contains("style='color:rgb(255,0,0);'>12.00</td>") && report.contains(">31.55</td>"), report);

		// Deleting the first column changes the design, so the first OPEN only warns and the
		// second one reloads the saved version.
		td("_e", "DELETE_DESIGN", "nodeId", "compound", "positionIndex", "0");
		assertTrue(td("_e", "OPEN", "designId", id).contains("Current table design is not saved."));
		page = td("_e", "OPEN", "designId", id);
		assertTrue(page.contains("test design") && page.contains("<b>Mol. weight</b>"), page);
		assertTrue(td("_e", "DELETE").contains("Removed the table design from database."));
		assertEquals(sql("select count(*) from table_design where name = 'test design'"), "0");
	}

	@Test
	public void exportSavedQueryAndDesign() throws Exception
	{
		openDesigner();
		assertTrue(qb("_e", "QUERY_SAVE", "new_queryName", "export query", "accessLevel", "pri").contains("Saved Query."));
		design("regNo", "molweight");
		assertTrue(td("_e", "SAVE", "new_designName", "export design", "accessLevel", "pri").contains("Saved Table Design."));
		// The exporter is run once for each file with the same arguments. The two outputs show
		// that the file extension picks the format, tab-separated or SD.
		Path tab = Files.createTempFile("export", ".tab"), sdf = Files.createTempFile("export", ".sdf");
		try {
			for (Path out : new Path[] { tab, sdf })
				AEREAExporter.main("-out", out.toString(), "-uName", "demo", "-treeName", "sample", "-qName", "export query",
					"-rName", "export design", "-hitlistLevel", "Compounds");
			assertEquals(Files.readAllLines(tab), Arrays.asList("Reg. no\tMol. weight\tResults Test\tResults Value",
				"MB000001\t180.16\tIC50\t47.38", "MB000002\t194.19\tpInh\t12.00", "MB000003\t151.16\tIC50\t31.55"));
			String s = Files.readString(sdf);
			// The $$$$ record ends split the SD text into four parts.
			assertEquals(s.split("\\$\\$\\$\\$").length, 4, s);
			assertTrue(s.contains("> <Reg. no>\nMB000003\n\n> <Mol. weight>\n151.16\n\n> <Results_Test>\nIC50\n\n> <Results_Value>\n31.55\n"), s);
		} finally {
			Files.delete(tab);
			Files.delete(sdf);
			// The finally block deletes the saved design and query by name, so that later runs can
			// save them under the same names again.
			Updater u = Updater.factory(SQLStatement.createStatement("delete from table_design where name = 'export design'", null, null));
			u.update();
			u.close();
			u = Updater.factory(SQLStatement.createStatement("delete from dr_query where name = 'export query'", null, null));
			u.update();
			u.close();
		}
	}

	/** A link column of concatenated values shows its last value, without the value end mark. */
	@Test
	public void concatenatedLinkColumn() throws Exception
	{
		openDesigner();
		// The name column is added first, then opened at position 0 so that it can be set to show
		// as a link with concatenated values.
		td("_e", "OPEN_DESIGN", "nodeId", "compound", "fieldId", "name");
		td("_e", "OPEN_DESIGN", "nodeId", "compound", "fieldId", "name", "positionIndex", "0");
		td("_e", "SUBMIT_DESIGN", "nodeId", "compound", "fieldId", "name", "positionIndex", "0", "DISPLAYASLINK", "y", "GROUPFUNCTION", "concatenate");
		String rs = find("window.open\\('/melbelor(/s/com.melbelor.reporting.navigator.ReportServlet\\?[^']+)'", td("_e", "OPEN_REPORT"));
		web.get(find("src=\"/melbelor([^\"]+_f=hf[^\"]+)\"", web.get(rs)));
		String report = web.get(rs.replace("_f=_top", "_f=rf")).replaceAll("\\s*\n\\s*", "");
		// The link's text is the compound name alone.
		assertTrue(report.contains("/compound/Aspirin' target='pubchem'>Aspirin</a>"), report);
	}
}
