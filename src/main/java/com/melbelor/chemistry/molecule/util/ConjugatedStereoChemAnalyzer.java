package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.DoubleBond;
import com.melbelor.chemistry.molecule.Molecule;

/**
 * Gives directions to the single bonds around stereo double bonds and propagates them through
 * conjugated chains. Results are indexed by Bond.getIndex().
 */
class ConjugatedStereoChemAnalyzer {
	/**
	 * Marks bonds with no direction. It lies outside the stored values 0, ±1 and ±2.
	 */
	final static int NO_STEREO = 99;

	final static int DOUBLE_BOND = 0;
	final static int UP_BOND = 1;
	final static int DOWN_BOND = -1;

	// this is distance 2 from double bond indicates we have to reverse signs on the chain
	final static int UP2DIRECT_BOND = 2;
	final static int DOWN2DIRECT_BOND = -2;

	private int []doubleBondStereoChemistry;

	ConjugatedStereoChemAnalyzer(Molecule mol) {
		doubleBondStereoChemistry = new int[mol.getMaxBondIndex()+1];

		int i;

		for(i=0;i<doubleBondStereoChemistry.length;i++) doubleBondStereoChemistry[i] = NO_STEREO;

		for(i=0;i<doubleBondStereoChemistry.length;i++) {
			Bond bond = mol.getBond(i);
			// Indexes with no bond are skipped.
			if(bond==null) continue;
			// double bond
			if(bond.getType() ==2) {
				analyzeConjugatedStereoBonds((DoubleBond) bond);
			}
		}

	}


	private void analyzeConjugatedStereoBonds(DoubleBond startDBond) {
		if(!startDBond.hasStereoChemistry()) return;
		// Skips double bonds already reached from an earlier seed, so each conjugated system is
		// seeded once.
		if(doubleBondStereoChemistry[startDBond.getIndex()] != NO_STEREO) return;

		Bond single = startDBond.getSingleBonds(0)[0];

		// Seeds the system: the first single bond on atom 0 is taken as up, and every other
		// direction in it is set relative to this one.
		doubleBondStereoChemistry[single.getIndex()] = UP_BOND;

		handleDoubleBond(startDBond, single);
	}

	/**
	 * Returns the internal array itself, so changes by callers affect this analyzer.
	 */
	int []getConjugatedStereoBondDirection() {
		return doubleBondStereoChemistry;
	}

	private void handleDoubleBond(DoubleBond doubleBond, Bond toSingleBond) {

		// we have already visited the double bond stereo chemistry
		if(doubleBondStereoChemistry[doubleBond.getIndex()]==DOUBLE_BOND) return;

		// check stereochem only if we have any on the double bond
		// nonstereo double bonds do not give stereo information
		if(!doubleBond.hasStereoChemistry()) return;


		doubleBondStereoChemistry[doubleBond.getIndex()] = DOUBLE_BOND;


		Atom at1 = doubleBond.getAtom(0);
		Atom at2 = doubleBond.getAtom(1);

		// keep in mind that double bond atoms are actually
		// substitued with 2 substituents and iether one or both
		// of them can be another double bond

		if(toSingleBond.getAtom(0)==at1 || toSingleBond.getAtom(1)==at1) {
			// single bond is attached to at1

			handleSynBond(at1, doubleBond, toSingleBond);
			handleCisTransBonds(at1, at2, doubleBond, toSingleBond);
		} else {
			// single bond is attached to at2
			handleCisTransBonds(at2, at1, doubleBond, toSingleBond);
			handleSynBond(at2, doubleBond, toSingleBond);
		}

	}

