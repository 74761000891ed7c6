/*
 * A serializable, immutable hit level that ties an integer index and a name to a hit node id and
 * marks whether the level is the default. createHitLevel checks the string input and then parses
 * the index. validateHitNodeId is called later with the tree's nodes to confirm that the hit node
 * exists.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HitLevel implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private final int index;
	private final String name;
	private final String nodeId;
	/** true if this is the default hit node */
	private final boolean isDefault;
	
	private HitLevel(final int hitLevelIndex,
			final String hitNodeId,
			final String hitLevelName, boolean isSelected){
		index = hitLevelIndex;
		nodeId = hitNodeId;
		name = hitLevelName;
		isDefault = isSelected; 
	}
	public int getHitLevelIndex(){
		return index;
	}
	public String getHitNodeId(){
		return nodeId;
	}
	public String getHitLevelName(){
		return name;
	}
	public boolean isDefault(){
		return isDefault;
	}

	/**
	 * Returns null when some tree node has this level's node id. Otherwise it returns an error
	 * message for the caller to collect, rather than throwing.
	 */
	Message validateHitNodeId(TreeNode[] nodes){
		for(int i=0; i<nodes.length; ++i){
			if(nodes[i].getNodeId().equals(nodeId)) return null;
		}
		String s = nodeId + ": Hit node id does not reference to any tree node.";
		return new Message(s, Message.Level.ERROR, "hitLevel");
	}

	/**
	 * The index arrives as a string. checkInput rejects missing or non-integer text before the
	 * parse below runs.
	 */
	public static HitLevel createHitLevel(
			final String hitLevelIndex, final String hitNodeId,
			final String hitLevelName, boolean isDefault) throws IncorrectInputException {
		HitLevel.checkInput(hitLevelIndex, hitNodeId, hitLevelName);
		
		int index = Integer.valueOf(hitLevelIndex);
		return new HitLevel(index, hitNodeId, hitLevelName, isDefault);
	}
	/**
	 * Gathers all problems, each tagged "tree", and throws them together in one exception.
	 */
	private static void checkInput(final String hitLevelIndex,
			final String hitNodeId,
			final String hitLevelName) throws IncorrectInputException {
		List<Message> mList = new ArrayList<Message>(3);
		String s = null;
		if(hitLevelIndex == null || hitLevelIndex.length()==0){
			s = "Missing hitLevel index input.";
			mList.add(new Message(s, Message.Level.ERROR, "tree"));
		}
		else{
			if(!DataFormat.isInteger(hitLevelIndex)){
				s = hitLevelIndex + ": HitLevel index input is not a integer.";
				mList.add(new Message(s, Message.Level.ERROR, "tree"));
			}		
		}

		if(hitNodeId==null || hitNodeId.length() == 0){
			s = "Missing hit node reference.";
			mList.add(new Message(s, Message.Level.ERROR, "tree"));
		}

		if(hitLevelName==null || hitLevelName.length() == 0){
			s = "Missing hitlist name.";
			mList.add(new Message(s, Message.Level.ERROR, "tree"));
		}

		if(mList.size()>0){
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
		}
	}
}
