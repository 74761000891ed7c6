package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.Molecule;

/**
 * Callbacks a BreadthFirstSearcher makes while it visits a molecule. Atoms and bonds are reported
 * in discovery order, and each bond only once.
 */
public interface BFSearchHandler {
	/**
	 * @return true if parsing should continue (default); false in case
	 * of error or interruption
	 */
	public boolean startSearch(BreadthFirstSearcher bfSearcher, Molecule molecule);

	/**
	 * Called once at the end of every search, even for an empty molecule or after an early stop.
	 */
	public void endSearch();

	public void atom(Atom atom);

	public void bond(Bond bond);

	/**
	 *
	 * @param ringBond bond that closes a ring
	 * @return false if the search should stop
	 */
	public boolean ringClosure(Bond ringBond);

	/**
	 *
	 * @return false if search should not continue with this level
	 */
	public boolean nextLevel(int level);
}