	private void handleCisTransBonds(Atom toDBAtom, Atom leavingDBAtom, DoubleBond doubleBond, Bond toSingleBond) {
		// we have to pick the side of the single bond
		Bond []bonds = leavingDBAtom.getBonds();

		int toBondDirectionToDB;

		// Stored directions are relative to the single bond's atom 0. The sign is flipped unless
		// that bond points into the double bond atom.
		if(toDBAtom == toSingleBond.getAtom(1)) {
			toBondDirectionToDB = doubleBondStereoChemistry[toSingleBond.getIndex()];
		} else {
			toBondDirectionToDB = -doubleBondStereoChemistry[toSingleBond.getIndex()];
		}

		for(int i=0;i<bonds.length;i++) {
			// only single bonds
			if(bonds[i].getType()!=1) continue;
			// this should be the single bond that goes to the next atom (maybe with more single)bonds on
			Bond leavingSingleBond = bonds[i];

			// directly adjusted stereocenters
			byte cisTrans = doubleBond.getDoubleBondStereoChemistry(toSingleBond, leavingSingleBond);

			// always store direction relative to the atom in the double bond
			// if it is presented as bond(0)

			int direction;
			// With cisTrans 1, the leaving bond gets the opposite of the incoming direction when
			// it starts at the double bond atom, and the same direction otherwise. Other values
			// invert this.
			if(cisTrans == 1) {
				direction = leavingSingleBond.getAtom(0) == leavingDBAtom ? -toBondDirectionToDB : toBondDirectionToDB;
			} else {
				direction = leavingSingleBond.getAtom(0) == leavingDBAtom ? toBondDirectionToDB : -toBondDirectionToDB;
			}



			if(doubleBondStereoChemistry[leavingSingleBond.getIndex()]!=NO_STEREO) {

				// looks like the bond is visited already

				// they should be in the same direction or else
				// mark them with doubled direction

				if(doubleBondStereoChemistry[leavingSingleBond.getIndex()] != direction) {
					// only one direction can be stored
					if(leavingSingleBond.getAtom(0) != leavingDBAtom) direction = -direction;
					// A conflicting value is reoriented from the double bond atom and doubled to
					// ±2.
					direction *=2;
				}

				doubleBondStereoChemistry[leavingSingleBond.getIndex()] = direction;


			} else {
				// Propagation goes on only from a single bond that had no direction yet, which
				// keeps the recursion finite.
				doubleBondStereoChemistry[leavingSingleBond.getIndex()] = direction;

				Atom nextAtom = leavingSingleBond.getOtherAtom(leavingDBAtom);


				Bond []nextBonds = nextAtom.getBonds();

				//
				// proceed to next level; from the next atom
				//

				for(int j=0;j<nextBonds.length;j++) {
					if(nextBonds[j].getType()==2) {
						handleDoubleBond((DoubleBond) nextBonds[j], leavingSingleBond);
					}
				}
			}



		}
	}

	private void handleSynBond(Atom doubleBondAtom, DoubleBond doubleBond, Bond toSingleBond) {
		// pick the other single bond on the same double bond atom

		Bond []bonds;
		if(doubleBond.getAtom(0) ==doubleBondAtom) {
			bonds = doubleBond.getSingleBonds(0);
		} else {
			bonds = doubleBond.getSingleBonds(1);
		}


		// Acts only when the atom carries exactly two single bonds.
		if(bonds.length!=2) return;

		Bond leavingSingleBond = bonds[0]==toSingleBond ? bonds[1] : bonds[0];

		int direction;
		// if both bonds are pointing to the same side of the double bond atom then
		if(toSingleBond.getAtom(0) == doubleBondAtom && leavingSingleBond.getAtom(0) == doubleBondAtom || // both emmanate
				toSingleBond.getAtom(1) == doubleBondAtom && leavingSingleBond.getAtom(1) == doubleBondAtom) {  // both converge
			// The stored sign is negated when both bonds start at, or both end at, the double bond
			// atom. Mixed orientation keeps it.
			direction = -doubleBondStereoChemistry[toSingleBond.getIndex()];
		} else direction = doubleBondStereoChemistry[toSingleBond.getIndex()];


		if(doubleBondStereoChemistry[leavingSingleBond.getIndex()]!=NO_STEREO) {
			// looks like the bond is visited already
			// mark it with doubled direction


			// only one direction can be stored
			if(leavingSingleBond.getAtom(0) != doubleBondAtom) direction = -direction;
			// Unlike handleCisTransBonds, an earlier value is always replaced by the doubled one,
			// even if it matched.
			direction *=2;


			doubleBondStereoChemistry[leavingSingleBond.getIndex()] = direction;


		} else {

			doubleBondStereoChemistry[leavingSingleBond.getIndex()] = direction;

			Atom nextAtom = leavingSingleBond.getOtherAtom(doubleBondAtom);


			bonds = nextAtom.getBonds();

			//
			// proceed to next level; from the next atom
			//

			for(int j=0;j<bonds.length;j++) {
				if(bonds[j].getType()==2) {
					handleDoubleBond((DoubleBond) bonds[j], leavingSingleBond);
				}
			}
		}


	}

}
