/*
 * Supplies query-molecule parts: atoms are QueryAtom instances, and bonds are QueryBond except
 * that bond type 2 is created as a DoubleBond.
 */
package com.melbelor.chemistry.molecule;

public final class QueryPartFactory implements MoleculePartFactory {
    @Override
    public Atom createAtom(Molecule parent, short atomicNumber, int indexInMolecule) {
        return new QueryAtom(parent, atomicNumber, indexInMolecule);
    }

    @Override
    public Atom createAtom(Molecule parent, String atomicSymbol, int indexInMolecule) {
        return new QueryAtom(parent, atomicSymbol, indexInMolecule);
    }

    @Override
    public Atom[] createAtomArray(int size) {
        return new QueryAtom[size];
    }

    @Override
    public Bond createBond(Molecule parent, Atom at1, Atom at2, int bondType, int indexInMolecule) {
    	// Type 2 bypasses QueryBond, so QueryBond's rule for unspecified bonds never applies to
    	// it.
    	if (bondType == 2) {
    		return new DoubleBond(parent, at1, at2, indexInMolecule);
    	}
        return new QueryBond(parent, at1, at2, bondType, indexInMolecule);
    }

    @Override
    public Bond[] createBondArray(int size) {
        // The base element type lets the array hold both DoubleBond and QueryBond instances.
        return new Bond[size];
    }
}
