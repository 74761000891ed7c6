/*
 * Creation methods for a molecule's atoms, bonds and the arrays that hold them; each
 * implementation chooses the concrete atom and bond classes.
 */
package com.melbelor.chemistry.molecule;

public interface MoleculePartFactory {
    public Atom createAtom(Molecule parent, short atomicNumber, int indexInMolecule);

    public Atom createAtom(Molecule parent, String atomicSymbol, int indexInMolecule);

    public Atom[] createAtomArray(int size);

    public Bond createBond(Molecule parent, Atom at1, Atom at2, int bondType, int indexInMolecule);

    public Bond[] createBondArray(int size);
}
