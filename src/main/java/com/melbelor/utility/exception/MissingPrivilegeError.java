package com.melbelor.utility.exception;

import com.melbelor.utility.Message;

/**
 * Custom error to indicate that a particular operation is not permitted with the current set of
 * user privileges. It extends {@link MelbelorError} and not {@link Exception}.
 * 
 */
public class MissingPrivilegeError extends MelbelorError {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked because it derives from Error, so callers need not declare it. A null array is
	 * turned into an empty one by MelbelorError.
	 */
	public MissingPrivilegeError(Message message) {
		super(message);
	}

	public MissingPrivilegeError(Message[] messages) {
		super(messages);
	}

	public MissingPrivilegeError(Message message, Throwable cause) {
		super(message, cause);
	}

	public MissingPrivilegeError(Message[] messages, Throwable cause) {
		super(messages, cause);
	}

}
