/*
 * Checks the structure condition of the compound node's structure field over HTTP. The form must
 * show the markup of each molecule editor, an empty molfile must be refused, and a substructure
 * search must give the hits read from the newest hit list table. The editor is chosen by the
 * static Settings.CHEM_MOLECULE_EDITOR, so the test sets it for each editor and restores it in
 * finally. Every post names the same node and field, and it needs the dataId read from the init
 * page.
 */
package com.melbelor.reporting.drReport.queryBuilder;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.Settings;
import com.melbelor.WebTestHelper;
import com.melbelor.chemistry.Constants;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.servlet.element.structure.MolEditorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.Test;

/** The structure form of the sample model's structsearch field over HTTP, with each editor; a search run. */
public class StructureSearchTest
{
	private static final String QB = WebTestHelper.s(QueryBuilderServlet.class);

	private WebTestHelper web;
	private String dataId;

	private String post(String... nameValues) throws Exception
	{
		List<String> l = new ArrayList<>(List.of("_d", dataId, "_t", "0", "_f", "qbEitorFrame", "nodeId", "compound", "fieldId", "structure"));
		l.addAll(List.of(nameValues));
		return web.post(QB, l.toArray(new String[0]));
	}

	private static String select(String sql)
	{
		return SQLStatement.createStatement(sql, null, null).selectSingleValue().getString();
	}

	@Test
	public void structureCondition() throws Exception
	{
		web = WebTestHelper.login("demo", "demo");
		Matcher m = Pattern.compile("name=\"qbEitorFrame\" src=\"\\?[^\"]*_d=([^&\"]+)").matcher(web.get(QB + "?_tree=sample&_e=init"));
		assertTrue(m.find());
		dataId = m.group(1);

		String editor = Settings.CHEM_MOLECULE_EDITOR, page;
		try {
			// Each pair is an editor class's simple name and a piece of markup its form must
			// contain.
			for (String[] e : new String[][] { { "JMEInputElement", "/melbelor/node_modules/jsme-editor/jsme.nocache.js" },
					{ "MarvinInputElement", "msketch_end();" }, { "MarvinJSInputElement", "return marvinJSSubmit(this.form, \"_molfile_\");" } }) {
				Settings.CHEM_MOLECULE_EDITOR = MolEditorFactory.class.getPackageName() + "." + e[0];
				page = post("_e", "OPEN_FORM");
				assertTrue(page.contains(e[1]) && page.contains("name=\"_molfile_\""), page);
			}
		} finally {
			// The setting is restored even when an assertion fails, so that other tests in the
			// same JVM see the usual editor.
			Settings.CHEM_MOLECULE_EDITOR = editor;
		}
		// The script that the JME form refers to must be served by the web app.
		web.get("/node_modules/jsme-editor/jsme.nocache.js");
		assertEquals(web.last.statusCode(), 200);

		// Constants.EMPTY_MOLFILE counts as no input.
		page = post("_e", "SUBMIT_INPUT", "positionIndex", "-1", "_searchType_", "SSS", "_molfile_", Constants.EMPTY_MOLFILE);
		assertTrue(page.contains("Missing molecule input."), page);
		// The benzene molfile is made by the database from SMILES, which gives a molfile that the
		// search accepts.
		String benzene = select("select mol_to_ctab(mol_from_smiles('c1ccccc1'))::text");
		page = post("_e", "SUBMIT_INPUT", "positionIndex", "-1", "_searchType_", "SSS", "_molfile_", benzene);
		assertTrue(page.contains("Search type [Substructure (All)]"), page);

		post("_e", "OPEN_REPORT", "searchDomain", "Database", "hitLevelIndex", "0", "reportId", "drtbl/-1");
		// The newest lt_ table is taken by oid. The backslash makes "like" match a literal
		// underscore instead of any character.
		String hits = select("select relname::text from pg_class where relname like 'lt\\_%' and relkind = 'r' order by oid desc limit 1");
		// The ids are joined in hit_order, so the hits must be compounds 1 and 3 in that order.
		assertEquals(select("select string_agg(hit_id::text, ',' order by hit_order) from " + hits), "1,3");
	}
}
