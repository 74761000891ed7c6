/*
 * TestNG checks for canonical SMILES output and molecular formulas. Each helper parses its second
 * argument with Molecule and compares a derived string against its first argument using Java
 * assert statements, which only take effect when assertions are enabled.
 */
package com.melbelor.chemistry.molecule;

import com.melbelor.chemistry.molecule.smiles.SmilesParseException;

import org.testng.annotations.Test;

public class MoleculeTest {
	@Test
    public void testCannonizer() throws SmilesParseException {
        // symmetrical
        checkCannonizer("OC(CCC(=O)C(O)=O)=O", "[H]OC(=O)C(C(C(=O)C(O[H])=O)([H])[H])([H])[H]");

        // chiral equidistant to rest of sphere
        checkCannonizer("[H][C@@](C)(F)Br", "[H][C@]([CH3])(Br)F");

        checkCannonizer("[H][C@@](F)(Br)CC", "[H][C@]([CH2]C)(Br)F");
    }

	/**
	 * The expected output comes first and the input SMILES second.
	 */
	private void checkCannonizer(String expected, String smiles) throws SmilesParseException {
        Molecule mol = new Molecule(smiles);
        String canSmi = mol.getCannonicalMolecule().toString();
        assert (expected.equals(canSmi)) : "Error in cannonicalizer, expected: " + expected + " found: " + canSmi;
    }

    @Test
    public void testMolecularFormula() throws SmilesParseException {
        checkMF("C3H8","CCC");
        checkMF("C2H6BrNO","BrCOCN");
        checkMF("C6H6","c1ccccc1");
        checkMF("C5H9Br2N2O3","BrCCNNCC(Br)OC(=O)[O-]");
        // Same skeleton as the previous case, but the extra [H][H] fragment adds two hydrogens to
        // the formula, giving H11 instead of H9.
        checkMF("C5H11Br2N2O3","Br[CH2]C[NH]NCC(Br)OC(=O)[O-].[H][H]");
    }

    private void checkMF(String expected, String smiles) throws SmilesParseException {
        Molecule mol = new Molecule(smiles);
        assert (expected.equals(mol.getMolecularFormula())) : "Error in getMolecularFormula, expected: " + expected + " found: " + mol.getMolecularFormula();
    }
}
