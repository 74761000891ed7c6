/*
 * Reads a SMILES or reaction string left to right in one pass and reports atoms, bracket-atom
 * properties, bonds, branch closes, '.' and '>' to a SmilesHandler as it meets them, without
 * building a molecule. parse keeps the atom counter, the active atom that the next bond starts
 * from, and that atom's bond count in locals, plus a stack of saved active atoms for branches.
 * Bracket atoms go to handleAtom and ring digits go to handleRingClosure. lastBond and the ring
 * tables are fields shared by these methods, so two parse calls running at once on one instance
 * would share them. An atom's atomSymbol always comes before the bond linking it to the previous
 * atom.
 */
package com.melbelor.chemistry.molecule.smiles;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses SMILES strings.
 * The methods of the supplied SmilesHandler will be called (sequentially)
 * as the parsing progresses.
 */
public class SmilesParser {
    /**
     * Bond symbol constants
     */
    public static char NO_BOND = 0;
    /**
     * NO_BOND and DEFAULT_BOND are control codes lower than every bond character. So lastBond >
     * DEFAULT_BOND means an explicit symbol was read and still waits for its atom. NO_BOND marks
     * the start of a component, and DEFAULT_BOND means an atom was just read with no symbol
     * pending.
     */
    public static char DEFAULT_BOND = 1;
    public static char SINGLE_BOND = '-';
    public static char DOUBLE_BOND = '=';
    public static char TRIPLE_BOND = '#';
    public static char AROMATIC_BOND = ':';
    public static char UPWARD_BOND = '/';
    public static char DOWNWARD_BOND = '\\';
    /**
     * These two never come from the input: handleRingClosure produces them when both ends of a
     * ring closure carry the same '/' or '\\'.
     */
    public static char UP2DIRECT_BOND = 'U';
    public static char DOWN2DIRECT_BOND = '^';

    /**
     * Sent to atomHCount for bracket atoms without H, so a handler can tell "[C]" apart from an
     * explicit "[CH0]", which reports 0.
     */
    public static byte BRACKET_ATOM_WITHOUT_H = -127;

    /**
     * The handler to call back
     */
    private SmilesHandler handler;

    /*
     * Ring closure numbers 0-9 are single digits, larger ones are
     * denoted as %nn (e.g. %10)
     */
    private int[] ringClosureToAtomIndex = new int[100];
    /**
     * Indexed by ring label: for each open label, these hold the bond's occurrence order on the
     * opening atom and the symbol written before the opening digit. They are read only while
     * ringClosureToAtomIndex holds a value other than -1 for that label, so parse resets only that
     * array.
     */
    private int[] ringclosureOccurenceOnAtom = new int[100];
    private char[] ringClosureBondSym = new char[100];

    /**
     * The last type of bond encountered
     */
    private char lastBond;

    public SmilesParser(SmilesHandler handler) {
        this.handler = handler;
    }

