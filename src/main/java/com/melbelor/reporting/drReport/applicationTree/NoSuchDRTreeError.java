/*
 * Error raised when a tree id has no loaded tree. Each constructor passes its message or messages,
 * and the cause when given, to MelbelorError.
 */
package com.melbelor.reporting.drReport.applicationTree;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.MelbelorError;

public class NoSuchDRTreeError extends MelbelorError {

	private static final long serialVersionUID = 1L;

	public NoSuchDRTreeError(Message message) {
		super(message);
	}

	public NoSuchDRTreeError(Message[] messages) {
		super(messages);
	}

	public NoSuchDRTreeError(Message message, Throwable cause) {
		super(message, cause);
	}

	public NoSuchDRTreeError(Message[] messages, Throwable cause) {
		super(messages, cause);
	}

}
