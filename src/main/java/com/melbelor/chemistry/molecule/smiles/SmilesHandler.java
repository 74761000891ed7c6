package com.melbelor.chemistry.molecule.smiles;

/**
 * Handles a parsed SMILES word from the SmilesParser
 */
public interface SmilesHandler {
    /**
     * Called at the start of parsing
     * @param smiles The SMILES word to parse
     */
    void startParseing(String smiles);

    /**
     * Called when the parser reaches the end of the parsing
     */
    void endParseing();

    /**
     * When an atom symbol has been parsed
     * @param aSym The symbol of the atom
     */
    void atomSymbol(String aSym);

    /**
     * A (previously parsed) atom has a hydrogen count -- bracket atoms
     * without H are given SmilesParser.BRACKET_ATOM_WITHOUT_H
     * @param hCount
     * @param atomIndex The reference index of the atom
     */
    void atomHCount(byte hCount, int atomIndex);

    /**
     * A (previously parsed) atom has a charge
     * @param charge
     * @param atomIndex The reference index of the atom
     */
    void atomCharge(byte charge, int atomIndex);

    /**
     * A (previously parsed) atom has an isotopic number
     * @param isoNum
     * @param atomIndex The reference index of the atom
     */
    void isotopicNumber(short isoNum, int atomIndex);

    /**
     * A (previously parsed) atom has a chirality
     * @param parity
     * @param atomIndex The reference index of the atom
     */
    void atomChirality(boolean parity, int atomIndex);

    /**
     * A (previously parsed) atom has a map number (used for mapping two molecules)
     * @param mapNum
     * @param atomIndex The reference index of the atom
     */
    void atomMapping(int mapNum, int atomIndex);

    /**
     * A bond has been parsed
     * @param bSym Symbol
     * @param isRingClosure Whether the bond shuts a ring
     * @param fromAtomIndex Atom index from which the bond originates
     * @param toAtomIndex Atom index on which the bond finishes
     * @param occurenceOrderOnFromAtom The order of occurrence of this bond on 
     * the from atom
     * @param occurenceOrderOnToAtom The order of occurrence of this bond on 
     * the end atom
     */
    void bondSymbol(char bSym, boolean isRingClosure, int fromAtomIndex,
                    int toAtomIndex, int occurenceOrderOnFromAtom,
                    int occurenceOrderOnToAtom);

    /**
     * The current SMILES word is disconnected
     */
    void disconect();

    /**
     * Symbol for reaction
     */
    void reactionSymbol();

    /**
     * Closes the current SMILES word (branch opened with '(')
     * @param newActiveAtomIndex The index of the atom from which the new word
     * starts.
     */
    void closeBranch(int newActiveAtomIndex);
}
