/*
 * Writes a molecule as SMILES in two passes: during the DepthFirstSearcher walk the handler
 * callbacks only record, per depth-first index, each atom, the bond to its parent, its
 * ring-closure bonds and its branch children; endSearch then writes each strand recursively from
 * its root. Ring numbers are the lowest ones not open, reused once a ring closes, and bond
 * directions from ConjugatedStereoChemAnalyzer give the / and \ symbols.
 */
package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the SMILES of a molecule in the order of the DepthFirstSearcher, / and \ from the
 * ConjugatedStereoChemAnalyzer.
 */
public class SmilesWriter extends DefaultDFSearchHandler {
	// by DF index
	private Atom[] dfAtoms;
	private Bond[] parentBonds;
	private List<List<Bond>> ringBonds;
	private List<List<Integer>> branches;
	private int nAtoms;
	private int current;

	private Bond lastBond;
	private int[] bondDirections;
	private final Map<Bond, Integer> openRings = new HashMap<Bond, Integer>();
	private final StringBuilder smiles = new StringBuilder();

	public static String toSmiles(Molecule molecule) {
		SmilesWriter writer = new SmilesWriter();
		new DepthFirstSearcher(writer).search(molecule);
		return writer.smiles.toString();
	}

	public boolean startSearch(DepthFirstSearcher dfSearcher, Molecule molecule) {
		dfAtoms = new Atom[molecule.getNAtoms()];
		parentBonds = new Bond[molecule.getNAtoms()];
		ringBonds = new ArrayList<List<Bond>>();
		branches = new ArrayList<List<Integer>>();
		bondDirections = new ConjugatedStereoChemAnalyzer(molecule).getConjugatedStereoBondDirection();
		return true;
	}

	public void endSearch() {
		for (int i = 0; i < nAtoms; i++) {
			if (parentBonds[i] == null) {
				// Only the first atom of each strand has no parent bond, so every later one starts
				// a new strand after a dot.
				if (i > 0) smiles.append('.');
				write(i);
			}
		}
	}

	public boolean atom(Atom atom) {
		// lastBond is set only when this atom was reached through a branch bond, making it a child
		// of current; a strand's first atom gets null.
		if (lastBond != null) branches.get(current).add(nAtoms);
		dfAtoms[nAtoms] = atom;
		parentBonds[nAtoms] = lastBond;
		ringBonds.add(new ArrayList<Bond>());
		branches.add(new ArrayList<Integer>());
		current = nAtoms++;
		lastBond = null;
		return true;
	}

	public boolean bond(Bond bond) {
		lastBond = bond;
		return true;
	}

	public void ringClosure(int atomDFIndex) {
		ringBonds.get(current).add(lastBond);
		ringBonds.get(atomDFIndex).add(lastBond);
		// Cleared so that an atom starting the next strand does not take this closure bond as its
		// parent bond.
		lastBond = null;
	}

	public boolean branchRestart(int afterAtomDFIndex) {
		// Later branches hang from the atom the walk went back to, not from the last atom
		// recorded.
		current = afterAtomDFIndex;
		return true;
	}

	private void write(int dfIndex) {
		Atom atom = dfAtoms[dfIndex];
		// neighbours in the order written, null for the implicit hydrogen
		List<Atom> neighbors = new ArrayList<Atom>();
		if (parentBonds[dfIndex] != null) neighbors.add(parentBonds[dfIndex].getOtherAtom(atom));
		// The order is parent, implicit hydrogen, ring closures, then branches, as written; Atom
		// compares it with its own order to choose @ or @@.
		if (atom.getHCount() > 0) neighbors.add(null);

		StringBuilder rings = new StringBuilder();
		for (Bond bond : ringBonds.get(dfIndex)) {
			neighbors.add(bond.getOtherAtom(atom));
			Integer number = openRings.remove(bond);
			if (number == null) {
				// E.g. with rings 1 and 3 open, a new ring gets 2.
				number = 1;
				while (openRings.containsValue(number)) number++;
				openRings.put(bond, number);
				rings.append(getBondSymbol(bond, atom));
			} else if (Math.abs(bondDirections[bond.getIndex()]) == 2) {
				// At the closing digit the bond symbol is repeated only for directions 2 and -2,
				// which hold from either atom.
				rings.append(getBondSymbol(bond, atom));
			}
			rings.append(number < 10 ? "" : "%").append(number);
		}
		List<Integer> atomBranches = branches.get(dfIndex);
		for (int branch : atomBranches) neighbors.add(dfAtoms[branch]);

		smiles.append(atom.toString(neighbors.toArray(new Atom[neighbors.size()]))).append(rings);
		for (int i = 0; i < atomBranches.size(); i++) {
			int branch = atomBranches.get(i);
			// all but the last branch in parentheses
			if (i < atomBranches.size() - 1) smiles.append('(');
			smiles.append(getBondSymbol(parentBonds[branch], atom));
			write(branch);
			if (i < atomBranches.size() - 1) smiles.append(')');
		}
	}

	/**
	 * @return the symbol of the bond written from the atom, empty for single and aromatic bonds where they are implied
	 */
	private String getBondSymbol(Bond bond, Atom from) {
		int direction = bondDirections[bond.getIndex()];
		if (bond.getType() == 1 && direction != ConjugatedStereoChemAnalyzer.NO_STEREO) {
			// 2 and -2 hold from either atom, 1 and -1 from atom 0
			if (Math.abs(direction) == 1 && bond.getAtom(0) != from) direction = -direction;
			return direction > 0 ? "/" : "\\";
		}
		char symbol = bond.getSymbol();
		boolean aromatic = bond.getAtom(0).isAromatic() && bond.getAtom(1).isAromatic();
		// Single bonds between non-aromatic atoms and aromatic bonds between aromatic atoms are
		// implied and written as nothing; a single bond between two aromatic atoms gives "-".
		return symbol == (aromatic ? ':' : '-') ? "" : String.valueOf(symbol);
	}
}
