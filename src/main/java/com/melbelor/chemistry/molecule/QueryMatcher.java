/*
 * Finds where a compressed query molecule embeds in a compressed target. match fills a boolean
 * grid atomMatches[query][target] from atom-level matching, with a candidate count for each query
 * row. doRecursiveSearch then alternates two steps: refine prunes the grid until it stops
 * changing, and then one ambiguous query atom is fixed to each of its candidates in turn, with the
 * grid saved and restored around each trial. Whenever refine leaves every row with exactly one
 * candidate, it records a Substructure. The grid, counts, target and results are instance fields,
 * so a matcher runs one search at a time and getSubstructures reflects only the latest search.
 */
package com.melbelor.chemistry.molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A class for matching query molecules against other molecules.
 */
public class QueryMatcher {
	private Molecule queryMol;
	private Molecule targetMol;
	/**
	 * crossAtomMatches and createSubstructure index grid rows and columns by getIndex, so the
	 * positions in this array are taken to equal atom indexes.
	 */
	private final Atom[] qAtoms;
	private Atom[] tAtoms;
	/**
	 * Set by matchAll or matchFirst before each search. When true, the recursion stops after the
	 * first branch that records a match.
	 */
	private boolean firstMatchOnly = true;

	/**
	 * atomMatches[q][t] is true while target atom t is still a candidate for query atom q. Rows
	 * are reallocated for each search to the target's atom count.
	 */
	private final boolean[][] atomMatches;
	/**
	 * Number of true entries in each row of atomMatches, kept in step with every grid change. A
	 * zero means that query atom has no possible image.
	 */
	private final int[] matchingCount;

	/**
	 * Substructures recorded by refine during the current search, cleared at the start of each
	 * match call.
	 */
	private final ArrayList<Substructure> matches;

	/**
	 * Results of refine: a full assignment was recorded, some query atom still has several
	 * candidates, or some query atom lost every candidate.
	 */
	private static final int MATCH = 1;
	private static final int CONTINUE_ITERATION = 2;
	private static final int NO_MATCH = 3;

	/**
	 * Constructor for QueryMatcher. The query molecule must be compressed.
	 */
	public QueryMatcher(Molecule qMol) {
		// The grid height is fixed from this query's atom count once, in the constructor.
		if (!qMol.isCompressed())
			throw new MoleculeError("Query Molecule is not compressed. You need to use Molecule.copy first to compress it");
		this.queryMol = qMol;
		qAtoms = qMol.getAtoms();
  		matchingCount = new int[qAtoms.length];
  		atomMatches = new boolean[qAtoms.length][];
		matches = new ArrayList<Substructure>();
	}

	/**
	 * Searches for all possible matches to the internal query Molecule. The target must be compressed.
	 * 
	 * @return true, if match
	 */
	public boolean matchAll(Molecule trgtMol) {
		this.firstMatchOnly = false;
		return match(trgtMol);
	}

	/**
	 * Searches for a first possible match to the internal query Molecule. The target must be compressed.
	 * 
	 * @return true, if match
	 */
	public boolean matchFirst(Molecule trgtMol) {
		this.firstMatchOnly = true;
		return match(trgtMol);
	}

	/**
	 * Searches for a possible match(es) to the internal query Molecule. The target must be compressed.
	 */
	private boolean match(Molecule trgtMol) {
		if (!trgtMol.isCompressed())
			throw new MoleculeError("Target is not compressed. You need to use" + "Molecule.copy first to compress it");
		// Clearing both the list and the cached array makes getSubstructures reflect only this
		// search.
		matches.clear();
		tAtoms = trgtMol.getAtoms();
		this.substructureMatches = null;
		this.targetMol = trgtMol;
		for (int iQuery = 0; iQuery < qAtoms.length; ++iQuery) {
			// A fresh row sized to this target lets one matcher be reused on targets with
			// different atom counts.
			atomMatches[iQuery] = new boolean[tAtoms.length];
			matchingCount[iQuery] = 0;
			for (int iTarget = 0; iTarget < tAtoms.length; ++iTarget) {
				// Only atom properties are compared here. Bonds and neighbourhoods are checked
				// later by refine.
				atomMatches[iQuery][iTarget] = qAtoms[iQuery].match(tAtoms[iTarget]);
				if (atomMatches[iQuery][iTarget]) {
					matchingCount[iQuery]++;
				}
			}
		}
		// All query atoms must have at least one match in the target
		for (int iQuery = 0; iQuery < qAtoms.length; ++iQuery) {
			// An empty row means that query atom has no candidate at all, so the recursive search
			// is skipped.
			if (matchingCount[iQuery] == 0) {
				return false;
			}
		}
		return doRecursiveSearch(0);
	}

