package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.Molecule;

/**
 * Callbacks from a DepthFirstSearcher. ringClosure and branchRestart identify atoms by their
 * depth-first position, not by Atom, and a false return from the boolean callbacks requests a
 * stop.
 */
public interface DFSearchHandler {
	/**
	 * @return true if parsing should continue (default); false in case
	 * of error or interruption
	 */
	public boolean startSearch(DepthFirstSearcher dfSearcher, Molecule molecule);

	/**
	 * Counterpart to startSearch and called once per search.
	 */
	public void endSearch();

	/**
	 *
	 * @param nextAtom
	 * @return true if the search can continue; false otherwise
	 */
	public boolean atom(Atom nextAtom);
	/**
	 *
	 * @param bond
	 * @return true if the search can continue; false otherwise
	 */
	public boolean bond(Bond bond);

	/**
	 *
	 * @param atomDFIndex is the atom at df position
	 */
	public void ringClosure(int atomDFIndex);

	/**
	 *
	 * @param afterAtomDFIndex
	 * this position corrects the path sequence back
	 * to the next situated sequent atom
	 */
	public boolean branchRestart(int  afterAtomDFIndex);

	/**
	 *
	 * @param next atom not previously visited
	 * at which the depth first search continues with new strand
	 */
	public boolean disconnect(Atom next);
}
