package com.melbelor.chemistry.molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A double bond with its cis/trans data: two single bonds, one on each end, and whether they are cis or trans.
 */
public class DoubleBond extends Bond {
	final Bond[] refBonds = new Bond[2];
	private byte cisTrans;

	public DoubleBond(Molecule parent, Atom at1, Atom at2, int indexInMolecule) {
		super(parent, at1, at2, 2, indexInMolecule, true);
	}

	/**
	 * @param cisTrans 1 if the single bonds on either end are cis, -1 if trans
	 */
	void setStereoChemistry(Bond bond1, Bond bond2, byte cisTrans) {
		refBonds[getEnd(bond1)] = bond1;
		refBonds[1 - getEnd(bond1)] = bond2;
		this.cisTrans = cisTrans;
	}

	private int getEnd(Bond single) {
		return single.getAtom(0) == atoms[0] || single.getAtom(1) == atoms[0] ? 0 : 1;
	}

	public boolean hasStereoChemistry() {
		return cisTrans != 0;
	}

	/**
	 * @param end 0 or 1, the atom of this bond
	 * @return the single bonds on that atom
	 */
	public Bond[] getSingleBonds(int end) {
		List<Bond> singles = new ArrayList<Bond>();
		for (Bond bond : atoms[end].getBonds()) {
			if (bond.getType() == 1) {
				singles.add(bond);
			}
		}
		return singles.toArray(new Bond[singles.size()]);
	}

	/**
	 * @param bond1 single bond on one end
	 * @param bond2 single bond on the other end
	 * @return 1 if they are cis, -1 if trans, 0 if unknown
	 */
	public byte getDoubleBondStereoChemistry(Bond bond1, Bond bond2) {
		int end1 = getEnd(bond1);
		byte result = cisTrans;
		if (bond1 != refBonds[end1]) {
			result = (byte) -result;
		}
		if (bond2 != refBonds[1 - end1]) {
			result = (byte) -result;
		}
		return result;
	}
}
