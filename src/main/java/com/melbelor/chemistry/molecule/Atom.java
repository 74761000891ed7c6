package com.melbelor.chemistry.molecule;

import com.melbelor.chemistry.molecule.smiles.SmilesParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An atom of a Molecule. charge and hCount are -128 when unset/unknown.
 */
public abstract class Atom {
	/**
	 * Element symbols by atomic number, 0 is the wildcard atom
	 */
	public static final String[] SYMBOLS = ("* H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn "
			+ "Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy "
			+ "Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No "
			+ "Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og").split(" ");

	/**
	 * Default valences of the atoms that SMILES may write without brackets, null for the others
	 */
	static final int[][] VALENCES = new int[SYMBOLS.length][];
	static {
		VALENCES[5] = new int[] {3};
		VALENCES[6] = new int[] {4};
		VALENCES[7] = new int[] {3, 5};
		VALENCES[8] = new int[] {2};
		VALENCES[15] = new int[] {3, 5};
		VALENCES[16] = new int[] {2, 4, 6};
		VALENCES[9] = VALENCES[17] = VALENCES[35] = VALENCES[53] = new int[] {1};
	}

	protected short atomicNumber;
	protected byte charge = -128;
	protected byte hCount = -128;
	protected boolean isAromatic;
	short isotope;
	int mapNum;
	/**
	 * 0 no chirality, 1 anticlockwise (@), 2 clockwise (@@) for the neighbours in the order of getNeighbors(),
	 * preceded by the implicit hydrogen if there is one
	 */
	byte parity;
	/**
	 * set on one of several symmetric atoms to tell it from the others in cannonical ranking
	 */
	int tieBreak;

	private final Molecule parent;
	private final int index;
	private Bond[] bonds = new Bond[0];

	protected Atom(Molecule parent, short atomicNumber, int indexInMolecule) {
		this.parent = parent;
		this.atomicNumber = atomicNumber;
		this.index = indexInMolecule;
	}

	/**
	 * @param atomicSymbol element symbol, lower case for aromatic atoms, * for the wildcard
	 */
	protected Atom(Molecule parent, String atomicSymbol, int indexInMolecule) {
		this(parent, (short) Arrays.asList(SYMBOLS).indexOf(Character.toUpperCase(atomicSymbol.charAt(0)) + atomicSymbol.substring(1)), indexInMolecule);
		if (atomicNumber < 0) {
			throw new MoleculeError("Unknown atom symbol: " + atomicSymbol);
		}
		isAromatic = Character.isLowerCase(atomicSymbol.charAt(0));
	}

	/**
	 * Registers a new bond with this Atom
	 */
	void addBond(Bond bond) {
		bonds = Arrays.copyOf(bonds, bonds.length + 1);
		bonds[bonds.length - 1] = bond;
	}

	/**
	 * Removes a bond connected to this Atom
	 */
	void deleteBond(Bond bond) {
		List<Bond> list = new ArrayList<Bond>(Arrays.asList(bonds));
		list.remove(bond);
		bonds = list.toArray(new Bond[list.size()]);
	}

	public void setCharge(byte charge) {
		this.charge = charge;
	}

	public byte getCharge() {
		return charge;
	}

	public void setHCount(byte hCount) {
		this.hCount = hCount == SmilesParser.BRACKET_ATOM_WITHOUT_H ? 0 : hCount;
	}

	/**
	 * @return the number of implicit hydrogens, computed from the default valence if not set
	 */
	public byte getHCount() {
		if (hCount == -128) {
			computeHCount();
		}
		return hCount;
	}

	/**
	 * Sets the hydrogen count from the lowest default valence that takes the bonds
	 */
	public void computeHCount() {
		hCount = getImplicitHCount();
	}

	private byte getImplicitHCount() {
		int sum = 0;
		for (Bond bond : bonds) {
			sum += bond.getType() == 4 ? 1 : bond.getType();
		}
		if (VALENCES[atomicNumber] != null) {
			for (int valence : VALENCES[atomicNumber]) {
				if (valence >= sum) {
					return (byte) Math.max(0, valence - sum - (isAromatic ? 1 : 0));
				}
			}
		}
		return 0;
	}

