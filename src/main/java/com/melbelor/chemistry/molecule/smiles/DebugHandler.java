/*
 * Prints every parse event that SmilesParser reports to standard error, one line per event, so the
 * callback sequence for a SMILES string can be watched. Its main method reads lines from standard
 * input and parses each one with a single parser wired to a new instance of this handler. Because
 * atomSymbol receives no index, the handler numbers atoms itself, and it resets that count in
 * startParseing. The other callbacks print the index the parser passes them, so the two numberings
 * can be compared in the output.
 */
package com.melbelor.chemistry.molecule.smiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Debugging class
 */
public class DebugHandler implements SmilesHandler {
    /**
     * Running atom number printed with each symbol. It equals the parser's atom index because the
     * parser calls atomSymbol exactly once per atom, in order, and keeps counting across '.' and
     * '>'.
     */
    private int atomIndex;

    @Override
    public void startParseing(String smiles) {
        System.err.println("Parsing started");
        // The reset matches the parser, whose atom index starts again at 0 for each string.
        atomIndex = 0;
    }

    @Override
    public void endParseing() {
        System.err.println("End of Smiles");
    }

    @Override
    public void atomSymbol(String aSym) {
        System.err.println("At: " + aSym + " " + (atomIndex++));
    }

    @Override
    public void isotopicNumber(short isoNum, int atomIdx) {
        System.err.println("isotope: " + isoNum + " at: " + atomIdx);
    }

    @Override
    public void atomCharge(byte charge, int atomIdx) {
        System.err.println("charge: " + charge + " at: " + atomIdx);
    }

    @Override
    public void atomHCount(byte hCount, int atomIdx) {
        System.err.println("hCount: " + hCount + " at: " + atomIdx);
    }

    @Override
    public void atomChirality(boolean parity, int atomIdx) {
        System.err.println("parity: " + parity + " at: " + atomIdx);
    }

    @Override
    public void atomMapping(int mapNum, int atomIdx) {
        System.err.println("mapNum: " + mapNum + " at: " + atomIdx);
    }

    @Override
    public void bondSymbol(char bSym, boolean isRingClosure,
                           int fromAtomIndex, int toAtomIndex,
                           int occurenceOrderOnFromAtom,
                           int occurenceOrderOnToAtom) {
        String bond;
        // The two control codes 0 and 1 have no printable form, so they are named here.
        // DEFAULT_BOND means no bond symbol was written between the atoms.
        if (bSym == SmilesParser.NO_BOND) {
            bond = "NO_BOND (should not happen)";
        } else if (bSym == SmilesParser.DEFAULT_BOND) {
            bond = "Default";
        } else {
            // Any other bSym is a real bond character such as '=', '/', or the ring-only 'U' and
            // '^', and is printed as is.
            bond = new Character(bSym).toString();
        }

        System.err.println("bond: " + bond + " from: " + fromAtomIndex +
                " to: " + toAtomIndex + " bIdxFrom: " +
                occurenceOrderOnFromAtom + " bIdxTo: " +
                occurenceOrderOnToAtom);
    }

    @Override
    public void disconect() {
        System.err.println("disconect");
    }

    @Override
    public void reactionSymbol() {
        System.err.println("reaction part");
    }

    @Override
    public void closeBranch(int newActiveAtomIndex) {
        System.err.println("Branch starting at atom: " + newActiveAtomIndex +
                " closed");
    }

    /**
     * Simply reads the SMILES strings from the console and logs the parse
     * events to the standard error
     * @param args
     * @throws IOException If there is a problem accessing the console to read
     * the input string
     */
    public static void main(String[] args) throws IOException,
                                                  SmilesParseException {
        // One parser serves every line, since parse resets its own state at the start of each
        // call. A SmilesParseException on any line ends main.
        SmilesParser parser = new SmilesParser(new DebugHandler());

        String line;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input, so one string per line is parsed.
        while ((line = in.readLine()) != null) {
            parser.parse(line);
        }
        in.close();
    }

}
