package com.melbelor.chemistry.molecule;

/**
 * Atom class for regular molecules (non query)
 */
public class MoleculeAtom extends Atom {
    /**
     * A new atom starts uncharged, so an atom built here never holds the -128 unset charge marker.
     */
    MoleculeAtom(Molecule parent, short atomicNumber, int indexInMolecule) {
        super(parent, atomicNumber, indexInMolecule);
        this.charge = 0;
    }

    MoleculeAtom(Molecule parent, String atomicSymbol, int indexInMolecule) {
        super(parent, atomicSymbol, indexInMolecule);
        this.charge = 0;
    }

	/**
	 * Registers a new bond with this Atom
	 */
	@Override
    void addBond(Bond bond) {
        super.addBond(bond);
        // Clears hCount to the -128 unset marker, because a new bond can change the implicit
        // hydrogen count.
        hCount = -128;
    }

	/**
	 * Removes a bond connected to this Atom
	 */
	@Override
    void deleteBond(Bond bond) {
        super.deleteBond(bond);
        // Clears the hydrogen count for the same reason as addBond: fewer bonds can mean more
        // implicit hydrogens.
        hCount = -128;
    }

	@Override
    public void setCharge(byte charge) {
        super.setCharge(charge);
        // A charge change alters the valence available for hydrogens, so the hydrogen count is
        // cleared here too.
        hCount = -128;
    }
}
