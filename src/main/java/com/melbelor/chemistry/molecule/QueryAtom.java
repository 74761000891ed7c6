package com.melbelor.chemistry.molecule;

import com.melbelor.chemistry.molecule.smiles.SmilesParser;

/**
 * Atom class for query molecules.
 */
public class QueryAtom extends Atom {
    QueryAtom(Molecule parent, short atomicNumber, int indexInMolecule) {
        super(parent, atomicNumber, indexInMolecule);
    }

    QueryAtom(Molecule parent, String atomicSymbol, int indexInMolecule) {
        super(parent, atomicSymbol, indexInMolecule);
    }

    /**
     * The parser's BRACKET_ATOM_WITHOUT_H value is stored as -128, so such a query atom puts no
     * limit on the hydrogen count of its target.
     */
    @Override
    public void setHCount(byte hCount) {
        if (hCount == SmilesParser.BRACKET_ATOM_WITHOUT_H) {
            this.hCount = -128;
        } else {
            this.hCount = hCount;
        }
    }

    @Override
    public void computeHCount() {
        // within a query atom [#7] no hCount computation shall be done
    }
    
	/**
     * Atoms are tested for: aromaticity and atomicNumber (or matching to [*]), ImplicitHydrogens &lt;=
     * p.ImplicitHydrogens, charge == p.charge and #bonds &lt;= p.#bonds. Undefined hCount and charge match anything.
     * 
     * @return true, if match was successfull
     */
    @Override
    public boolean match(Atom other) {
        // aromaticity must agree unless the query atom is a wildcard
        if ((this.isAromatic != other.isAromatic) && this.atomicNumber != 0) {
            return false;
        }
        // atomicNumber == 0 is a wildcard matching every atom
        if ((this.atomicNumber != other.atomicNumber) && this.atomicNumber != 0) {
            return false;
        }
        // The query hCount is a minimum. For example, a query hCount of 2 accepts a target with 3
        // hydrogens but not one with 1.
        if ((this.hCount != -128) && this.hCount > other.hCount) {
            return false;
        }
        if ((this.charge != -128) && this.charge != other.charge) {
            return false;
        }
        // this.getNBonds doesn't include the implicitHydrogens
        if (this.getNBonds() > other.getNBonds()) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString(Atom[] neighborsInOutputSequence) {
        // The unset marker -128 is written out as charge 0.
        byte mCharge = charge; 
    	if (mCharge == -128) {
    		mCharge = 0;
    	}
        return toString(getHCount(), mCharge, 0, neighborsInOutputSequence);
    }

	/**
	 * Copies the specified properties of this atom to toAtom
	 * 
	 * @param toAtom
	 */
	public void setSpecifiedProperties(Atom toAtom) {
		// Aromaticity is always copied, while charge and hCount are copied only when set.
		toAtom.setAromaticity(this.isAromatic());
		if (getCharge() != -128) {
			toAtom.setCharge(getCharge());
		}
		if (getHCount() != -128) {
			toAtom.setHCount(getHCount());
		}
	}

	/**
	 * Checks for compatibility with another atom, i.e. whether all specified
	 * properties are equal.
	 * 
	 * @param toAtom
	 */
	public boolean hasSameSpecifiedProperties(Atom toAtom) {
		// Unlike match, aromaticity is compared even for the wildcard atomic number 0.
		if (toAtom.isAromatic() != this.isAromatic()) {
			return false;
		}
		if (this.getCharge() != -128 && toAtom.getCharge() != this.getCharge()) {
			return false;
		}
		if (this.getHCount() != -128 && toAtom.getHCount() != this.getHCount()) {
			return false;
		}
		return true;
	}
}