    /**
     * Resets lastBond and the ring table first, so the parser can be reused even after a parse
     * that threw. endParseing is called only when the whole string is accepted.
     */
    public void parse(String smiles) throws SmilesParseException {
        int pos = 0;
        final int MAX_RING_ID = 100;
        int atomIndex = -1;
        // activeAtomIndex is the atom the next bond starts from. nAtomBond counts the bonds
        // already on it, which is also the 0-based occurrence order the next bond gets there.
        int activeAtomIndex = -1;
        int nAtomBond = 0;
        int i;
        char currentChar;

        List<ActiveAtom> activeAtomStack = new ArrayList<ActiveAtom>();

        int closNum;
        lastBond = NO_BOND;

        handler.startParseing(smiles);

        for (i = 0; i < MAX_RING_ID; i++){
            ringClosureToAtomIndex[i] = -1;
        }

        int nAABond;

        while (pos < smiles.length()) {
            currentChar = smiles.charAt(pos);
            if ( currentChar == '(') {
                // '(' must follow an atom directly: "C=(" is rejected, because the bond into a
                // branch is written after the parenthesis.
                if (lastBond > DEFAULT_BOND) { // bond symbol before branch
                    throw new SmilesParseException("Error: bond symbol " +
                                                   "without atom at " +
                                                   "character " + pos);
                }

                // The saved count includes the bond the branch's first atom will make to the root.
                // For "C(C)C", atom 0 is saved with count 1, the branch atom takes order 0 on atom
                // 0, and after ')' the last C takes order 1.
                nAABond = nAtomBond;
                if (lastBond != NO_BOND) {
                    nAABond++;
                }
                activeAtomStack.add(new ActiveAtom(activeAtomIndex, nAABond));
                pos++;
            } else if (currentChar == ')') {
                if (activeAtomStack.size() <= 0) {
                    throw new SmilesParseException("Error: unexpected ')'");
                }

                // Restoring the root's index and count makes the next atom bond to the branch
                // root, not to the last atom inside the branch.
                ActiveAtom aa = activeAtomStack.get(activeAtomStack.size()-1);
                activeAtomIndex = aa.atomIndex;
                nAtomBond = aa.nAtomBonds;
                activeAtomStack.remove(activeAtomStack.size()-1);
                handler.closeBranch(activeAtomIndex);
                pos++;
            } else if (Character.isDigit(currentChar)) {
                closNum = Character.digit(smiles.charAt(pos), 10);
                // The ring bond takes the active atom's current order, and the increment reserves
                // that slot, so the next chain bond gets the following order.
                handleRingClosure(closNum, activeAtomIndex,
                                  (nAtomBond++), pos);
                pos++;
            } else if (currentChar == '%') { // double-digit ring
                    // '%' needs two characters after it, read together as a label from 0 to 99:
                    // "%12" is label 12.
                    if (smiles.length() - pos < 3) {
                        throw new SmilesParseException(
                                "Error: unterminated ring closure at " +
                                "character " + pos);
                    }

                    closNum = Integer.parseInt(smiles.substring(pos+1, pos+3));
                    handleRingClosure(closNum, activeAtomIndex,
                                      (nAtomBond++), pos);
                    pos += 3;
            } else if (currentChar == SINGLE_BOND ||
                       currentChar == DOUBLE_BOND ||
                       currentChar == TRIPLE_BOND ||
                       currentChar == AROMATIC_BOND ||
                       currentChar == UPWARD_BOND ||
                       currentChar == DOWNWARD_BOND){
                // The symbol waits in lastBond until the next atom or ring digit uses it, so a
                // symbol with nothing after it is rejected.
                pos++;
                if (pos == smiles.length()) {
                    throw new SmilesParseException("Error: bond symbol at end");
                }
                lastBond = currentChar;
            } else if (currentChar == '>') {
                // '>' splits reaction parts. Branches must be closed and no bond may be pending,
                // and NO_BOND makes the next atom start without a bond. Open ring labels are not
                // checked here, only at the end.
                if (activeAtomStack.size() > 0) {
                    throw new SmilesParseException("Error: missing ')'");
                }
                if (lastBond > DEFAULT_BOND) { // bond symbol at end
                    throw new SmilesParseException("Error: bond symbol " +
                                                   "without atom at " +
                                                   "character " + pos);
                }
                handler.reactionSymbol();
                lastBond = NO_BOND;
                pos++;
            } else if (currentChar == '.') {
                if (activeAtomStack.size() > 0) {
                    throw new SmilesParseException("Error: missing ')'");
                }
                // '.' is accepted only right after an atom, bracket atom or ring digit, where
                // lastBond is DEFAULT_BOND. At the start, after '>' or '.', or after a bond symbol
                // it throws. The resets below start a component unbonded to the previous atom.
                if (lastBond != DEFAULT_BOND) {
                    throw new SmilesParseException("Error: bond symbol " +
                                                   "without atom at " +
                                                   "character " + pos);
                }
                handler.disconect();
                lastBond = NO_BOND;
                nAtomBond = 0;
                pos++;
            } else if (currentChar == '[') {
                // The index is advanced before handleAtom so its property callbacks carry this
                // atom's index. handleAtom also reads lastBond before it is updated below, to
                // learn whether this atom starts a component.
                atomIndex++; // atomIndex needs to stay accurate
                pos = handleAtom(smiles, pos, atomIndex);

                // The bond takes order nAtomBond on the previous atom and 0 on the new one. The
                // new atom's count then becomes 1 because that bond now sits on it; a component's
                // first atom starts at 0.
                if (lastBond != NO_BOND) { // not first atom
                    handler.bondSymbol(lastBond, false, activeAtomIndex,
                                       atomIndex, nAtomBond, 0);
                    nAtomBond = 1;
                } else {
                    nAtomBond = 0;
                }
                activeAtomIndex = atomIndex;
                lastBond = DEFAULT_BOND;

            } else {
                // Any letter outside brackets is an atom symbol, lowercase aromatic ones included.
                // Only "Cl" and "Br" are read as two letters, so "Na" here gives two atoms, "N"
                // and "a".
                if (!Character.isLetter(currentChar)) {
                    throw new SmilesParseException("Error: unexpected character '" +
                                                   currentChar +
                                                   "' at position " +
                                                   pos);
                }

                atomIndex++;
                if (smiles.length() - pos > 1 &&
                        ((smiles.charAt(pos) == 'C' &&
                          smiles.charAt(pos+1) == 'l') ||
                         (smiles.charAt(pos) == 'B' &&
                          smiles.charAt(pos+1) == 'r'))) {
                    handler.atomSymbol(smiles.substring(pos, pos+2));
                    pos += 2;
                } else {
                    handler.atomSymbol(smiles.substring(pos, pos+1));
                    pos += 1;
                }

                if (lastBond != NO_BOND) { // not first atom
                    handler.bondSymbol(lastBond, false, activeAtomIndex,
                                       atomIndex, nAtomBond, 0);
                    nAtomBond = 1;
                } else {
                    nAtomBond = 0;
                }
                activeAtomIndex = atomIndex;
                lastBond = DEFAULT_BOND;
            }
        }

        // A branch still open at the end, as in "C(C", is an error.
        if (activeAtomStack.size() > 0) {
            throw new SmilesParseException("Error: missing ')'");
        }

        // A label opened but never closed, as in "C1CC", is an error.
        for (i = 0; i < MAX_RING_ID; i++) {
            if (ringClosureToAtomIndex[i] != -1) {
                throw new SmilesParseException("Error: unclosed ring closure "
                                               + i);
            }
        }

        handler.endParseing();
    }

