package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.AtomOrderMap;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.Molecule;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * if molecule has cycles breadth first traversal is not unique!!!!!!!!!
 */
public class BreadthFirstSearcher {
	private BFSearchHandler handler;

	/**
	 * bondToAtom[i] is the tree bond through which the atom at BF position i was reached. It is
	 * null for the start atom, so following these bonds back leads to the start atom.
	 */
	private Bond []bondToAtom;
	private AtomOrderMap molAtomMap;
	private int nAtomsFound;
	/**
	 * Distance in bonds from the start atom for each BF position, or -1 until the atom is found.
	 */
	private int[]atomFoundLevel;
	private boolean []bondVisited;

	public BreadthFirstSearcher(BFSearchHandler handler) {
		this.handler = handler;
	}

	public void search(Atom startAtom) {
		Molecule molecule = startAtom.getMolecule();

		handler.startSearch(this, molecule);

		// empty molecule
		if(molecule.getNAtoms()==0) {
			handler.endSearch();
			return;
		}

		//initialize BF data structures to atom graph
		molAtomMap = new AtomOrderMap(molecule);
		bondToAtom = new Bond[molecule.getNAtoms()];
		nAtomsFound = 0;
		atomFoundLevel = new int[molecule.getNAtoms()];
		// Indexed by Bond.getIndex(), so it is sized by the largest bond index rather than the
		// bond count.
		bondVisited = new boolean[molecule.getMaxBondIndex()+1];

		Arrays.fill(atomFoundLevel, -1);
		Arrays.fill(bondVisited, false);

		int level = 0;
		handler.nextLevel(level);

		//initialize unique data structures with the first atom
		molAtomMap.setAtom(nAtomsFound, startAtom);
		atomFoundLevel[nAtomsFound] = level;
		bondToAtom[nAtomsFound++] = null;

		handler.atom(startAtom);


		int innerLevelFirstIdx = -1;

		// this is last atom at the level
		int innerLevelLastIdx = -1;
		// Positions innerLevelFirstIdx..innerLevelLastIdx hold the current level. Atoms appended
		// while it is visited form the next level, and the loop ends when a level adds none.
		while(innerLevelLastIdx+1 < nAtomsFound) {
			// go one level deaper

			innerLevelFirstIdx = innerLevelLastIdx+1;

			// this is last atom at the level
			innerLevelLastIdx = nAtomsFound - 1;
			// A false from nextLevel or ringClosure stops the whole search, but endSearch is still
			// called.
			if(!handler.nextLevel(++level)) break;
			if(!visitNextLevel(level, innerLevelFirstIdx, innerLevelLastIdx)) break;
		}

		handler.endSearch();
	}

	// returns true to continue process

	private boolean visitNextLevel(int level, int innerLevelFirstIdx, int innerLevelLastIdx) {
		for(int innerAtomIdx=innerLevelFirstIdx; innerAtomIdx <= innerLevelLastIdx; innerAtomIdx++) {
			Atom innerAtom = molAtomMap.getAtom(innerAtomIdx);


			// this = visit each bond of the inner atom at a time
			Bond []bonds = innerAtom.getBonds();

			for(int b=0;b<bonds.length;b++) {
				Bond outerBond = bonds[b];

				// breadth first search will visit every bond exactly twice
				// 1- from the inner atom attached in BFS
				// 2- from the outer atom which already has it attached
				if(bondVisited[outerBond.getIndex()]) continue;

				// this is the atom that is connected by the bond at the next level
				// to the inner atom

				Atom outerAtom = outerBond.getOtherAtom(innerAtom);

				// if the atom is found then the bond is ring closure
				if(molAtomMap.hasAtom(outerAtom)) {
					// ring closure bond


					bondVisited[outerBond.getIndex()] = true;
					// A ring closure bond goes to bond() and then ringClosure(). A false stops the
					// search at once, leaving the rest of this level unvisited.
					handler.bond(outerBond);
					if(!handler.ringClosure(outerBond)) return false;
				} else {
					// indicate we visited this bond
					bondVisited[outerBond.getIndex()] = true;
					handler.bond(outerBond);

					// add new atom
					molAtomMap.setAtom(nAtomsFound, outerAtom);
					atomFoundLevel[nAtomsFound] = level;
					bondToAtom[nAtomsFound++] = outerBond;
					handler.atom(outerAtom);
				}
			}
		}

		return true;
	}

	// returns the atom found at the given position in BF order
	public Atom getAtom(int occurenceIndex) {
		return molAtomMap.getAtom(occurenceIndex);
	}

	public Atom[] getAtomSequence(Atom endAtom) {
		assert molAtomMap.hasAtom(endAtom) : "Atom was not found by BF algorithm "+endAtom;

		int idx = molAtomMap.getMapIndex(endAtom);
		// Example: an atom found at level 2 gives a 3-atom array with the start atom first, and
		// getBondSequence gives 2 bonds.
		int level = atomFoundLevel[idx];

		Atom []aSeq = new Atom[level + 1];
		Atom nextAtom = endAtom;


		aSeq[level--] = nextAtom;

		while(level>=0) {
			// Each tree bond joins an atom to one found on the previous level, so every step back
			// lowers the level by exactly one.
			nextAtom = bondToAtom[idx].getOtherAtom(nextAtom);
			aSeq[level--] = nextAtom;

			idx = molAtomMap.getMapIndex(nextAtom);
		}

		return aSeq;
	}

	public Bond[] getBondSequence(Atom endAtom) {
		assert molAtomMap.hasAtom(endAtom) : "Atom was not found by BF algorithm "+endAtom;

		int idx = molAtomMap.getMapIndex(endAtom);
		int level = atomFoundLevel[idx];

		// Empty for the start atom, whose level is 0.
		Bond []bSeq = new Bond[level];

		Atom nextAtom = endAtom;

		while(--level >= 0) {
			nextAtom = bondToAtom[idx].getOtherAtom(nextAtom);
			bSeq[level] = bondToAtom[idx];
			idx = molAtomMap.getMapIndex(nextAtom);
		}

		return bSeq;
	}

	/**
	 * Reads lines of the form "molecule startAtomIndex", split on spaces or tabs, from args[0] or
	 * standard input, and traces each search.
	 */
	public static void main(String []args) throws Exception{
		BFSearchHandler debugHandler = new BFSearchDebugHandler(new DefaultBFSearchHandler());
		BreadthFirstSearcher searcher = new BreadthFirstSearcher(debugHandler);

		BufferedReader in;
		if(args.length==0) {
			in = new BufferedReader(new InputStreamReader(System.in));

		} else in = new BufferedReader(new FileReader(args[0]));

		String line;

		while((line = in.readLine())!=null) {
			String []parts = line.split("[ \t]+");

			Molecule mol = new Molecule(parts[0].trim());
			int startAtom = Integer.parseInt(parts[1].trim());

			searcher.search(mol.getAtom(startAtom));
		}
		in.close();
	}
}
