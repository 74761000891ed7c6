package com.melbelor.utility;

import java.io.Serializable;
import java.util.List;

/**
 * Container object for messages passed between tasks and web pages.
 * Use these objects to display messages instead of strings.
 * These Objects are generated when validating the input, and reported if anything was wrong with the input information.
 *
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The empty array.
	 */
	public static final Message[] EMPTY_ARRAY=new Message[0];
	/**
	 * The Enumeration of the different Levels .
	 */
	public enum Level {
		COMMENT, WARNING, ERROR
	}

	private String text;
	private Level level;
	/**
	 * the taks (or the statement) which initiated this message (null if not known or needed).
	 */
	private Object reference=null;

	/**
	 * Instantiates a new melbelor message.
	 *
	 * @param text the text (an empty text is used if null)
	 * @param level its level (COMMENT is used if null)
	 * @param reference the task (or statement) which initiated this message (null if not known or needed)
	 * @throws NullPointerException declared but not thrown
	 */
	public Message(String text, Level level, Object reference) throws NullPointerException {
		super();
		if(text==null)
			text="";
		this.text = text;
		if(level==null)
			this.level=Level.COMMENT;
		else
			this.level = level;
		this.reference=reference;
	}

	/**
	 * Instantiates a new melbelor message.
	 *
	 * @param exception the exception to initiate the message
	 * @param reference the task (or statement) which initiated this message (null if not known or needed)
	 */
	public Message(Throwable exception, Object reference)  {
		// The level is always ERROR. A null or empty exception message is replaced by "No
		// Message.". The exception itself must not be null.
		this((exception.getMessage()!=null&&exception.getMessage().length()!=0)?exception.getMessage():"No Message.",
				Level.ERROR, reference);
	}
	/**
	 * Gets the text.
	 *
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	/**
	 * Gets the level.
	 *
	 * @return the level
	 */
	public Level getLevel() {
		return level;
	}
	/**
	 * Get the reference.
	 *
	 * @return the task or statement which initiated this message
	 */
	public Object getReference() {
		return reference;
	}

	@Override
	public String toString() {
		// The result is "ERROR: text", or "ERROR on ref: text" when a reference is set.
		if(reference==null)
			return String.format("%s: %s",level,text);
		else
			return String.format("%s on %s: %s",level,reference,text);
	}

	/**
	 * Join a list of messages into a single string
	 *
	 * @param messages the list of messages
	 * @return the joined string
	 */
	public static String join(List<Message> messages) {
		// Writes one line per message, each ending in a newline. An empty list gives "".
		StringBuilder sb=new StringBuilder();
		for(Message msg:messages)
			sb.append(String.format("%s\n",msg));
		return sb.toString();
	}
}
