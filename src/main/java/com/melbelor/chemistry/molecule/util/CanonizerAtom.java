/*
 * Pairs one atom with the rank and invariant used for canonical ordering; sorting compares rank
 * first, then invariant, both ascending.
 */
package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;

class CanonizerAtom implements Comparable<CanonizerAtom>{
	Atom atom;
	long invariant;
	int rank;

	CanonizerAtom(Atom at) {
		atom = at;
		invariant = at.getGraphInvariant();
	}

	public int compareTo(CanonizerAtom cAtom2) {
		CanonizerAtom cAt2 = cAtom2;
		if(rank==cAt2.rank) {
			if(invariant == cAt2.invariant)return 0;
			return invariant > cAt2.invariant ? 1:-1;
		}

		return rank - cAt2.rank;
	}
}
