/*
 * Logs each breadth-first search event to standard error, indented by the current level, then
 * forwards the same call to the wrapped handler and returns its result. The searcher captured in
 * startSearch is reused to print the atom-bond path to each atom, so startSearch must run before
 * atom or ringClosure.
 */
package com.melbelor.chemistry.molecule.util;

import com.melbelor.chemistry.molecule.Atom;
import com.melbelor.chemistry.molecule.Bond;
import com.melbelor.chemistry.molecule.Molecule;

public class BFSearchDebugHandler extends DefaultBFSearchHandler {
	BreadthFirstSearcher bfSearcher = null;
	BFSearchHandler nextHandler;

	/**
	 * Indentation depth of two spaces per unit, set only by nextLevel.
	 */
	int level = 0;

	public BFSearchDebugHandler(BFSearchHandler nextHandler) {
		this.nextHandler = nextHandler;
	}

	public boolean startSearch(BreadthFirstSearcher bfSearchr, Molecule molecule) {
		bfSearcher = bfSearchr;
		System.err.println("\nStartSearch "+molecule.toString());

		return nextHandler.startSearch(bfSearchr, molecule);
	}

	public void endSearch() {
		System.err.println("endSearch");
		nextHandler.endSearch();
	}

	public void atom(Atom atom) {
		myPrintln("Atom: "+atom.getSymbol()+" "+atom.getIndex());
		myPrintln("  "+getPathString(atom));
		nextHandler.atom(atom);
	}

	public void bond(Bond bond) {
		myPrintln("Bond: "+bond.getSymbol()+" "+bond.getIndex());

		nextHandler.bond(bond);
	}
	public boolean ringClosure(Bond bond) {
		myPrintln("RingClosure: "+bond.getSymbol()+" "+bond.getIndex());
		// Both endpoints' paths are printed, showing the two branches the closing bond joins.
		myPrintln("  "+getPathString(bond.getAtom(0)));
		myPrintln("  "+getPathString(bond.getAtom(1)));

		return nextHandler.ringClosure(bond);
	}

	public boolean nextLevel(int lvl) {
		level = lvl;
		System.err.println("New Level: "+lvl);
		return nextHandler.nextLevel(lvl);
	}

	private String getPathString(Atom a) {
		StringBuffer sb = new StringBuffer();
		Atom []atoms = bfSearcher.getAtomSequence(a);
		Bond []bonds = bfSearcher.getBondSequence(a);

		// Assumes atoms holds one more entry than bonds: atoms C,C,O with bond symbols -,= build
		// "C-C=O".
		sb.append(atoms[0].getSymbol());
		for(int i=0;i<bonds.length;i++) {
			sb.append(bonds[i].getSymbol()).append(atoms[i+1].getSymbol());
		}

		return sb.toString();
	}

	private void myPrintln(String s) {
		for(int i=0;i<level;i++) System.err.print("  ");
		System.err.println(s);
	}
}
