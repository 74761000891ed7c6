package com.melbelor.utility.exception;

import com.melbelor.utility.Message;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Custom exception extending the Java standard {@link java.lang.Exception} by
 * including a list of {@link Message}s.
 */
public class Exception extends java.lang.Exception {

	private static final long serialVersionUID = 1L;

	Message[] messages;
	
	/**
	 * Returns the text for a stack trace
	 *
	 * @param e  the exception thrown
	 *
	 * @return  the stack trace text
	 */
	public static String getStackTraceText(java.lang.Exception e) {
		StringWriter sw = new StringWriter();
		// The trace is printed into an in-memory writer instead of standard error, so it comes
		// back as a string.
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	
	/**
	 * Returns a {@link Message} holding the stack trace
	 *
	 * @param e  the exception thrown
	 *
	 * @return  the stack trace message
	 */
	public static Message getStackTraceMessage(java.lang.Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return new Message(sw.toString(), Message.Level.ERROR, null);
	}
	
	/**
	 * Instantiates a new exception.
	 * 
	 * @param message The message
	 */
	public Exception(Message message) {
		super(message.getText());
		messages = new Message[] { message };
	}

	/**
	 * Instantiates a new exception.
	 * 
	 * @param messages The message list
	 */
	public Exception(Message[] messages) {
		// An empty array gives a null detail message; getMessage below reports "Unknown Error" in
		// that case.
		super(messages.length > 0 ? messages[0].getText() : null);
		this.messages = messages;
	}

	/**
	 * Instantiates a new exception.
	 * 
	 * @param message The message
	 * @param cause The throwable
	 */
	public Exception(Message message, Throwable cause) {
		super(message.getText(), cause);
		messages = new Message[] { message };
	}

	/**
	 * Instantiates a new exception.
	 * 
	 * @param messages The message list
	 * @param cause The throwable
	 */
	public Exception(Message[] messages, Throwable cause) {
		super(messages.length > 0 ? messages[0].getText() : null, cause);
		this.messages = messages;
	}

	/**
	 * Gets the messages.
	 * 
	 * @return the messages
	 */
	public Message[] getMessages() {
		return messages;
	}

	/**
	 * Returns concatenated text for a list of {@link Message}s.
	 * 
	 * @return the message text
	 */
	@Override
	public String getMessage() {
		// Joins every message text, each followed by a newline, while the superclass detail holds
		// only the first text. Texts "a" and "b" give "a\nb\n".
		if (messages.length == 0) {
			return "Unknown Error";
		}
		// The capacity guesses 80 characters per message; the builder grows if that is exceeded.
		StringBuilder sb = new StringBuilder(messages.length * 80);
		for (Message msg : messages) {
			sb.append(msg.getText()).append('\n');
		}
		return sb.toString();
	}

}
