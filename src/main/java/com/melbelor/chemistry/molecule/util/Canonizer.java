package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Molecule;
import com.melbelor.chemistry.molecule.MoleculeError;
import com.melbelor.math.Prime;

import java.util.Arrays;

/**
 * Refines atom ranks: atoms are sorted by rank then invariant, tied ranks are split where
 * invariants differ, and invariants are rebuilt from neighbour ranks until no rank splits.
 */
public class Canonizer {
	private CanonizerAtom[]cAtoms;
	private int []molAtomIToCAtomI;

	/**
	 *
	 * @return array of ranks for each atom indexed by Atom.getIndex() - not cannonical ordering
	 */
	public int[]getSymClasses() {
		// Indexed by Atom.getIndex(). This works only because cannonize requires a compressed
		// molecule.
		int []ranks = new int[molAtomIToCAtomI.length];
		for(int i=0;i<molAtomIToCAtomI.length;i++) ranks[i] = cAtoms[molAtomIToCAtomI[i]].rank;
		return ranks;
	}

	/**
	 *
	 * @return ordering of atoms in the molecule indexed 0 -n
	 */
	public int[]getCannonicalOrdering() {
		return molAtomIToCAtomI;
	}

	public void cannonize(Molecule mol) {
		if(!mol.isCompressed()) throw new MoleculeError("(Canon) Molecule is not compressed use  Molecule.copy() to get compressed copy");

		// Compression is required so that atom indexes can index these arrays directly.
		molAtomIToCAtomI = new int[mol.getNAtoms()];
		cAtoms = new CanonizerAtom[mol.getNAtoms()];

		// initialize cannonical atoms invariants
		for(int i=0;i<cAtoms.length;i++) {
			cAtoms[i] = new CanonizerAtom(mol.getAtom(i));
		}
		sortCAtoms();
		computeNewRanks();

		// if computeNewRanks returns true then all the computation is repeated.
		do {
			// Each repeated pass creates at least one new rank, and there can be no more ranks
			// than atoms, so the loop ends.
			computeInvariantsFromNeighbors();

			// by now atoms are sorted by rank
			sortCAtoms();

		} while(computeNewRanks());
	}

	private void sortCAtoms() {
		Arrays.sort(cAtoms);
		// Rebuilt after every sort because the sort moves the entries of cAtoms.
		for(int i=0;i<cAtoms.length;i++) molAtomIToCAtomI[cAtoms[i].atom.getIndex()] = i;
	}

	// Returns true if were found new ranks
	private final boolean computeNewRanks() {

		// Example: all ranks 0 with sorted invariants 3,3,5,7 give ranks 0,0,1,2. ranksAdded
		// shifts later atoms up so that the old ranks stay distinct.
		int curRank = 0;
		int ranksAdded = 0;

		// assume no equivalent atoms in first cannonical atom
		for(int i=1;i<cAtoms.length;i++) {
			cAtoms[i].rank += ranksAdded;
			// rank be equivalent if they both have same rank and invariants
			if(cAtoms[i].rank > curRank) {
				// no need to compare
				curRank++;
			} else {
				// compare for equivalence
				if(cAtoms[i].invariant > cAtoms[i-1].invariant) {
					curRank++;
					ranksAdded++;
					cAtoms[i].rank=curRank;
				}
			}
		}

		return ranksAdded!=0;
	}


	private void computeInvariantsFromNeighbors() {
		for(int i=0;i<cAtoms.length;i++) {
			Atom []neighbors = cAtoms[i].atom.getNeighbors();
			// A product of primes depends only on the multiset of neighbour ranks, not on the
			// order of the neighbours.
			cAtoms[i].invariant = 1;
			for(int j=0;j<neighbors.length;j++) {
				CanonizerAtom cNeighbor = cAtoms[molAtomIToCAtomI[neighbors[j].getIndex()]];
				// introduce neighbors ranks as prime multiples
				cAtoms[i].invariant *= Prime.getPrime(cNeighbor.rank + 1);
			}
		}
	}

	private void pcan() {
		for(int i=0;i<molAtomIToCAtomI.length;i++) {
			System.err.print(cAtoms[molAtomIToCAtomI[i]].atom.getSymbol()+" "+ cAtoms[molAtomIToCAtomI[i]].atom+ "-"+cAtoms[molAtomIToCAtomI[i]].rank+" ");
		}
		System.err.println();

	}
}
