/*
 * Unchecked exception for molecule errors, carrying a message and optionally the underlying cause.
 */
package com.melbelor.chemistry.molecule;

public class MoleculeError extends RuntimeException { 
    private static final long serialVersionUID = 1L;

	public MoleculeError(String msg) {
        super(msg);
    }

    public MoleculeError(String msg, Throwable e) {
        super(msg,e);
    }

}
