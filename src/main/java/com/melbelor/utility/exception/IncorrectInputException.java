/*
 * A checked exception for incorrect user input; each constructor passes its message or messages,
 * and any cause, to the package's Exception class, which stores them and builds the text.
 */
package com.melbelor.utility.exception;

import com.melbelor.utility.Message;

/**
 * Wrapper of a list of {@link Message}s indicating incorrect user input.
 */
public class IncorrectInputException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectInputException(Message message) {
		super(message);
	}

	public IncorrectInputException(Message[] messages) {
		super(messages);
	}

	public IncorrectInputException(Message message, Throwable cause) {
		super(message, cause);
	}

	public IncorrectInputException(Message[] messages, Throwable cause) {
		super(messages, cause);
	}

}
