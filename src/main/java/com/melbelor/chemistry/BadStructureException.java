package com.melbelor.chemistry;

/**
 * Thrown if the chemistry toolkit does not accept a chemical structure (like
 * molfile or smiles), this maybe due to corrupted files
 * 
 */
public class BadStructureException extends Exception {
	/**
	 * Fixed serial version; change it only when the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;

	public BadStructureException(String message) {
		super(message);
	}

}
