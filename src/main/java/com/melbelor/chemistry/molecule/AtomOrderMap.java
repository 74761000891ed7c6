package com.melbelor.chemistry.molecule;

import java.util.Arrays;

/**
 * Maps the atoms of a molecule to positions in some order (e.g. of a search) and back
 */
public class AtomOrderMap {
	private final Atom[] atoms;
	private final int[] mapIndex;

	public AtomOrderMap(Molecule mol) {
		atoms = new Atom[mol.getNAtoms()];
		mapIndex = new int[mol.getNAtoms()];
		Arrays.fill(mapIndex, -1);
	}

	public void setAtom(int mapIdx, Atom atom) {
		atoms[mapIdx] = atom;
		mapIndex[atom.getIndex()] = mapIdx;
	}

	public Atom getAtom(int mapIdx) {
		return atoms[mapIdx];
	}

	public boolean hasAtom(Atom atom) {
		return mapIndex[atom.getIndex()] != -1;
	}

	public int getMapIndex(Atom atom) {
		return mapIndex[atom.getIndex()];
	}
}
