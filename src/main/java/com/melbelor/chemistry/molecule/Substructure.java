package com.melbelor.chemistry.molecule;

/**
 * The atoms and bonds of a molecule matched by a query, indexed like the query's atoms and bonds
 */
public class Substructure {
	private final Atom[] atoms;
	private final Bond[] bonds;

	public Substructure(Atom[] atoms, Bond[] bonds) {
		this.atoms = atoms;
		this.bonds = bonds;
	}

	public Atom[] getAtoms() {
		return atoms;
	}

	public Bond[] getBonds() {
		return bonds;
	}
}
