package com.melbelor.utility;

/**
 * List of {@link Message}s that does not accept Error Messages. It converts any Error Message to
 * Warning.
 * 
 */
public class WarnOnlyMessageList extends MessageList {

	/**
	 * Constructor forwarding
	 */
	public WarnOnlyMessageList() {
		super();
	}

	/**
	 * Constructor forwarding
	 * 
	 * @param msg
	 *            list
	 */
	public WarnOnlyMessageList(MessageList msg) {
		super(msg);
	}

	/**
	 * Convert ERROR message to WARNING and forward as usual
	 */
	@Override
	public void addMessage(Message msg) {
		// The ERROR is rebuilt as a WARNING with the same text and reference, so messages added
		// through this method never reach the base list at ERROR level.
		if (msg.getLevel() == Message.Level.ERROR)
			msg = new Message(msg.getText(), Message.Level.WARNING, msg.getReference());
		super.addMessage(msg);
	}

}
