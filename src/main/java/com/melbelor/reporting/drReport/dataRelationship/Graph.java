/*
 * Builds an immutable graph of nodes indexed by node id. createGraph validates the nodes first:
 * ids must be unique and each neighbor must name a listed node. The constructor then initializes
 * the graph-data resources of the nodes' database fields and stores each node. Lookups return
 * nodes by id, all nodes, or the nodes of one group.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Graph {
	private final String id, name;
	/**
	 * Keyed by getNodeId(). checkNodes has already rejected duplicate ids, so no entry is
	 * overwritten.
	 */
	private final HashMap<String, GraphNode> nodeMap = new HashMap<String, GraphNode>();
	private final long modificationTime;

	/**
	 * Every element must be a GraphNode, because of the cast when it is stored.
	 */
	private Graph(String graphId, String graphName, 
			NodeInterface[] nodes, long modificationTime) {
		this.id = graphId;
		this.name = graphName;
		this.modificationTime = modificationTime;
		for(int i=0; i<nodes.length; ++i){
			Graph.initilizeNode(nodes[i]);
			nodeMap.put(nodes[i].getNodeId(), (GraphNode)nodes[i]);
		}
	}
	/**
	 * Filter fields are skipped. Every other field is cast to DBField, and its graph resource,
	 * when present, is initialized.
	 */
	private static void initilizeNode(NodeInterface n){
		FieldInterface[] flds = n.getFields();
		for(FieldInterface f : flds){
			if(f.isFilter())
				continue;
			DBField dbF = (DBField)f;
			GraphDataResource gR = dbF.getGraphResource();
			if(gR==null)
				continue;
			gR.initialize();
		}
	}

	public GraphNode getNode(String nodeId) throws ClassCastException{
		return nodeMap.get(nodeId);
	}
	public GraphNode[] getNodes(){
		return nodeMap.values().toArray(new GraphNode[nodeMap.size()]);
	}
	/**
	 * Scans every node. Nodes without a group never match, and the order of the result follows
	 * HashMap iteration rather than input order.
	 */
	public GraphNode[] getNodes(String groupId){
		List<GraphNode> nList = new ArrayList<GraphNode>();
		Iterator<GraphNode> nIt = nodeMap.values().iterator();
		while(nIt.hasNext()) {
			GraphNode node = nIt.next();
			if(node.getGroupId() != null && node.getGroupId().equals(groupId)){
				nList.add(node); 
			}
		}
		return nList.toArray(new GraphNode[nList.size()]);
	}

	/**
	 * Validation runs before the empty id and name are turned into null, so an empty name is
	 * accepted and stored as null.
	 */
	public static Graph createGraph(String graphId, String graphName, 
			final NodeInterface[] nodes,
			long modificationTime) throws IncorrectInputException{
		Graph.checkInput(nodes);
		if(graphId != null && graphId.length() == 0)
			graphId = null;
		if(graphName != null && graphName.length() == 0)
			graphName = null;
		return new Graph(graphId, graphName, nodes, modificationTime);
	}
	/**
	 * Only an absent or empty node array is reported here. checkNodes throws its own exception for
	 * duplicate ids and unknown neighbors.
	 */
	public static void checkInput(final NodeInterface[] nodes) throws IncorrectInputException{
		List<Message> mList = new ArrayList<Message>();
		String s;
		if(nodes == null || nodes.length == 0){
			s = "Graph is not defined.";
			mList.add(new Message(s, Message.Level.ERROR, "graph"));
		}
		else{
			Graph.checkNodes(nodes);
		}

		if(mList.size() > 0)
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
	}
	/**
	 * Uses two passes. Duplicate ids are reported and thrown before the neighbor pass, so that
	 * pass can rely on unique ids.
	 */
	private static void checkNodes(final NodeInterface[] nodes) throws IncorrectInputException{
		if(nodes == null || nodes.length == 0)
			return;

		List<Message> mList = new ArrayList<Message>();
		String s = null;
		int i = 0;
		NodeInterface ni;

		// Templates are keyed by getId() and nodes by getNodeId(), in separate maps, so a template
		// and a node may share an id without an error.
		Map<String, Integer> tMap = new HashMap<String, Integer>();
		Map<String, Integer> nMap = new HashMap<String, Integer>();
		for(i=0; i<nodes.length; ++i){
			if(nodes[i].isTemplate()){
				if(tMap.get(nodes[i].getId())==null)
					tMap.put(nodes[i].getId(), i);
				else{
					s = "Template/Node id " + nodes[i].getId() + " is not unique.";
					mList.add(new Message(s, Message.Level.ERROR, "templates"));
				}
			}
			else{
				if(nMap.get(nodes[i].getNodeId())==null)
					nMap.put(nodes[i].getNodeId(), i);
				else{
					s = "Template/Node id " + nodes[i].getNodeId() + " is not unique.";
					mList.add(new Message(s, Message.Level.ERROR, "nodes"));
				}
			}
		}
		if(mList.size() > 0)
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));

		// Only non-template nodes are checked. Each neighbor id must belong to a non-template
		// node, because a template id does not satisfy the check.
		for(i=0; i<nodes.length; ++i){
			ni = nodes[i];
			if(ni.isTemplate())
				continue;
			//check neighbors
			Neighbor[] neighbors = ni.getNeighbors();
			String nid;
			for(int iNeighbor=0; iNeighbor<neighbors.length; ++iNeighbor){
				nid = neighbors[iNeighbor].getNeigborNodeId();
				if(nMap.get(nid)==null){
					s = "Node " + nodes[i].getNodeId() + ": Neighbor (" + nid + ") not listed in the graph.";
					mList.add(new Message(s, Message.Level.ERROR, "node"));
				}
			}
		}
		if(mList.size()>0)
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
	}

	/**
	 * @return graph ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return graph name or null
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return timestamp of last modification
	 */
	public long getModificationTime() {
		return modificationTime;
	}

}
