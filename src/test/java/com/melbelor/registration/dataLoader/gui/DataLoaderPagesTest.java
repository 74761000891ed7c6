/*
 * Exercises three data loader pages with the compoundWeb config: the paste page, the file upload
 * page and the single-record form. It checks page messages and counts rows named dlTest% in
 * compound. Each page's _d handle is scraped with field() from the GET response and sent with the
 * posts. The rows are deleted after each test.
 */
package com.melbelor.registration.dataLoader.gui;

import static com.melbelor.WebTestHelper.sql;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.WebTestHelper;
import com.melbelor.registration.dataLoader.gui.fileUpload.MFDataLoaderServlet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

/** The three data loader pages over HTTP, loading into the sample table compound (config/dataLoader). */
public class DataLoaderPagesTest
{
	/**
	 * The first line names the config, the second is the column header; rows of GOOD and BAD
	 * follow it, tab separated.
	 */
	private static final String HEAD = "compoundWeb\nNAME\tSMILES\tFORMULA\tMOLWEIGHT\tREG_DATE\n";
	private static final String GOOD = "dlTestA\tCC\tC2H6\t30.07\t05/01/2024\ndlTestB\tCCC\tC3H8\t44.1\t05/02/2024\n";
	private static final String BAD = "\tCCCC\tC4H10\t58.12\t05/03/2024\n"; // no name

	/**
	 * Runs after each test, even a failed one, so the next starts with no dlTest rows.
	 */
	@AfterMethod
	public void removeRows() throws Exception
	{
		sql("delete from compound where name like 'dlTest%'");
	}

	@Test
	public void pasteCheckThenLoad() throws Exception
	{
		String url = WebTestHelper.s(DataLoaderServlet.class);
		WebTestHelper web = WebTestHelper.login("demo", "demo");
		String d = field(web.get(url), "_d");
		String page = web.post(url, "_d", d, "_t", "0", "_e", "processInput", "_runMode", "checkData", "_inData", HEAD + GOOD + BAD);
		// One bad row rejects the whole check, and checkData writes nothing, as the count of 0
		// shows.
		assertTrue(page.contains("Requested checkData completed (data rejected)"), page);
		assertEquals(sql("select count(*) from compound where name like 'dlTest%'"), 0);
		// The page opens the error log in a new window; the path from /s/ on is fetched with the
		// same session.
		Matcher m = Pattern.compile("window.open\\( '[^']*(/s/[^']*)'").matcher(page);
		assertTrue(m.find(), page);
		String log = web.get(m.group(1));
		assertTrue(web.last.headers().firstValue("Content-Type").get().contains("ms-excel"));
		// The log lists the good rows too, next to the NAME message of the bad one.
		assertTrue(log.contains("<td>dlTestB</td>") && log.contains("<td>NAME:"), log);

		// Same handle, good rows only: loadData commits both.
		page = web.post(url, "_d", d, "_t", "1", "_e", "processInput", "_runMode", "loadData", "_inData", HEAD + GOOD);
		assertTrue(page.contains("Requested loadData completed (data accepted)"), page);
		assertEquals(sql("select count(*) from compound where name like 'dlTest%'"), 2);

		// Without _d, submitData answers with plain text, not a page.
		String text = web.post(url, "_e", "submitData", "_runMode", "checkData", "_inData", HEAD + BAD);
		assertTrue(text.startsWith("Data not complying") && text.contains("\tNAME:"), text);
	}

	@Test
	public void uploadLoadsTheGoodRecords() throws Exception
	{
		String url = WebTestHelper.s(MFDataLoaderServlet.class);
		WebTestHelper web = WebTestHelper.login("demo", "demo");
		// With commitRecord each record is committed on its own, so the two good ones stay and
		// only the nameless one is refused.
		String page = web.postFile(url, "fileUpload", "dlTest.tab", HEAD + GOOD + BAD, "_d", field(web.get(url), "_d"), "_t", "0",
			"_e", "loadData", "fileType", "tab", "configFile", "compoundWeb.xml", "transActMode", "commitRecord", "fileUploadVarName", "");
		assertTrue(page.contains("Loaded 2 of 3 records, 1 refused"), page);
		assertEquals(sql("select count(*) from compound where name like 'dlTest%'"), 2);
	}

	@Test
	public void formLoadsOneRecord() throws Exception
	{
		// A second servlet with the same simple name lives in another package, hence the full
		// name.
		String url = WebTestHelper.s(com.melbelor.registration.dataLoader.gui.dataLoaderForms.DataLoaderServlet.class);
		WebTestHelper web = WebTestHelper.login("demo", "demo");
		String d = field(web.get(url), "_d");
		String page = web.post(url, "_d", d, "_e", "loadData", "configFile", "compoundWeb.xml", "NAME", "dlTestC", "MOLWEIGHT", "16.04");
		assertTrue(page.contains("dlTestC registered as MB"), page);
		// An empty name is refused, so only the one row from the first post exists.
		page = web.post(url, "_d", d, "_e", "loadData", "configFile", "compoundWeb.xml", "NAME", "", "MOLWEIGHT", "16.04");
		assertTrue(page.contains("was not registered") && page.contains("Input required"), page);
		assertEquals(sql("select count(*) from compound where name like 'dlTest%'"), 1);
	}

	/**
	 * Reads the value of a field written with single quotes; fails the test, showing the page, if
	 * it is absent.
	 */
	private static String field(String page, String name)
	{
		Matcher m = Pattern.compile("name='" + name + "' value='([^']*)'").matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}
}
