package com.melbelor.chemistry.mdlQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A query molecule given as a V2000 molfile, split into its disconnected fragments
 * (parts). Each part is written back as a V2000 molfile: the header, its atoms and
 * bonds renumbered, and the atom properties (M  CHG, ISO, RAD, ... and M  ALS) of its
 * atoms.
 */
public class MDLQuery {

	/** the molfile lines */
	private final String[] lines;
	/** number of atoms and bonds */
	private final int nAtoms, nBonds;
	/** part index of each atom (0 based), set by assignParts() */
	private int[] partOfAtom;
	/** number of parts */
	private int nParts = -1;

	public MDLQuery(String molfile) {
		lines = molfile == null ? new String[0] : molfile.split("\r?\n|\r", -1);
		if (lines.length > 3 && lines[3].length() >= 6) {
			nAtoms = parseInt(lines[3], 0);
			nBonds = parseInt(lines[3], 3);
		} else {
			nAtoms = 0;
			nBonds = 0;
		}
	}

	private static int parseInt(String line, int start) {
		return Integer.parseInt(line.substring(start, Math.min(start + 3, line.length())).trim());
	}

	/**
	 * Finds the disconnected fragments of the molecule.
	 *
	 * @return the number of fragments (0 for a molfile without atoms).
	 */
	public int assignParts() {
		// union-find over the bonds
		int[] root = new int[nAtoms];
		for (int i = 0; i < nAtoms; i++)
			root[i] = i;
		for (int b = 0; b < nBonds; b++) {
			String line = lines[4 + nAtoms + b];
			int r1 = find(root, parseInt(line, 0) - 1), r2 = find(root, parseInt(line, 3) - 1);
			root[Math.max(r1, r2)] = Math.min(r1, r2);
		}
		// parts numbered in the order of their first atom
		partOfAtom = new int[nAtoms];
		int[] partOfRoot = new int[nAtoms];
		Arrays.fill(partOfRoot, -1);
		nParts = 0;
		for (int i = 0; i < nAtoms; i++) {
			int r = find(root, i);
			if (partOfRoot[r] < 0)
				partOfRoot[r] = nParts++;
			partOfAtom[i] = partOfRoot[r];
		}
		return nParts;
	}

	private static int find(int[] root, int i) {
		while (root[i] != i)
			i = root[i] = root[root[i]];
		return i;
	}

	/**
	 * Gets one fragment as a V2000 molfile.
	 *
	 * @param part
	 *            the fragment index, 0 to assignParts() - 1.
	 * @return the molfile of that fragment.
	 */
	public String getPart(int part) {
		if (nParts < 0)
			assignParts();
		if (part < 0 || part >= nParts)
			throw new IndexOutOfBoundsException("No part " + part + " of " + nParts);

		// new (1 based) number of the atoms in this part, 0 for the others
		int[] newNo = new int[nAtoms + 1];
		List<String> atoms = new ArrayList<>(), bonds = new ArrayList<>(), props = new ArrayList<>();
		for (int i = 0; i < nAtoms; i++)
			if (partOfAtom[i] == part) {
				atoms.add(lines[4 + i]);
				newNo[i + 1] = atoms.size();
			}
		for (int b = 0; b < nBonds; b++) {
			String line = lines[4 + nAtoms + b];
			int a1 = newNo[parseInt(line, 0)];
			if (a1 > 0)
				bonds.add(String.format("%3d%3d", a1, newNo[parseInt(line, 3)]) + line.substring(6));
		}
		for (int i = 4 + nAtoms + nBonds; i < lines.length && !lines[i].startsWith("M  END"); i++) {
			String prop = renumberProperty(lines[i], newNo);
			if (prop != null)
				props.add(prop);
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++)
			sb.append(i < lines.length ? lines[i] : "").append('\n');
		sb.append(String.format("%3d%3d", atoms.size(), bonds.size())).append(lines[3].substring(6)).append('\n');
		for (String s : atoms)
			sb.append(s).append('\n');
		for (String s : bonds)
			sb.append(s).append('\n');
		for (String s : props)
			sb.append(s).append('\n');
		return sb.append("M  END\n").toString();
	}

	/**
	 * Renumbers the atoms of a property line, keeping only the atoms of the part.
	 *
	 * @return the line for the part, null if it has none of its atoms or is not
	 *         an atom property.
	 */
	private static String renumberProperty(String line, int[] newNo) {
		String[] tok = line.trim().split("\\s+");
		if (!line.startsWith("M  ") || tok.length < 4)
			return null;
		String type = tok[1];
		// atom list: M  ALS aaannn e 11112222...
		if (type.equals("ALS")) {
			int a = newNo[Integer.parseInt(line.substring(7, 10).trim())];
			return a == 0 ? null : line.substring(0, 7) + String.format("%3d", a) + line.substring(10);
		}
		if (!type.matches("CHG|ISO|RAD|RBC|SUB|UNS"))
			return null;
		// atom/value pairs: M  CHGnn8 aaa vvv ...
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (int i = 3; i + 1 < tok.length; i += 2) {
			int a = newNo[Integer.parseInt(tok[i])];
			if (a > 0) {
				sb.append(String.format(" %3d %3s", a, tok[i + 1]));
				n++;
			}
		}
		return n == 0 ? null : String.format("M  %s%3d", type, n) + sb;
	}
}