	/**
	 * Recursively search for a match in the target structure. It is assumed that there are no queryAtoms without a
	 * corresponding target atom.
	 */
	private boolean doRecursiveSearch(int iQuery) {
		// After refining, either (a) MATCH, (b) NO_MATCH, or (c) some query atom still has at least 2 target matches.
		boolean success = false;
		// refine prunes the shared grid in place. If every row ends with one candidate, refine
		// itself records the substructure before returning MATCH.
		final int refineResult = refine();
		if (refineResult != CONTINUE_ITERATION) {
			return (refineResult == MATCH);
		}
		// Skip query atoms that already have a single candidate.
		while (matchingCount[iQuery] == 1) {
			iQuery++;
		}
		// Save the current state so it can be restored after each trial
		final boolean[][] atomMatchesCopy = new boolean[qAtoms.length][tAtoms.length];
		final int[] tmpMatchCountCopy = new int[qAtoms.length];
		int i;
		for (i = 0; i < qAtoms.length; ++i) {
			System.arraycopy(atomMatches[i], 0, atomMatchesCopy[i], 0, tAtoms.length);
		}
		System.arraycopy(matchingCount, 0, tmpMatchCountCopy, 0, qAtoms.length);
		// Example: if query atom 2 has candidates 5 and 9, the first trial leaves only 5 in row 2
		// and recurses from query atom 3. The grid is then restored and 9 is tried.
		for (int iTarget = 0; iTarget < tAtoms.length; iTarget++) {
			if (atomMatches[iQuery][iTarget]) {
				for (i = 0; i < tAtoms.length; ++i) {
					if (i != iTarget) {
						atomMatches[iQuery][i] = false;
					}
				}
				matchingCount[iQuery] = 1;
				// success accumulates with OR, so matchAll returns true if any branch recorded a
				// match.
				success |= doRecursiveSearch(iQuery + 1);
				// Also, of course, if we only want the firstMatch..
				if (success && firstMatchOnly) {
					// With matchFirst, the grid is left as pruned by the successful branch,
					// without restoring the snapshot.
					return success;
				}
				for (i = 0; i < qAtoms.length; ++i) {
					System.arraycopy(atomMatchesCopy[i], 0, atomMatches[i],	0, tAtoms.length);
				}
				System.arraycopy(tmpMatchCountCopy, 0, matchingCount, 0,
						qAtoms.length);
			}
		}
		return success;
	}

