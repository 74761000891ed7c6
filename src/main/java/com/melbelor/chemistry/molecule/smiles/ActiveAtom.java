package com.melbelor.chemistry.molecule.smiles;

/**
 * Represents a SMILES atom as read from the string
 */
class ActiveAtom {
    /**
     * The index of the atom within the sequence of atoms
     */
    int atomIndex;

    /**
     * The number of bonds to this atom
     */
    int nAtomBonds;

    /**
     * Saved when '(' opens a branch and read back on ')', so parsing resumes from this atom and
     * bond count.
     */
    ActiveAtom(int atomIndex, int nAtombonds) {
        this.atomIndex = atomIndex;
        this.nAtomBonds = nAtombonds;
    }
}
