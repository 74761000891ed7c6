package com.melbelor.chemistry.molecule;

/**
 * A bond of a Molecule; bondType 0 unspecified, 1 single, 2 double, 3 triple, 4 aromatic.
 */
public class Bond {
	public static final char[] BOND_SYMBOLS = {'~', '-', '=', '#', ':'};

	protected int bondType;
	protected Atom[] atoms;
	private final int index;

	/**
	 * Creates the bond and registers it with both atoms.
	 * 
	 * @param isQuery if false, an unspecified bond is aromatic between aromatic atoms and single otherwise
	 */
	protected Bond(Molecule parent, Atom at1, Atom at2, int bondType, int indexInMolecule, boolean isQuery) {
		if (bondType == 0 && !isQuery) {
			bondType = at1.isAromatic() && at2.isAromatic() ? 4 : 1;
		}
		this.atoms = new Atom[] {at1, at2};
		this.bondType = bondType;
		this.index = indexInMolecule;
		at1.addBond(this);
		at2.addBond(this);
	}

	public int getType() {
		return bondType;
	}

	public boolean match(Bond other) {
		return bondType == other.getType();
	}

	public boolean match(int otherBondType) {
		return bondType == otherBondType;
	}

	public char getSymbol() {
		return BOND_SYMBOLS[bondType];
	}

	public Atom getOtherAtom(Atom atom) {
		return atoms[0] == atom ? atoms[1] : atoms[0];
	}

	public int getIndex() {
		return index;
	}

	public Atom getAtom(int i) {
		return atoms[i];
	}
}