	/**
	 * Atoms match if they have the same element, aromaticity and charge
	 */
	public boolean match(Atom other) {
		return atomicNumber == other.atomicNumber && isAromatic == other.isAromatic && charge == other.charge;
	}

	/**
	 * @param neighborsInOutputSequence the neighbours in the order written, null for the implicit hydrogen
	 * @return the SMILES of this atom
	 */
	public String toString(Atom[] neighborsInOutputSequence) {
		return toString(getHCount(), charge, mapNum, neighborsInOutputSequence);
	}

	/**
	 * @return the SMILES of this atom, in brackets unless it has its default valence and nothing else to say
	 */
	public String toString(byte hCount, byte charge, int mapNum, Atom[] neighborsInOutputSequence) {
		if (parity == 0 && charge == 0 && isotope == 0 && mapNum == 0 && VALENCES[atomicNumber] != null
				&& (hCount == -128 || hCount == getImplicitHCount())) {
			return getSymbol();
		}
		StringBuilder sb = new StringBuilder("[");
		if (isotope != 0) {
			sb.append(isotope);
		}
		sb.append(getSymbol());
		if (parity != 0) {
			sb.append(parity + getPermutationParity(neighborsInOutputSequence) == 2 ? "@@" : "@");
		}
		if (hCount > 0) {
			sb.append(hCount > 1 ? "H" + hCount : "H");
		}
		if (charge != 0) {
			sb.append(charge > 0 ? '+' : '-');
			if (Math.abs(charge) > 1) {
				sb.append(Math.abs(charge));
			}
		}
		if (mapNum != 0) {
			sb.append(':').append(mapNum);
		}
		return sb.append(']').toString();
	}

	/**
	 * @param sequence neighbours, null for the implicit hydrogen
	 * @return 0 if sequence is an even permutation of the order the parity refers to, 1 if odd
	 */
	int getPermutationParity(Atom[] sequence) {
		List<Atom> own = new ArrayList<Atom>();
		if (getHCount() > 0) {
			own.add(null);
		}
		own.addAll(Arrays.asList(getNeighbors()));
		int odd = 0;
		for (int i = 0; i < sequence.length; i++) {
			for (int j = i + 1; j < sequence.length; j++) {
				if (own.indexOf(sequence[i]) > own.indexOf(sequence[j])) {
					odd ^= 1;
				}
			}
		}
		return odd;
	}

	/**
	 * Invariant for cannonical ranking, by weight: the bond orders to explicit atoms, atomic number, number of
	 * bonds, hydrogens, charge, aromaticity, isotope and the tie break
	 */
	public long getGraphInvariant() {
		int bondSum = 0; // in half bonds
		for (Bond bond : bonds) {
			bondSum += bond.getType() == 4 ? 3 : 2 * bond.getType();
		}
		long inv = (long) bondSum << 8 | atomicNumber;
		inv = (inv << 4 | bonds.length) << 4 | (getHCount() & 15);
		inv = (inv << 8 | (charge & 255)) << 1 | (isAromatic ? 1 : 0);
		return (inv << 10 | (isotope & 1023)) << 16 | tieBreak;
	}

	public int getNBonds() {
		return bonds.length;
	}

	public boolean isAromatic() {
		return isAromatic;
	}

	public void setAromaticity(boolean isAromatic) {
		this.isAromatic = isAromatic;
	}

	public short getAtomicNumber() {
		return atomicNumber;
	}

	public Bond[] getBonds() {
		return bonds;
	}

	public int getIndex() {
		return index;
	}

	public Molecule getMolecule() {
		return parent;
	}

	public String getSymbol() {
		return isAromatic ? SYMBOLS[atomicNumber].toLowerCase() : SYMBOLS[atomicNumber];
	}

	public Atom[] getNeighbors() {
		Atom[] neighbors = new Atom[bonds.length];
		for (int i = 0; i < bonds.length; i++) {
			neighbors[i] = bonds[i].getOtherAtom(this);
		}
		return neighbors;
	}
}
