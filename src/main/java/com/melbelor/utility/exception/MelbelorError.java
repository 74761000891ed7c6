package com.melbelor.utility.exception;

import com.melbelor.utility.Message;

/**
 * Custom error extending the Java standard {@link Error} by
 * including a list of {@link Message}s.
 */
public class MelbelorError extends Error {

	private static final long serialVersionUID = 1L;

	/**
	 * Never null: every constructor replaces a null array with an empty one, so getMessage and
	 * callers can rely on length.
	 */
	private final Message[] messages;
	
	/**
	 * Instantiates a new error.
	 * 
	 * @param message The message
	 */
	public MelbelorError(Message message) {
		super(getMessageText(message));
		if (message == null) {
			messages = new Message[0];
		} else {
			messages = new Message[] { message };
		}
	}

	/**
	 * Instantiates a new error.
	 * 
	 * @param messages The message list
	 */
	public MelbelorError(Message[] messages) {
		// A null array reaches getMessageText as null and gives an empty detail string; the field
		// then falls back to an empty array.
		super(getMessageText(messages));
		if (messages == null) {
			this.messages = new Message[0];
		} else {
			this.messages = messages;
		}
	}

	/**
	 * Instantiates a new error.
	 * 
	 * @param message The message
	 * @param cause The throwable
	 */
	public MelbelorError(Message message, Throwable cause) {
		super(getMessageText(message), cause);
		if (message == null) {
			messages = new Message[0];
		} else {
			messages = new Message[] { message };
		}
	}

	/**
	 * Instantiates a new error.
	 * 
	 * @param messages The message list
	 * @param cause The throwable
	 */
	public MelbelorError(Message[] messages, Throwable cause) {
		super(getMessageText(messages), cause);
		if (messages == null) {
			this.messages = new Message[0];
		} else {
			this.messages = messages;
		}
	}

	/**
	 * Gets the messages.
	 * 
	 * @return the messages
	 */
	public Message[] getMessages() {
		return messages;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Error#getMessage()
	 */
	@Override
	public String getMessage() {
		// Unlike Exception, every line here carries the level prefix.
		if (messages.length == 0) {
			return "Unknown Error";
		} else {
			return getMessageText(messages);
		}
	}

	/**
	 * Returns concatenated text for a list of {@link Message}s.
	 * 
	 * @param messages the message list
	 * 
	 * @return the message text
	 */
	private static String getMessageText(Message... messages) {
		if (messages == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(messages.length * 60);
		for (Message msg : messages) {
			// Each message becomes one line made of the level's string form, a colon and a space,
			// then the text.
			sb.append(String.format("%s: %s\n", msg.getLevel().toString(), msg.getText()));
		}
		return sb.toString();
	}

}
