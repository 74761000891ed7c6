package com.melbelor.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The Class MessageList. It contains a list of Messages aggregated by errors
 */
public class MessageList  implements Iterable<Message> {
	private final ArrayList<Message> messages;
	/**
	 * Once an ERROR message is added this stays true. Only clear() resets it.
	 */
	private boolean hasErrors=false;
	/**
	 * Instantiates a new empty message list.
	 */
	public MessageList() {
		messages=new ArrayList<Message>();		
	}
	/**
	 * Instantiates a new message list copied from the other one
	 * @param msg the message list to copy
	 */
	public MessageList(MessageList msg) {
		// A shallow copy: the two lists are independent but share the same Message objects.
		messages = (ArrayList<Message>)msg.messages.clone();		
		hasErrors=msg.hasErrors;
	}
	
	/**
	 * Adds the message.
	 *
	 * @param msg the msg
	 */
	public void addMessage(Message msg) {
		messages.add(msg);
		hasErrors|=msg.getLevel()==Message.Level.ERROR;
	}
	
	/**
	 * Adds all messages in mList at the end.
	 *
	 * @param mList the messages
	 */
	public void addMessages(MessageList mList) {
		for(Message m:mList)
			addMessage(m);
		hasErrors|=mList.hasErrors;
		
	}
	/**
	 * Checks for errors.
	 *
	 * @return true, if an errors is in the list
	 */
	public boolean hasErrors() {
		return hasErrors;
	}

	/**
	 * Count messages with a specific level.
	 *
	 * @param level the level
	 * @return the number of messages with the specific level
	 */
	public int countMessages(Message.Level level) {
		int count=0;
		for(Message msg:messages)
			if(msg.getLevel()==level)
				count++;
		return count;
	}

	/**
	 * Count all messages.
	 *
	 * @return the number if messages in the list
	 */
	public int countMessages() {
		return messages.size();
	}
	/**
	 * Gets the messages.
	 *
	 * @return the messages in the list
	 */
	public List<Message> getMessages() {
		// A read-only view that also shows messages added later.
		return Collections.unmodifiableList(messages);
	}
	/**
	 * Gets the messages.
	 *
	 * @param level the level
	 * @return the messages with a specific level
	 */
	public List<Message> getMessages(Message.Level level) {
		// Counting first sizes the result exactly. The caller gets its own modifiable copy.
		int count=countMessages(level);
		List<Message> msgs=new ArrayList<Message>(count);
		for(Message msg:messages)
			if(msg.getLevel()==level)
				msgs.add(msg);
		return msgs;
	}
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder(messages.size()*80);
		for(Message msg:messages) {
			sb.append(String.format("%s:\t%s\n",msg.getLevel().toString(),msg.getText()));
		}
		return sb.toString();
	}
	
	@Override
	public Iterator<Message> iterator() {
		// Removing through this iterator leaves hasErrors unchanged. Adding messages while
		// iterating throws ConcurrentModificationException.
		return messages.iterator();
	}
	
	public void clear() {
		messages.clear();
		hasErrors=false;
	}

}
