/*
 * Parses SMILES into Molecule and checks canonical output. Each of the five rows must reach one
 * canonical string from either written form, from the molecule's own toString and from the
 * canonical string itself, and must give the stated formula. Stereo variants must stay apart. The
 * test also covers reaction SMILES output, substructure search with QueryMatcher and the exception
 * for malformed input.
 */
package com.melbelor.chemistry.molecule;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import com.melbelor.chemistry.molecule.smiles.SmilesParseException;

import org.testng.annotations.Test;

public class ChemistryToolkitTest {
	@Test
	public void testToolkit() throws SmilesParseException {
		// ring, aromatic, charged, bracket, cis/trans and chiral SMILES, each written two ways, and the formula
		String[][] molecules = {
				{"C1CCCCC1C(=O)[O-]", "[O-]C(=O)C1CCCCC1", "C7H11O2"},
				{"c1ccccc1[NH3+]", "[NH3+]c1ccccc1", "C6H8N"},
				{"[13CH3]O[H]", "O[13CH3]", "CH4O"},
				{"F/C=C/F", "F\\C=C\\F", "C2H2F2"},
				{"N[C@@H](C)C(=O)O", "OC(=O)[C@@H](N)C", "C3H7NO2"}};
		for (String[] mol : molecules) {
			Molecule molecule = new Molecule(mol[0]);
			String canSmiles = canonical(mol[0]);
			assertEquals(molecule.getMolecularFormula(), mol[2]);
			assertEquals(canonical(mol[1]), canSmiles);
			assertEquals(canonical(molecule.toString()), canSmiles);
			// Canonicalizing a canonical string must return it unchanged.
			assertEquals(canonical(canSmiles), canSmiles);
		}
		// Opposite double-bond geometry and opposite chirality must lead to different canonical
		// strings.
		assertNotEquals(canonical("F/C=C/F"), canonical("F/C=C\\F"));
		assertNotEquals(canonical("N[C@@H](C)C(=O)O"), canonical("N[C@H](C)C(=O)O"));
		assertEquals(new Reaction("CC(=O)O.OCC>[H+]>CC(=O)OCC.O").toString(), "CC(=O)O.OCC>[H+]>CC(=O)OCC.O");

		Molecule target = new Molecule("CC(=O)[O-].c1ccccc1C(=O)[O-]");
		QueryMatcher matcher = new QueryMatcher(new Molecule("C(=O)[O-]", new QueryPartFactory()));
		// The carboxylate query occurs once in each component of the target, so matchAll finds two
		// substructures.
		assertTrue(matcher.matchAll(target));
		assertEquals(matcher.getSubstructures().length, 2);
		assertFalse(new QueryMatcher(new Molecule("c1ccccc1N", new QueryPartFactory())).matchFirst(target));
	}

	private static String canonical(String smiles) throws SmilesParseException {
		return new Molecule(smiles).getCannonicalMolecule().toString();
	}

	@Test
	public void testMalformed() {
		// The strings break different rules: an unclosed ring, an unclosed branch, an unclosed
		// bracket, a stray closing parenthesis, an unknown element, a reaction arrow, and no atoms
		// at all.
		for (String smiles : new String[] {"C1CC", "C(C", "[C", "CC)", "Xx", "C>C", ""}) {
			assertThrows(SmilesParseException.class, () -> new Molecule(smiles));
		}
	}
}
