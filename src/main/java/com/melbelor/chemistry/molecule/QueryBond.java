/*
 * Bond for query molecules, where type 0 means an unspecified bond. The constructor turns an
 * unspecified bond into single or aromatic unless one end is the wildcard atom (atomic number 0).
 * Matching then lets a remaining type-0 bond accept a target bond of type 1 or 4.
 */
package com.melbelor.chemistry.molecule;

public class QueryBond extends Bond {
	public QueryBond(Molecule parent, Atom at1, Atom at2, int bondType, int indexInMolecule) {
    	super(parent, at1, at2, getBondType(at1, at2, bondType), indexInMolecule, true);
    }
    
	/**
	 * An unspecified bond between two non-wildcard atoms is considered to be a single bond, or aromatic if both
	 * atoms are aromatic.
	 */
    private static int getBondType(Atom at1, Atom at2, int bondType) {
    	if (bondType != 0) {
    		return bondType;
    	}
    	// A wildcard end keeps type 0, so the bond still matches either single or aromatic target
    	// bonds.
    	if (at1.getAtomicNumber() == 0 || at2.getAtomicNumber() == 0) {
    		return bondType;
    	}
        if (at1.isAromatic() && at2.isAromatic()) {
            return 4;
        }
        return 1;
    }

	@Override
    public boolean match(Bond other) {
        if (this.getType() == other.getType())
                return true;
        // Example: a query of type 0 against a target of type 4 passes the next check and matches,
        // while a query of type 3 against a target of type 1 fails here.
        if (this.getType() != 0)
                return false;
        if (other.getType() != 1 && other.getType() != 4)
                return false;
        return true;
    }

    @Override
    public boolean match(int otherBondType) {
        if (otherBondType == this.bondType)
                return true;
        if (this.getType() != 0)
                return false;
        if (otherBondType != 1 && otherBondType != 4)
                return false;
        return true;
    }

    @Override
    public char getSymbol() {
        if (this.bondType != 0)
            return BOND_SYMBOLS[this.bondType];
        // Only type 0 reaches here. It prints as the aromatic symbol when both ends are aromatic
        // and as single otherwise.
        return (this.atoms[0].isAromatic() && this.atoms[1].isAromatic()) ?
        	BOND_SYMBOLS[4] : BOND_SYMBOLS[1];
    }


}