    /**
     * Parse an atom in square box
     */
    private int handleAtom(String smiles, int pos, int atomIndex)
        throws SmilesParseException {

        // Fields are read in a fixed order: isotope, symbol, '@' marks, H count, '+' charge, '-'
        // charge, ':' map, then ']'. Anything out of place fails the final ']' check. Returns the
        // index just past ']'.
        byte parity = 0;
        byte hCount = 0;
        byte charge = 0;
        int posIso, pos2;

        // None of the scans below consume ']', so each one stops at or before it. This check
        // therefore keeps every charAt call inside the string.
        if (smiles.indexOf(']', pos) == -1) {
            throw new SmilesParseException("Error: missing ']':" +
                    smiles.substring(pos));
        }

        pos++;

        // Isotopic number
        posIso = pos;
        while (Character.isDigit( smiles.charAt(pos) )) {
            pos++;
        }

        // Looking for the atom symbol
        pos2 = pos;
        while (Character.isLetter(smiles.charAt(pos))) {
            // Letters form the symbol until an 'H' that is not the first letter: "[CH4]" gives "C"
            // with H count 4, while "[H]" and "[Hg]" keep their leading H.
            if (smiles.charAt(pos) == 'H' && pos2 != pos) {
                break;
            } else {
                pos++;
            }
        }

        // No match then try atom '*'
        if ( pos2 == pos ) {
            // With no letters, only the wildcard '*' is allowed, and it is reported as the symbol
            // "*".
            if ( smiles.charAt( pos ) != '*' ) {
                throw new SmilesParseException( "Strange atom:" +
                                                smiles.substring( pos ) );
            }
            pos++;
        }

        // Atom symbol
        handler.atomSymbol(smiles.substring(pos2, pos));

        // Getting isotopic number if any
        if (pos2 != posIso) {
            // Digits before the symbol are the isotope: "[13C]" reports 13.
            handler.isotopicNumber(
                    Short.parseShort(smiles.substring(posIso, pos2)), atomIndex);
        }

        // Parity indicator
        while (smiles.charAt(pos) == '@') {
            parity++;
            pos++;
        }

        // hCount
        if (smiles.charAt(pos) == 'H') {
            pos++;
            hCount = 1;

            // Only one digit is read: "[CH4]" gives 4. A second digit would be left over and fail
            // the ']' check.
            if (Character.isDigit(smiles.charAt(pos))) {
                hCount = (byte) Character.digit(smiles.charAt(pos++), 10);
            }

            handler.atomHCount(hCount, atomIndex);
        } else {
            handler.atomHCount(BRACKET_ATOM_WITHOUT_H, atomIndex);
        }

        // Parity correction for the impl. hydrogen
        boolean isFirstAtom = (lastBond == NO_BOND);
        // Parity starts as the number of '@' marks. One implicit H on an atom that does not start
        // its component adds one. So "[C@]" gives 1, odd, false; "[C@@]" gives 2, true; "C[C@H]"
        // gives 1+1=2, true; while a leading "[C@H]" stays 1, false.
        if (parity > 0 && hCount == 1 && !isFirstAtom) {
            parity++;
        }

        // Getting parity
        if (parity != 0) {
            handler.atomChirality(parity % 2 == 0, atomIndex);
        }

        // charge
        if (smiles.charAt(pos) == '+') {
            pos++;
            // "+2" gives 2 and "++" gives 2. Only one digit is read.
            if (Character.isDigit(smiles.charAt(pos))) {
                charge = (byte) Character.digit(smiles.charAt(pos++), 10);
            } else {
                charge++;
                while (smiles.charAt(pos) == '+') {
                    charge++;
                    pos++;
                }
            }

            handler.atomCharge(charge, atomIndex);

        }

        if (smiles.charAt(pos) == '-') {
            pos++;
            if (Character.isDigit(smiles.charAt(pos))) {
                // "-3" gives -3, and in "--" each sign takes one from charge.
                charge = (byte) (-Character.digit(smiles.charAt(pos++), 10));
            } else {
                charge--;
                while (smiles.charAt(pos) == '-') {
                    charge--;
                    pos++;
                }
            }

            handler.atomCharge(charge, atomIndex);
        }

        // Get map number
        if (smiles.charAt(pos) == ':') {
            // ':' must be followed by at least one digit. The digits are parsed as a short and
            // reported as the map number.
            pos++;
            pos2 = pos;
            while( Character.isDigit(smiles.charAt(pos2)) ) {
                pos2++;
            }

            if (pos2 == pos) {
                throw new SmilesParseException("Error: no atom map given");
            }

            handler.atomMapping(Short.parseShort(smiles.substring(pos, pos2)),
                                atomIndex);

            pos = pos2;
        }

        // we've read everything to ']'
        if (smiles.charAt(pos) != ']') {
            throw new SmilesParseException("Error: expecting ']' at " +
                                           "character " + pos);
        }

        pos++;

        return pos;
    }


