package com.melbelor.chemistry.molecule;

import com.melbelor.chemistry.molecule.smiles.DefaultHandler;
import com.melbelor.chemistry.molecule.smiles.SmilesParseException;
import com.melbelor.chemistry.molecule.smiles.SmilesParser;
import com.melbelor.chemistry.molecule.util.Canonizer;
import com.melbelor.chemistry.molecule.util.SmilesWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * A molecule: its atoms and bonds, read from and written to SMILES.
 */
public class Molecule {
	Atom[] atoms;
	private Bond[] bonds;
	private final MoleculePartFactory factory;

	private Molecule(MoleculePartFactory factory) {
		this.factory = factory;
	}

	public Molecule(String smiles) throws SmilesParseException {
		this(smiles, new RegularPartFactory());
	}

	/**
	 * @param factory makes the atoms and bonds, QueryPartFactory for a query molecule
	 */
	public Molecule(String smiles, MoleculePartFactory factory) throws SmilesParseException {
		this(factory);
		if (smiles.length() == 0) {
			throw new SmilesParseException("Empty SMILES");
		}
		parse(smiles);
	}

	/**
	 * @return the molecule of one part of a reaction SMILES, which may be empty
	 */
	public static Molecule createReactionMolecule(String smiles) throws SmilesParseException {
		Molecule mol = new Molecule(new RegularPartFactory());
		mol.parse(smiles);
		return mol;
	}

