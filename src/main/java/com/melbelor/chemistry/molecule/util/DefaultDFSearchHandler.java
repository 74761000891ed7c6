/*
 * Ignores every depth-first search event and returns true from each method that returns a value,
 * so it never tells a search to stop; extend it to override only the events of interest.
 */
package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.Molecule;

public class DefaultDFSearchHandler implements DFSearchHandler {
	public boolean startSearch(DepthFirstSearcher dfSearcher, Molecule molecule) {
		return true;
	}

	public void endSearch() {
	}

	public boolean atom(Atom atom) {
		return true;
	}

	public boolean bond(Bond bond) {
		return true;
	}

	public void ringClosure(int atomDFIndex) {

	}

	public boolean branchRestart(int  afterAtomDFIndex) {
		return true;
	}

	public boolean disconnect(Atom at) {
		return true;
	}
}