	/**
	 * Iteratively remove all loose ends from the platforms.
	 */
	private int refine() {
		// Fixed-point loop: any removal restarts it from the top via continue REFINING. It ends
		// only when a full pass changes nothing, or returns NO_MATCH as soon as a row empties.
		boolean anyChanged = true;
		// Repeat as long as we have eliminated something
		REFINING: while (anyChanged) {
			// Part 1: check that any singletons are singletons in all platforms
			anyChanged = false;
			// Part 1: a query atom with a single candidate claims that target atom. The target is
			// then cleared from every other row, so distinct query atoms map to distinct target
			// atoms.
			for (int iQuery = 0; iQuery < qAtoms.length; ++iQuery) {
				if (matchingCount[iQuery] > 1) {
					continue;
				}
				for (int iTarget = 0; iTarget < tAtoms.length; iTarget++) {
					if (atomMatches[iQuery][iTarget]) {
						for (int iQuery2 = 0; iQuery2 < qAtoms.length; ++iQuery2) {
							if (iQuery2 == iQuery) {
								continue;
							}
							if (atomMatches[iQuery2][iTarget]) {
								atomMatches[iQuery2][iTarget] = false;
								matchingCount[iQuery2]--;
								if (matchingCount[iQuery2] == 0) {
									return NO_MATCH;
								}
								anyChanged = true;
							}
						}
						// If anything was cleared, restart from the top. Otherwise the singleton
						// is already exclusive, and break moves on to the next query atom.
						if (anyChanged) {
							continue REFINING;
						}
						break;
					}
				}
			}
			// Part 2: deal with any loose ends in the individual platforms
			for (int iQuery = 0; iQuery < qAtoms.length; ++iQuery) {
				for (int iTarget = 0; iTarget < tAtoms.length; iTarget++) {
					if (!atomMatches[iQuery][iTarget]) {
						continue;
					}
					// Part 2: a candidate survives only if each bond of the query atom can be
					// paired with a distinct target bond whose far end is still a candidate for
					// the query neighbour. Example: a query C bonded to O and N, against a target
					// C bonded only to two carbons, fails and is dropped.
					if (!bondsMatch(qAtoms[iQuery],tAtoms[iTarget])) {
						atomMatches[iQuery][iTarget] = false;
						matchingCount[iQuery]--;
						if (matchingCount[iQuery] == 0) {
							return NO_MATCH;
						}
						anyChanged = true;
						continue REFINING;
					}
				}
			}
		}
		// If any query atom still has several candidates, keep searching; otherwise record the match.
		for (int iQuery = 0; iQuery < qAtoms.length; iQuery++) {
			// No row is empty at this point, so if none has several candidates, each has exactly
			// one, and that is the recorded assignment.
			if (matchingCount[iQuery] > 1) {
				return CONTINUE_ITERATION;
			}
		}
		matches.add(createSubstructure());
		return MATCH;
	}

	/**
	 * Check if all bonds attached to an atom have a potential match.
	 */
	private boolean bondsMatch(Atom qAtom, Atom tAtom) {
		Bond[] qBonds = qAtom.getBonds();
		Bond[] tBonds = tAtom.getBonds();
		// Dispatches on the query atom's bond count. Each variant tries the query bonds in order
		// against distinct target bonds, backtracking over the choices.
		switch (qBonds.length) {
		case 0: return true;
		case 1: return bondsMatch1(qBonds,tBonds,qAtom,tAtom);
		case 2: return bondsMatch2(qBonds,tBonds,qAtom,tAtom);
		case 3: return bondsMatch3(qBonds,tBonds,qAtom,tAtom);
		case 4: return bondsMatch4(qBonds,tBonds,qAtom,tAtom);
		// Query atoms with five or more bonds throw an Error instead of being matched.
		default: throw new Error("bondsMatch not implemented for queryAtoms with more than 4 bonds");
		}
	}
	
	/**
	 * True if the target neighbour across tBond is still a candidate for the query neighbour
	 * qCrossAtom, reading the grid by atom indexes.
	 */
	private boolean crossAtomMatches(Atom qCrossAtom, Bond tBond, Atom tAtom) {
		return this.atomMatches[qCrossAtom.getIndex()][tBond.getOtherAtom(tAtom).getIndex()];
	}
	
	private boolean bondsMatch1(Bond[] qBonds, Bond[] tBonds, Atom qAtom, Atom tAtom) {
        Bond qb;
        qb = qBonds[0];
        Atom qCrossAtom = qb.getOtherAtom(qAtom);
	
        // Any one suitable target bond suffices, so a target atom with extra bonds still matches.
        for (int iTB0 = 0; iTB0 < tBonds.length; iTB0++) {
            Bond tBond = tBonds[iTB0];
	    
            if (qb.match(tBond) && crossAtomMatches(qCrossAtom, tBond, tAtom)) {
		return true;
	    }
        }
        return false;
    }
    
