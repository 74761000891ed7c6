/*
 * Creates the atoms and bonds of an ordinary, non-query molecule: atoms as MoleculeAtom, arrays
 * typed to match, and bonds of type 2 as DoubleBond so they can hold cis/trans data.
 */
package com.melbelor.chemistry.molecule;

public final class RegularPartFactory implements MoleculePartFactory {
    @Override
    public Atom createAtom(Molecule parent, short atomicNumber, int indexInMolecule) {
        return new MoleculeAtom(parent, atomicNumber, indexInMolecule);
    }

    @Override
    public Atom createAtom(Molecule parent, String atomicSymbol, int indexInMolecule) {
        return new MoleculeAtom(parent, atomicSymbol, indexInMolecule);
    }

    @Override
    public Atom[] createAtomArray(int size) {
        return new MoleculeAtom[size];
    }

    @Override
    public Bond createBond(Molecule parent, Atom at1, Atom at2, int bondType, int indexInMolecule) {
    	if (bondType == 2) {
    		return new DoubleBond(parent, at1, at2, indexInMolecule);
    	}
        // isQuery is false, so a type 0 bond becomes aromatic (4) between two aromatic atoms and
        // single (1) otherwise.
        return new Bond(parent, at1, at2, bondType, indexInMolecule, false);
    }

    @Override
    public Bond[] createBondArray(int size) {
        return new Bond[size];
    }
}
