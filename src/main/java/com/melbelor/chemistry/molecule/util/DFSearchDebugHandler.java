/*
 * Prints each depth-first search event to standard error, then passes it to the wrapped handler
 * and returns that handler's result unchanged.
 */
package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.Molecule;

public class DFSearchDebugHandler implements DFSearchHandler {
	DFSearchHandler nextHandler;
	/**
	 * Counts the atoms reported since the last startSearch, so the number printed with each atom
	 * is how many atoms came before it; startSearch resets it, which lets one instance be reused
	 * across searches.
	 */
	int currentIndex = 0;

	public DFSearchDebugHandler(DFSearchHandler nextHandler) {
		this.nextHandler = nextHandler;
	}

	public boolean startSearch(DepthFirstSearcher dfSearcher, Molecule molecule) {
		System.err.println("startSearch");
		currentIndex = 0;

		return nextHandler.startSearch(dfSearcher, molecule);
	}

	public void endSearch() {
		System.err.println("endSearch");
		nextHandler.endSearch();
	}

	public boolean atom(Atom atom) {
		System.err.println("atom "+atom+" "+atom.getIndex()+" DFIndex "+currentIndex++);

		return nextHandler.atom(atom);
	}

	public boolean bond(Bond bond) {
		System.err.println("bond "+bond);
		return nextHandler.bond(bond);
	}

	public void ringClosure(int atomIndex) {
		System.err.println("ringClosure DFIndex "+atomIndex);
	 nextHandler.ringClosure(atomIndex);
	}

	public boolean branchRestart(int atomIndex) {
		System.err.println("branchRestart DFIndex "+atomIndex);

		return nextHandler.branchRestart(atomIndex);
	}


	public boolean disconnect(Atom at) {
		System.err.println("disconect next:" + at);

		return nextHandler.disconnect(at);
	}

}
