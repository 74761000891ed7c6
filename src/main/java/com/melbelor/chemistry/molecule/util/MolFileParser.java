package com.melbelor.chemistry.molecule.util;

public class MolFileParser {
	/**
	 * @return true if the text has the header lines, a counts line and the "M  END" line of a molfile
	 */
	public static boolean isMolfile(String text) {
		if(text == null) return false;
		String []lines = text.split("\r?\n");
		if(lines.length < 5 || lines[3].length() < 6) return false;
		int nAtoms, nBonds;
		try {
			nAtoms = Integer.parseInt(lines[3].substring(0, 3).trim());
			nBonds = Integer.parseInt(lines[3].substring(3, 6).trim());
		} catch(NumberFormatException e) {
			return false;
		}
		int end = lines[3].contains("V3000") ? 4 : 4 + nAtoms + nBonds;
		for(int i=end;i<lines.length;i++) {
			if(lines[i].startsWith("M  END")) return true;
		}
		return false;
	}
}
