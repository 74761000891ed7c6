package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.Molecule;

import java.util.Arrays;

/**
 * Walks a molecule depth first: each strand starts at its lowest atom index, the neighbours of an atom are taken
 * in atom index order, first the ring closures to atoms met before, then the branches.
 */
public class DepthFirstSearcher {
	private DFSearchHandler handler;

	private int[] dfIndices;
	private boolean[] bondVisited;
	private int nAtomsFound;

	public DepthFirstSearcher(DFSearchHandler handler) {
		this.handler = handler;
	}

	public void search(Molecule molecule) {
		if (!handler.startSearch(this, molecule)) return;

		dfIndices = new int[molecule.getNAtoms()];
		bondVisited = new boolean[molecule.getMaxBondIndex() + 1];
		nAtomsFound = 0;
		Arrays.fill(dfIndices, -1);

		for (Atom atom : molecule.getAtoms()) {
			if (dfIndices[atom.getIndex()] != -1) continue;
			if (nAtomsFound > 0 && !handler.disconnect(atom) || !visit(atom)) break;
		}
		handler.endSearch();
	}

	// returns true to continue the search
	private boolean visit(final Atom atom) {
		dfIndices[atom.getIndex()] = nAtomsFound++;
		if (!handler.atom(atom)) return false;

		Bond[] bonds = atom.getBonds().clone();
		Arrays.sort(bonds, (b1, b2) -> b1.getOtherAtom(atom).getIndex() - b2.getOtherAtom(atom).getIndex());

		for (Bond bond : bonds) {
			int otherIndex = dfIndices[bond.getOtherAtom(atom).getIndex()];
			if (otherIndex == -1 || bondVisited[bond.getIndex()]) continue;
			bondVisited[bond.getIndex()] = true;
			if (!handler.bond(bond)) return false;
			handler.ringClosure(otherIndex);
		}

		boolean firstBranch = true;
		for (Bond bond : bonds) {
			// atoms found in an earlier branch have closed their rings to this atom
			if (bondVisited[bond.getIndex()]) continue;
			if (!firstBranch && !handler.branchRestart(dfIndices[atom.getIndex()])) return false;
			firstBranch = false;
			bondVisited[bond.getIndex()] = true;
			if (!handler.bond(bond) || !visit(bond.getOtherAtom(atom))) return false;
		}
		return true;
	}
}
