/*
 * Checks every listed StructureSearch type. For each one, it makes a query molfile from SMILES in
 * the database and gives it to StructureInputCHORD on the sample model's structure field. The
 * where clause that this produces is run over compounds 1 to 5, and the ids found are compared
 * with the expected ones. It uses its own JDBC connection, opened from Settings, and one Statement
 * serves both queries of every check.
 */
package com.melbelor.reporting.drReport.queryBuilder.model;

import static org.testng.Assert.assertEquals;

import com.melbelor.Settings;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.drReport.queryBuilder.model.StructureInput.StructureSearch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.testng.annotations.Test;

/**
 * The SQL of each search type, on the CHORD stand-in (stubs/chord), over the sample compounds (1 Aspirin,
 * 2 Caffeine, 3 Paracetamol, 4 L-alanine, 5 D-alanine).
 * The query molfiles are made from SMILES by RDKit, with wedges for stereo.
 */
public class StructureInputCHORDTest {

	@Test
	public void searchTypes() throws Exception {
		// The field is cast to DBField because StructureInputCHORD is built from one.
		DBField field = (DBField) DRTreeKeeper.getDRTree("sample").getNode("compound").getField("structure", XMLConstants.Usage.SEARCH);
		try (Connection con = DriverManager.getConnection(Settings.DB_URL, Settings.DB_USER, Settings.DB_PW);
				Statement st = con.createStatement()) {
			check(st, field, StructureSearch.EXACT, "CC(=O)Oc1ccccc1C(=O)O", 1);
			check(st, field, StructureSearch.EXACT, "C[C@H](N)C(=O)O", 4);
			// EXACT keeps the stereo of L-alanine and finds only 4, while ISOMER finds both
			// alanines.
			check(st, field, StructureSearch.ISOMER, "C[C@H](N)C(=O)O", 4, 5);
			check(st, field, StructureSearch.SSS, "c1ccccc1", 1, 3);
			check(st, field, StructureSearch.SSS, "C[C@H](N)C=O", 4, 5);
			// SSS ignores the wedge and finds both alanines, while SSS_STEREO keeps only 4.
			check(st, field, StructureSearch.SSS_STEREO, "C[C@H](N)C=O", 4);
			// From here the similarity levels go from very high to low. Each query that finds
			// nothing at one level finds compound 3 at the next lower one. No ids means no hit is
			// expected.
			check(st, field, StructureSearch.SIM_VERY_HI, "CC(=O)Nc1ccc(OC)cc1");
			check(st, field, StructureSearch.SIM_HI, "CC(=O)Nc1ccc(OC)cc1", 3);
			check(st, field, StructureSearch.SIM_HI, "CC(=O)Nc1ccccc1");
			check(st, field, StructureSearch.SIM_MED, "CC(=O)Nc1ccccc1", 3);
			check(st, field, StructureSearch.SIM_MED, "CC(=O)Nc1ccc(O)cc1C");
			check(st, field, StructureSearch.SIM_LOW, "CC(=O)Nc1ccc(O)cc1C", 3);
		}
	}

	private static void check(Statement st, DBField field, StructureSearch type, String smiles, Integer... ids) throws Exception {
		ResultSet rs = st.executeQuery("select mol_to_ctab(mol_from_smiles('" + smiles + "'))");
		rs.next();
		StructureInputCHORD input = new StructureInputCHORD(field);
		// The values are keyed by the search type's name, with the query molfile as the only
		// value.
		input.setAllValues(Map.of(type.toString(), new String[] { rs.getString(1) }));
		// The limit compound_id <= 5 keeps the search on the five sample compounds named in the
		// class comment.
		String sql = "select c.compound_id from compound c where c.compound_id <= 5 and "
				+ input.getWhereClause() + " order by 1";
		List<Integer> found = new ArrayList<>();
		rs = st.executeQuery(sql);
		while (rs.next())
			found.add(rs.getInt(1));
		// The SQL is the failure message, so a wrong hit list shows the clause that made it.
		assertEquals(found, List.of(ids), sql);
	}
}
