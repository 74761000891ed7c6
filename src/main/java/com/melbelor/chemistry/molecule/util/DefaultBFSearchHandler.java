/*
 * Does nothing for each breadth-first search event and answers true wherever a result is asked, so
 * it never stops a search; subclasses override only the events they need.
 */
package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.Molecule;

public class DefaultBFSearchHandler implements BFSearchHandler {
	public boolean startSearch(BreadthFirstSearcher bfSearcher, Molecule molecule) {return true;}

	public void endSearch() {}

	public void atom(Atom atom) {}

	public void bond(Bond bond) {}

	public boolean ringClosure(Bond bond) {return true;}

	public boolean nextLevel(int lvl) {return true;}
}