    /**
     * The first sighting of a label records the active atom, the pending symbol and the occurrence
     * order. The second reports the ring bond and frees the label for reuse. Example "C1CCCCC1":
     * label 1 opens on atom 0 with order 0, and atom 5 closes it with its count of 1, giving a
     * bond from 5 to 0 with orders 1 and 0.
     */
    private void handleRingClosure(int closNum, int activeAtomIndex,
                                   int nAtomBond, int pos)
        throws SmilesParseException {

        if (ringClosureToAtomIndex[ closNum ] != -1) {
            char first_rbond = ringClosureBondSym[closNum];

            // The bond is reported from the closing atom. So when only the opening end had '/' or
            // '\\', the closing end reports the opposite mark.
            if (lastBond == DEFAULT_BOND &&
                (first_rbond == UPWARD_BOND ||
                 first_rbond == DOWNWARD_BOND)) {
                if (first_rbond == UPWARD_BOND) {
                    lastBond = DOWNWARD_BOND;
                } else {
                    lastBond = UPWARD_BOND;
                }
            } else if (lastBond == DEFAULT_BOND) {
                // Otherwise the bare closing end takes the opening symbol, which may itself be
                // DEFAULT_BOND. In "C=1CCCC1" the ring bond is '='.
                lastBond = first_rbond;
            } else if ((lastBond == UPWARD_BOND &&
                        first_rbond == DOWNWARD_BOND) ||
                       (lastBond == DOWNWARD_BOND &&
                        first_rbond == UPWARD_BOND)) {
                /* nothing */
            } else if (lastBond == UPWARD_BOND &&
                       first_rbond == UPWARD_BOND) {
                // The same direction mark on both ends has no single character, so it is reported
                // as 'U' or '^'.
                lastBond = UP2DIRECT_BOND;
            } else if (lastBond == DOWNWARD_BOND &&
                       first_rbond == DOWNWARD_BOND) {
                lastBond = DOWN2DIRECT_BOND;
            } else if (lastBond != first_rbond &&
                       first_rbond != DEFAULT_BOND) {
                // Any other pair must match unless the opening end was bare, in which case the
                // closing symbol is used. "C=1CCC-1" throws.
                throw new SmilesParseException(
                        "Error: ring closure bond symbols do not match " +
                        "at character " + pos);
            }

            // Generation of the bond
            handler.bondSymbol(lastBond, true, activeAtomIndex,
                               ringClosureToAtomIndex[closNum], nAtomBond,
                               ringclosureOccurenceOnAtom[closNum]);
            ringClosureToAtomIndex[closNum] = -1;
        } else {
            ringClosureToAtomIndex[closNum] = activeAtomIndex;
            ringClosureBondSym[closNum] = lastBond;
            ringclosureOccurenceOnAtom[closNum] = nAtomBond;
        }

        // Either way, a symbol before a ring digit belongs only to the ring bond, so the next
        // atom's bond starts as DEFAULT_BOND.
        lastBond = DEFAULT_BOND;
    }
}
