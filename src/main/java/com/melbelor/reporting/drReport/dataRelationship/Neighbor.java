package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection from a node to a (neighboring) node. 
 *
 */
public class Neighbor implements DRObjectInterface, Serializable {
	/** version id */
	private static final long serialVersionUID = 1L;
	/** neighboring node (foreign) */
	private String nodeId;
	/** the cardinality of the relationship */
	private String cardinality;
	/** additional relationship information */
	private String relationship;
	/** table aliases needed to make this connection (excluding the primary keys of the foreign node) */
	private String[] tableAlias;
	/** subsequent bypassed nodes */
	private String[] bypassedNodes;
	
	/**
	 * Callers go through createNeighbor so that checkInput runs first. An empty relationship is
	 * stored as null.
	 */
	private Neighbor(String nodeId, String cardinality, String relationship, String[] tableAlias, String[] bypassedNodes) throws NullPointerException {
		this.nodeId = nodeId;
		this.cardinality = cardinality;
		this.relationship = relationship;
		this.tableAlias = tableAlias;
		this.bypassedNodes = bypassedNodes;
		if (relationship != null && relationship.length() == 0) {
			this.relationship = null;
		}
	}
	
	/**
	 * @return the id of the target node.
	 */
	public String getNeigborNodeId() {
		return this.nodeId;
	}
	
	/**
	 * @return the cardinality information
	 */
	public String getCardinatility() {
		return this.cardinality;
	}
	
	/**
	 * @return (optional) additional connection information
	 */
	public String getRelationship() {
		return this.relationship;
	}

	/**
	 * @return see {@link #tableAlias}
	 */
	public String[] getTableAlias() {
		return this.tableAlias;
	}

	@Override
	public Neighbor replaceParameters(Pattern[] paramPatterns, Map<String, String> nameValueMap) throws IncorrectInputException {
		String newNodeId = this.nodeId;
		String newRelationship = this.relationship;
		// The array is cloned so that substitution never changes this instance's bypassed nodes.
		// tableAlias and cardinality are never substituted and are shared with the copy.
		String[] newBypassedNodes = bypassedNodes != null ? bypassedNodes.clone() : null;
		boolean hasParam = false;
		for (int i = 0; i < paramPatterns.length; i++) {
			// The value is quoted so that "$" and "\" in it are inserted literally.
			String val = Matcher.quoteReplacement(nameValueMap.get(paramPatterns[i].pattern()));
			// nodeId is non-empty, as checkInput guarantees.
			Matcher matcher = paramPatterns[i].matcher(newNodeId);
			if (matcher.find()) {
				newNodeId = matcher.replaceAll(val);
				hasParam = true;
			}
			if (newBypassedNodes != null) {
				for (int iBN = 0; iBN < newBypassedNodes.length; iBN++) {
					matcher = paramPatterns[i].matcher(newBypassedNodes[iBN]);
					if (matcher.find()) {
						newBypassedNodes[iBN] = matcher.replaceAll(val);
						hasParam = true;
					}
				}
			}
			if (newRelationship != null) {
				matcher = paramPatterns[i].matcher(newRelationship);
				if (matcher.find()) {
					newRelationship = matcher.replaceAll(val);
					hasParam = true;
				}
			}
		}
		// When no pattern matched, the same instance is returned. Otherwise the copy is validated
		// again through createNeighbor.
		if (!hasParam) {
			return this;
		}
		// return the replaced version
		return createNeighbor(newNodeId, this.cardinality, newRelationship, this.tableAlias, newBypassedNodes);
	}

	/**
	 * Return a human readable format of the neighbor.
	 * @return see above
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("node=%s addedTables= ", this.nodeId));
		// tableAlias is non-empty, as checkInput guarantees. Relationship and bypassed nodes are
		// not shown.
		for (String ta : this.tableAlias) {
			sb.append(ta).append(" ");
		}
		return sb.toString().trim();
	}
	
	/**
	 * Factory to create a neighbor object. This method should be used rather than the constructor by external classes.
	 * @param nodeId the id of the foreign node
	 * @param cardinality cardinality of the connection
	 * @param relationship (optional) additional connection information
	 * @param tableAlias table aliases needed to make this connection (excluding the primary keys of the foreign node)
	 * @param bypassedNodes list of nodes which should also be connected
	 * @return the connected neighbor object
	 * @throws IncorrectInputException in case any of the input parameters is incorrectly specified.
	 */
	public static Neighbor createNeighbor(String nodeId, String cardinality, String relationship, String[] tableAlias, String[] bypassedNodes) throws IncorrectInputException {
		checkInput(nodeId,cardinality,tableAlias);
		return new Neighbor(nodeId, cardinality, relationship, tableAlias, bypassedNodes);
	}
	
	/**
	 * Check the input before the constructor is being called.
	 * @param nodeId the id of the foreign node
	 * @param cardinality cardinality of the connection
	 * @param tableAlias table aliases needed to make this connection (excluding the primary keys of the foreign node)
	 * @throws IncorrectInputException in case any of the input parameters is incorrectly specified.
	 */
	public static void checkInput(String nodeId, String cardinality, String[] tableAlias) throws IncorrectInputException {
		// Every missing field is collected first, so one exception reports all of them. Each
		// message is tagged with the name of its XML attribute. The relationship and the bypassed
		// nodes are optional.
		List<Message> mList = new ArrayList<Message>();
		if (nodeId == null || nodeId.length() == 0) {
			String s = "Missing node id.";
			mList.add(new Message(s,Message.Level.ERROR,"node"));
		}
		if (cardinality == null || cardinality.length() == 0) {
			String s = "Missing cardinality information.";
			mList.add(new Message(s,Message.Level.ERROR,"cardinality"));
		}
		if (tableAlias == null || tableAlias.length == 0) {
			String s = "Missing addTable information.";
			mList.add(new Message(s,Message.Level.ERROR,"addTable"));
		}
		if (mList.size() > 0) {
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
		}
	}

}
