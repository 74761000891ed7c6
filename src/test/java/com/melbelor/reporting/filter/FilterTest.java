/*
 * Runs queries over the three sample compounds with filter conditions of the compound node, over
 * HTTP, and checks which names show up in the report. open runs before each test, so each one
 * starts with a new data id and the name list condition at position 0. submit either adds a filter
 * condition or replaces the one at a given position. report runs the query and follows the report
 * window to its report frame. hits decides by text alone, from whether each name appears anywhere
 * in the page.
 */
package com.melbelor.reporting.filter;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.WebTestHelper;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Queries over the sample compounds 1-3 (db/data.sql) with the filters of config/aerea/filterEngine.xml, over HTTP. */
public class FilterTest
{
	private static final String QB = WebTestHelper.s(QueryBuilderServlet.class);
	private static final List<String> NAMES = Arrays.asList("Aspirin", "Caffeine", "Paracetamol");

	private WebTestHelper web;
	private String dataId;

	/** Logs in, opens the builder on the sample tree and restricts the compounds to the three samples. */
	@BeforeMethod
	public void open() throws Exception
	{
		web = WebTestHelper.login("demo", "demo");
		// Takes the first _d value on the init page as the editor's data id.
		Matcher m = Pattern.compile("_d=([^&\"]+)").matcher(web.get(QB + "?_tree=sample&_e=init"));
		assertTrue(m.find());
		dataId = m.group(1);
		// The name list becomes the condition at position 0, which is why a later filter condition
		// sits at position 1.
		submit("name", "-1", "_searchType_", "LIST", "LIST", String.join("\n", NAMES), "GREATER_EQUAL", "", "LESS_EQUAL", "",
			"BETWEEN", "", "BETWEEN", "");
	}

	private String post(String... nameValues) throws Exception
	{
		List<String> l = new ArrayList<>(Arrays.asList("_d", dataId, "_t", "0", "_f", "qbEitorFrame"));
		l.addAll(Arrays.asList(nameValues));
		return web.post(QB, l.toArray(new String[0]));
	}

	/** Opens the form of a compound field and submits it as the condition at position pos (-1: a new one). */
	private String submit(String fieldId, String pos, String... optionValues) throws Exception
	{
		// The form is opened at the same position that the submit then uses.
		post("_e", "OPEN_FORM", "nodeId", "compound", "fieldId", fieldId, "positionIndex", pos);
		List<String> l = new ArrayList<>(Arrays.asList("_e", "SUBMIT_INPUT", "nodeId", "compound", "fieldId", fieldId, "positionIndex", pos));
		l.addAll(Arrays.asList(optionValues));
		return post(l.toArray(new String[0]));
	}

	/** Runs the query; the report frame, or the query page when nothing was found. */
	private String report() throws Exception
	{
		String page = post("_e", "OPEN_REPORT", "searchDomain", "Database", "hitLevelIndex", "0", "reportId", "drtbl/-1");
		Matcher m = Pattern.compile("window.open\\('/melbelor(/s/[^']+)'").matcher(page);
		// Without a window.open no report was opened, for example when nothing was found. The
		// query page is returned so that its message can be checked.
		if (!m.find())
			return page;
		// The src of the hf frame carries the report's parameters. Swapping hf for rf fetches the
		// report frame itself.
		m = Pattern.compile("src=\"/melbelor(/s/[^\"]+_f=hf[^\"]*)").matcher(web.get(m.group(1)));
		assertTrue(m.find());
		return web.get(m.group(1).replace("_f=hf", "_f=rf"));
	}

	private static List<String> hits(String report)
	{
		List<String> l = new ArrayList<>(NAMES);
		// Keeps the order of NAMES, so the lists compare in a fixed order.
		l.removeIf(n -> !report.contains(n));
		return l;
	}

	@Test
	public void filterConditionForm() throws Exception
	{
		String page = post("_e", "OPEN_FORM", "nodeId", "compound", "fieldId", "atomFilter");
		assertTrue(page.contains("name='-maxAtoms' value='12'") && page.contains("name='_EXECName_'"), page);
		page = submit("atomFilter", "-1", "-maxAtoms", "many", "_EXECName_", "test form");
		// An invalid value is refused with a message naming the option, and the form keeps the
		// value that was entered.
		assertTrue(page.contains("many: Invalid value for option -maxAtoms") && page.contains("value='many'"), page);
		page = submit("atomFilter", "-1", "-maxAtoms", "13", "_EXECName_", "test form");
		assertTrue(page.contains("Max. number of atoms [13], Execution Name [test form]"), page);
	}

	@Test
	public void execFilterKeepsWhatTheProgramKept() throws Exception
	{
		// A maximum of 12 atoms keeps only Paracetamol, whose atom count of 11 appears in the
		// filter column.
		submit("atomFilter", "-1", "-maxAtoms", "12", "_EXECName_", "test run");
		String report = report();
		assertEquals(hits(report), Arrays.asList("Paracetamol"), report);
		assertTrue(report.contains("Atom count (filter)") && report.matches("(?s).*>\\s*11\\s*<.*"), report);
		// The run's status and its output columns are joined into one string, so one comparison
		// checks the stored run and its output row together.
		assertEquals(SQLStatement.createStatement("select r.status || r.candidate_count || o.candidate_pk || o.num_value"
			+ " from filter_run r join filter_run_output o on o.run_id = r.run_id where r.name = 'test run'", null, null)
			.selectSingleValue().getString(), "c1311");
	}

	@Test
	public void sphereExclusionKeepsOneOfTheSimilar() throws Exception
	{
		submit("sphereExclusion", "-1", "exclSim", "0.5");
		assertEquals(hits(report()), NAMES);
		// Position 1 is the first filter condition, after the name list. Replacing its threshold
		// of 0.5 with 0.25 leaves only Aspirin.
		submit("sphereExclusion", "1", "exclSim", "0.25");
		assertEquals(hits(report()), Arrays.asList("Aspirin"));
	}

	@Test
	public void programExitingWithAnErrorKeepsNothing() throws Exception
	{
		// Going by the test's name, this maximum makes the program exit with an error. The run
		// then keeps no compounds, so the query page reports no hits.
		submit("atomFilter", "-1", "-maxAtoms", "-1", "_EXECName_", "test error");
		assertTrue(report().contains("No hits found!"));
	}
}