	private void parse(String smiles) throws SmilesParseException {
		try {
			new SmilesParser(new Builder()).parse(smiles);
		} catch (RuntimeException e) {
			throw new SmilesParseException("Error in SMILES " + smiles + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @param order new index of each atom, null to keep the order
	 * @param dropHydrogens whether to drop the explicit hydrogens that say nothing but a hydrogen count
	 */
	private Molecule copy(final int[] order, boolean dropHydrogens) {
		Molecule mol = new Molecule(factory);
		List<Atom> kept = new ArrayList<Atom>();
		for (Atom atom : atoms) {
			if (!dropHydrogens || !isPlainHydrogen(atom)) {
				kept.add(atom);
			}
		}
		if (order != null) {
			kept.sort(Comparator.comparingInt(atom -> order[atom.getIndex()]));
		}
		final Atom[] newAtoms = new Atom[atoms.length];
		mol.atoms = factory.createAtomArray(kept.size());
		for (int i = 0; i < kept.size(); i++) {
			Atom old = kept.get(i);
			Atom atom = mol.atoms[i] = newAtoms[old.getIndex()] = factory.createAtom(mol, old.atomicNumber, i);
			atom.setCharge(old.charge);
			atom.isAromatic = old.isAromatic;
			atom.isotope = old.isotope;
			atom.mapNum = old.mapNum;
		}
		// bonds ordered by their new atoms
		List<Bond> keptBonds = new ArrayList<Bond>();
		for (Bond bond : bonds) {
			if (newAtoms[bond.atoms[0].getIndex()] != null && newAtoms[bond.atoms[1].getIndex()] != null) {
				keptBonds.add(bond);
			}
		}
		keptBonds.sort(Comparator.comparingInt(bond -> {
			int i0 = newAtoms[bond.atoms[0].getIndex()].getIndex();
			int i1 = newAtoms[bond.atoms[1].getIndex()].getIndex();
			return Math.min(i0, i1) * atoms.length + Math.max(i0, i1);
		}));
		Bond[] newBonds = new Bond[bonds.length];
		mol.bonds = factory.createBondArray(keptBonds.size());
		for (int i = 0; i < keptBonds.size(); i++) {
			Bond old = keptBonds.get(i);
			Atom at1 = newAtoms[old.atoms[0].getIndex()];
			Atom at2 = newAtoms[old.atoms[1].getIndex()];
			boolean swap = at1.getIndex() > at2.getIndex();
			mol.bonds[i] = newBonds[old.getIndex()] = factory.createBond(mol, swap ? at2 : at1, swap ? at1 : at2, old.bondType, i);
		}
		for (Bond old : keptBonds) {
			if (old.getType() == 2 && ((DoubleBond) old).hasStereoChemistry()) {
				Bond[] refs = ((DoubleBond) old).refBonds;
				((DoubleBond) newBonds[old.getIndex()]).setStereoChemistry(newBonds[refs[0].getIndex()],
						newBonds[refs[1].getIndex()], ((DoubleBond) old).getDoubleBondStereoChemistry(refs[0], refs[1]));
			}
		}
		for (Atom old : kept) {
			Atom atom = newAtoms[old.getIndex()];
			byte hCount = old.getHCount();
			List<Atom> sequence = new ArrayList<Atom>();
			if (hCount > 0) {
				sequence.add(null);
			}
			for (Atom neighbor : old.getNeighbors()) {
				if (newAtoms[neighbor.getIndex()] == null && hCount >= 0) {
					hCount++;
				}
				sequence.add(newAtoms[neighbor.getIndex()]);
			}
			atom.setHCount(hCount);
			if (old.parity != 0) {
				atom.parity = (byte) (atom.getPermutationParity(sequence.toArray(new Atom[sequence.size()])) == 0 ? old.parity : 3 - old.parity);
			}
		}
		return mol;
	}

	/**
	 * @return true for an explicit hydrogen that says nothing but a hydrogen count of its neighbour
	 */
	private static boolean isPlainHydrogen(Atom atom) {
		if (atom.atomicNumber != 1 || atom.charge != 0 || atom.isotope != 0 || atom.getNBonds() != 1) {
			return false;
		}
		Bond bond = atom.getBonds()[0];
		Atom neighbor = bond.getOtherAtom(atom);
		if (bond.getType() != 1 || neighbor.atomicNumber == 1 || neighbor.parity != 0) {
			return false;
		}
		for (Bond neighborBond : neighbor.getBonds()) {
			if (neighborBond.getType() == 2 && Arrays.asList(((DoubleBond) neighborBond).refBonds).contains(bond)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return a copy without the explicit hydrogens that carry no stereo, its atoms in cannonical order, so that
	 *         its toString() is the cannonical SMILES
	 */
	public Molecule getCannonicalMolecule() {
		Molecule mol = copy(null, true);
		Canonizer canonizer = new Canonizer();
		// symmetric atoms share a rank: set one of the lowest such apart and rank again, until all ranks differ
		for (int tieBreak = 1;; tieBreak++) {
			canonizer.cannonize(mol);
			int[] ranks = canonizer.getSymClasses();
			int[] counts = new int[ranks.length];
			for (int rank : ranks) {
				counts[rank]++;
			}
			Atom tied = null;
			for (Atom atom : mol.atoms) {
				if (counts[ranks[atom.getIndex()]] > 1 && (tied == null || ranks[atom.getIndex()] < ranks[tied.getIndex()])) {
					tied = atom;
				}
			}
			if (tied == null) {
				return mol.copy(canonizer.getCannonicalOrdering(), false);
			}
			tied.tieBreak = tieBreak;
		}
	}

	/**
	 * @return the Hill formula: C, H, then the other elements alphabetically; all alphabetically without carbon
	 */
	public String getMolecularFormula() {
		int[] counts = new int[Atom.SYMBOLS.length];
		for (Atom atom : atoms) {
			counts[atom.atomicNumber]++;
			counts[1] += Math.max(0, atom.getHCount());
		}
		TreeMap<String, Integer> elements = new TreeMap<String, Integer>();
		for (int z = 1; z < counts.length; z++) {
			if (counts[z] > 0) {
				elements.put(Atom.SYMBOLS[z], counts[z]);
			}
		}
		List<String> order = new ArrayList<String>(elements.keySet());
		if (counts[6] > 0) {
			order.remove("C");
			order.remove("H");
			order.add(0, "C");
			if (counts[1] > 0) {
				order.add(1, "H");
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String symbol : order) {
			int n = elements.get(symbol);
			sb.append(symbol).append(n > 1 ? String.valueOf(n) : "");
		}
		return sb.toString();
	}

	/**
	 * @return the SMILES, walking the atoms in index order
	 */
	@Override
	public String toString() {
		return SmilesWriter.toSmiles(this);
	}

	/**
	 * @return true if the atoms and bonds are indexed by their positions, without gaps
	 */
	public boolean isCompressed() {
		for (int i = 0; i < atoms.length; i++) {
			if (atoms[i] == null || atoms[i].getIndex() != i) {
				return false;
			}
		}
		for (int i = 0; i < bonds.length; i++) {
			if (bonds[i] == null || bonds[i].getIndex() != i) {
				return false;
			}
		}
		return true;
	}

	public Atom[] getAtoms() {
		return atoms;
	}

	public int getNAtoms() {
		return atoms.length;
	}

	public int getNBonds() {
		return bonds.length;
	}

	public int getMaxBondIndex() {
		return bonds.length - 1;
	}

	public Atom getAtom(int index) {
		return atoms[index];
	}

	public Bond getBond(int index) {
		return bonds[index];
	}

	/**
	 * Builds the molecule from the parser's call-backs
	 */
	private class Builder extends DefaultHandler {
		private final List<Atom> atomList = new ArrayList<Atom>();
		private final List<Byte> hCounts = new ArrayList<Byte>();
		private final List<Bond> bondList = new ArrayList<Bond>();
		/**
		 * per bond: its place among the bonds written at atom 0 and at atom 1, and its direction / (1) or \ (-1)
		 * from atom 0 to atom 1, or 2 or -2 from either atom
		 */
		private final List<int[]> bondData = new ArrayList<int[]>();

		@Override
		public void atomSymbol(String aSym) {
			atomList.add(factory.createAtom(Molecule.this, aSym, atomList.size()));
			hCounts.add((byte) -128);
		}

		@Override
		public void atomHCount(byte hCount, int atomIndex) {
			hCounts.set(atomIndex, hCount);
		}

		@Override
		public void atomCharge(byte charge, int atomIndex) {
			atomList.get(atomIndex).setCharge(charge);
		}

		@Override
		public void atomChirality(boolean parity, int atomIndex) {
			atomList.get(atomIndex).parity = (byte) (parity ? 2 : 1);
		}

		@Override
		public void isotopicNumber(short isoNum, int atomIndex) {
			atomList.get(atomIndex).isotope = isoNum;
		}

		@Override
		public void atomMapping(int mapNum, int atomIndex) {
			atomList.get(atomIndex).mapNum = mapNum;
		}

		@Override
		public void bondSymbol(char bSym, boolean isRingClosure, int fromAtomIndex, int toAtomIndex, int occurence1,
				int occurence2) {
			// the place in the string is the bond type, \u0001 is the default bond; / \ U ^ are single bonds
			int type = "\u0001-=#:".indexOf(bSym);
			bondData.add(new int[] {occurence1, occurence2, type < 0 ? "^\\ /U".indexOf(bSym) - 2 : 0});
			bondList.add(factory.createBond(Molecule.this, atomList.get(fromAtomIndex), atomList.get(toAtomIndex),
					type < 0 ? 1 : type, bondList.size()));
		}

		@Override
		public void reactionSymbol() {
			throw new MoleculeError("Reaction symbol in a molecule");
		}

		@Override
		public void endParseing() {
			atoms = atomList.toArray(factory.createAtomArray(atomList.size()));
			bonds = bondList.toArray(factory.createBondArray(bondList.size()));
			for (final Atom atom : atoms) {
				// bonds in the order they are written at the atom, the order its chirality refers to
				Arrays.sort(atom.getBonds(), Comparator.comparingInt(bond -> bondData.get(bond.getIndex())[bond.atoms[0] == atom ? 0 : 1]));
				byte hCount = hCounts.get(atom.getIndex());
				if (hCount != -128) {
					atom.setHCount(hCount);
				} else if (Atom.VALENCES[atom.atomicNumber] == null) {
					throw new MoleculeError(atom.getSymbol() + " must be in brackets");
				} else {
					atom.computeHCount();
				}
			}
			for (Bond bond : bonds) {
				if (bond.getType() == 2) {
					setCisTrans((DoubleBond) bond);
				}
			}
		}

		/**
		 * Takes the cis/trans data of a double bond from the first / or \ bond on each end
		 */
		private void setCisTrans(DoubleBond doubleBond) {
			Bond[] refs = new Bond[2];
			int[] directions = new int[2];
			for (int end = 0; end < 2; end++) {
				for (Bond single : doubleBond.getSingleBonds(end)) {
					int direction = getDirection(single, doubleBond.getAtom(end));
					if (refs[end] == null && direction != 0) {
						refs[end] = single;
						directions[end] = direction;
					}
				}
			}
			if (refs[0] != null && refs[1] != null) {
				doubleBond.setStereoChemistry(refs[0], refs[1], (byte) (directions[0] == directions[1] ? 1 : -1));
			}
		}

		/**
		 * @return the direction of the bond written from the atom outwards, 1 up, -1 down, 0 none
		 */
		private int getDirection(Bond bond, Atom from) {
			int direction = bondData.get(bond.getIndex())[2];
			return Math.abs(direction) == 2 ? direction / 2 : bond.atoms[0] == from ? direction : -direction;
		}
	}
}