    private boolean bondsMatch2(Bond[] qBonds, Bond[] tBonds,
				Atom qAtom, Atom tAtom) {
        Bond qBond0 = qBonds[0];
        Bond qBond1 = qBonds[1];
        Atom qCrossAtom0 = qBond0.getOtherAtom(qAtom);
        Atom qCrossAtom1 = qBond1.getOtherAtom(qAtom);
        for (int iTB0 = 0; iTB0 < tBonds.length; iTB0++) {
            Bond tb0 = tBonds[iTB0];
            if (qBond0.match(tb0) && crossAtomMatches(qCrossAtom0, tb0, tAtom)) {
                for (int iTB1 = 0; iTB1 < tBonds.length; iTB1++) {
                    // Skipping the index already used keeps two query bonds from claiming the same
                    // target bond.
                    if (iTB1 != iTB0) {
			Bond tb1 = tBonds[iTB1];
                        if (qBond1.match(tb1) && crossAtomMatches(qCrossAtom1, tb1, tAtom)) {
			    return true;
			}
		    }
		}
            }
        }
        return false;
    }
    
    private boolean bondsMatch3(Bond[] qBonds, Bond[] tBonds,
				Atom qAtom, Atom tAtom) {
        Bond qBond0 = qBonds[0];
        Bond qBond1 = qBonds[1];
        Bond qBond2 = qBonds[2];
        Atom qCrossAtom0 = qBond0.getOtherAtom(qAtom);
        Atom qCrossAtom1 = qBond1.getOtherAtom(qAtom);
        Atom qCrossAtom2 = qBond2.getOtherAtom(qAtom);
        for (int iTB0 = 0; iTB0 < tBonds.length; iTB0++) {
            Bond tb0 = tBonds[iTB0];
            if (qBond0.match(tb0) && crossAtomMatches(qCrossAtom0, tb0, tAtom)) {
                for (int iTB1 = 0; iTB1 < tBonds.length; iTB1++) {
                    if (iTB1 != iTB0) {
			Bond tb1 = tBonds[iTB1];
                        if (qBond1.match(tb1) && crossAtomMatches(qCrossAtom1, tb1, tAtom)) {
                            for (int iTB2 = 0; iTB2 < tBonds.length; iTB2++) {
                                if (iTB2 != iTB0 && iTB2 != iTB1) {
				    Bond tb2 = tBonds[iTB2];
                                    if (qBond2.match(tb2) && crossAtomMatches(qCrossAtom2, tb2, tAtom)) {
					return true;
				    }
				}
			    }
			}
		    }
		}
	    }
        }
        return false;		
    }

