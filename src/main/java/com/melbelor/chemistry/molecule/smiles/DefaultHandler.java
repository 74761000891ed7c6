/*
 * Implements every SmilesHandler callback as an empty method, so a subclass can override only the
 * events it needs. Passed directly to SmilesParser, it just checks a string, because syntax errors
 * come from the parser as SmilesParseException whatever the handler does.
 */
package com.melbelor.chemistry.molecule.smiles;

/**
 * Empty handler to override select methods for specific smiles parsing
 */
public class DefaultHandler implements SmilesHandler {
    @Override
    public void startParseing(String smiles) {
    }

    @Override
    public void endParseing() {
    }

    @Override
    public void atomSymbol(String aSym) {
    }

    @Override
    public void atomCharge(byte charge, int atomIndex) {
    }

    @Override
    public void atomHCount(byte hCount, int atomIndex) {
    }

    @Override
    public void atomChirality(boolean parity, int atomIndex) {
    }

    @Override
    public void isotopicNumber(short isoNum, int atomIndex) {
    }

    @Override
    public void atomMapping(int mapNum, int atomIndex) {
    }

    /**
     * The two occurrence arguments are 0-based bond orders on the from and to atoms.
     */
    @Override
    public void bondSymbol(char bSym, boolean isRingClosure, int fromAtomIndex,
                           int toAtomIndex, int occurence1, int occurence2) {
    }

    @Override
    public void disconect() {    
    }

    @Override
    public void reactionSymbol() {
    }

    @Override
    public void closeBranch(int newActiveAtomIndex) {
    }

}
