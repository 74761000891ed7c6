package com.melbelor.chemistry.molecule.smiles;

/**
 * Exception thrown by the parser for incorrect SMILES words
 */
public class SmilesParseException extends Exception {
    /**
     * Fixed serial version, since Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new exception with the given message
     * @param msg
     */
    public SmilesParseException(String msg ) {
        super( msg );
    }
    
    /**
     * Create a new exception with the given message and cause
     * @param msg The message to display
     * @param e The causing exception
     */
    public SmilesParseException ( String msg, Throwable e ) {
        // Keeps the underlying exception as the cause.
        super( msg,e );
    }
}