    private boolean bondsMatch4(Bond[] qBonds, Bond[] tBonds,
                                Atom qAtom, Atom tAtom) {
        Bond qBond0 = qBonds[0];
        Bond qBond1 = qBonds[1];
        Bond qBond2 = qBonds[2];
        Bond qBond3 = qBonds[3];
        Atom qCrossAtom0 = qBond0.getOtherAtom(qAtom);
        Atom qCrossAtom1 = qBond1.getOtherAtom(qAtom);
        Atom qCrossAtom2 = qBond2.getOtherAtom(qAtom);
        Atom qCrossAtom3 = qBond3.getOtherAtom(qAtom);
        // Same nested search as bondsMatch3, extended to a fourth bond. In the worst case it tries
        // every ordered choice of four distinct target bonds.
        for (int iTB0 = 0; iTB0 < tBonds.length; iTB0++) {
            Bond tb0 = tBonds[iTB0];
            if (qBond0.match(tb0) && crossAtomMatches(qCrossAtom0, tb0, tAtom)) {
                for (int iTB1 = 0; iTB1 < tBonds.length; iTB1++) {
                    if (iTB1 != iTB0) {
                        Bond tb1 = tBonds[iTB1];
                        if (qBond1.match(tb1) && crossAtomMatches(qCrossAtom1, tb1, tAtom)) {
                            for (int iTB2 = 0; iTB2 < tBonds.length; iTB2++) {
                                if (iTB2 != iTB0 && iTB2 != iTB1) {
                                    Bond tb2 = tBonds[iTB2];
                                    if (qBond2.match(tb2) && crossAtomMatches(qCrossAtom2, tb2, tAtom)) {
                                        for (int iTB3 = 0; iTB3 < tBonds.length; iTB3++) {
                                            if (iTB3 != iTB0 && iTB3 != iTB1 && iTB3 != iTB2) {
                                                Bond tb3 = tBonds[iTB3];
                                                if (qBond3.match(tb3) && crossAtomMatches(qCrossAtom3, tb3, tAtom)) {
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }



    /**
     * Converts the settled grid, with one candidate per row, into a Substructure. matchAtoms[q] is
     * the target atom for query atom q, and matchBonds[b] is the target bond mapped to query bond
     * b.
     */
    private Substructure createSubstructure() {
		Atom[] matchAtoms = new Atom[qAtoms.length];
		Bond[] matchBonds = new Bond[queryMol.getNBonds()];
		Arrays.fill(matchBonds, null);
		for (int iQuery = 0; iQuery < qAtoms.length; iQuery++) {
			for (int iTarget = 0; iTarget < tAtoms.length; iTarget++) {
				if (atomMatches[iQuery][iTarget]) {
					matchAtoms[iQuery] = targetMol.atoms[iTarget];
					final Bond[] qAtomBonds = qAtoms[iQuery].getBonds();
					final Bond[] tAtomBonds = tAtoms[iTarget].getBonds();
					for (int iQBond = 0; iQBond < qAtomBonds.length; ++iQBond) {
						// Each query bond is filled once, from whichever of its two end atoms is
						// visited first.
						if (matchBonds[qAtomBonds[iQBond].getIndex()] != null) {
							continue;
						}
						final int iQuery2 = qAtomBonds[iQBond].getOtherAtom(qAtoms[iQuery]).getIndex();
						for (int iTBond = 0; iTBond < tAtomBonds.length; ++iTBond) {
							final int iTarget2 = tAtomBonds[iTBond].getOtherAtom(targetMol.atoms[iTarget]).getIndex();
							// The target bond chosen is the one whose far end is the candidate for
							// the query bond's far end.
							if (atomMatches[iQuery2][iTarget2]) {
								matchBonds[qAtomBonds[iQBond].getIndex()] = tAtomBonds[iTBond];
							}
						}
					}
					// The row's single true entry has been handled, so scanning the rest of the
					// row is unnecessary.
					break;
				}
			}
		}
		return new Substructure(matchAtoms, matchBonds);
	}

	/**
	 * Cached array view of matches. It is reset to null at the start of each search and built on
	 * first request by getSubstructures.
	 */
	private Substructure[] substructureMatches = null;

	/**
	 * Returns the matches found by the last search.
	 * 
	 * @return the substructures
	 */
	public Substructure[] getSubstructures() {
		if (substructureMatches == null)
			substructureMatches = matches
					.toArray(new Substructure[matches.size()]);
		return substructureMatches;
	}

	/**
	 * Prints the query match grid to system.err
	 * 
	 * @param msg
	 */
	private void debugPrint(String msg) {
		// Prints a header of target indexes, then one line per query atom with its candidate count
		// followed by its row of booleans.
		System.err.print(msg + ":\n\t");
		for (int iTarget = 0; iTarget < tAtoms.length; ++iTarget) {
			System.err.print(iTarget + "\t");
		}
		System.err.println("Query: " + this + "\t" + targetMol);
		for (int iQuery = 0; iQuery < qAtoms.length; ++iQuery) {
			System.err.print(iQuery + " " + matchingCount[iQuery] + "|\t");
			for (int iTarget = 0; iTarget < tAtoms.length; ++iTarget) {
				System.err.print(atomMatches[iQuery][iTarget] + "\t");
			}
			System.err.println();
		}
		System.err.println();
	}

}
