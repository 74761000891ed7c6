/*
 * A concrete, non-template-style node whose static factory validates its input before
 * construction. replaceParameters hands back the same instance.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.Map;
import java.util.regex.Pattern;

public class GraphNode extends Node {
	
	private static final long serialVersionUID = 1L;

	private GraphNode(String groupId, String nodeId, String nodeName,
			final String nodePrimaryKey, final boolean isDeprecated,
			Neighbor[] neighbors, Table[] tables, FieldInterface[] fields,
			String[] requiredPrivileges) {
		super(false, groupId, nodeId, nodeName, nodePrimaryKey, isDeprecated, neighbors,
				tables, fields, requiredPrivileges);
	}

	@Override
	public GraphNode replaceParameters(final Pattern[] paramPattern,
			final Map<String, String> nameValueMap) {
		// returned unchanged
		return this;
	}

	/**
	 * Runs Node.checkInput on the basic input, then checks that the neighbors exist. Any message
	 * from the neighbor check becomes an IncorrectInputException.
	 */
	public static GraphNode createGraphNode(String groupId, String nodeId, String nodeName,
			final String nodePrimaryKey, final boolean isDeprecated, Neighbor[] neighbors, Table[] tables, FieldInterface[] fields, String[] requiredPrivileges) throws IncorrectInputException{

		Node.checkInput(nodeId, nodeName, nodePrimaryKey, neighbors, tables, fields);
		Message[] msgs = Node.checkNeighborExistence(neighbors);
		if(msgs != null)
			throw new IncorrectInputException(msgs);
		
		// An empty privilege array is stored as null, so "no privileges required" has only the one
		// form, null.
		if(requiredPrivileges==null || requiredPrivileges.length==0) requiredPrivileges = null;
		return new GraphNode(groupId, nodeId, nodeName, nodePrimaryKey, isDeprecated, neighbors, tables, fields, requiredPrivileges);		
	}
}
