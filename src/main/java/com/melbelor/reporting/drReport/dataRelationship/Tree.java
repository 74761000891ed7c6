/*
 * Holds a validated tree of nodes together with an ordered list of hit levels and an optional set
 * of access privileges. Instances come only from createTree, which runs checkInput and throws
 * IncorrectInputException carrying every collected message before the constructor runs. The
 * constructor stores each hit level at its own level index. For every node it then builds one Path
 * to each hit level through the recursive getPathNodes, keeps the node returned by replaceHitPath,
 * and finally hands each kept node this tree. The getters answer lookups by node id, hit-level
 * position, group id or primary-key table and column.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.Message.Level;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class Tree implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Element the tree was built from, returned as is by getXMLRoot.
	 */
	private final Element treeXMLText;
	private final long lastModificationTime;

	private final String id;
	private final String name;
	private final String url;
	/**
	 * Holds the nodes returned by replaceHitPath, not the nodes passed to createTree; nodeMap
	 * indexes the same objects by id.
	 */
	private final TreeNode [] nodes;
	private final Map<String, TreeNode> nodeMap;
	/**
	 * Position in this array equals the level's getHitLevelIndex, which getPathNodes and the
	 * index-based getters rely on.
	 */
	private final HitLevel [] hitLevels;
	private final int defaultHitLevel;
	/**
	 * null means public access; otherwise any one listed privilege grants access.
	 */
	private final Set<String> requiredPrivileges;
	
	private Tree (Element root, String treeId, String treeName, String treeLinkUrl, String[] privileges, TreeNode[] treeNodes, HitLevel[] treeHitLevels, long mTime) throws IncorrectInputException {
		treeXMLText = root;
		lastModificationTime = mTime;
		
		id = treeId;
		name = treeName;
		// An empty link is stored as null so getURL has a single "no link" value.
		if (treeLinkUrl == null || treeLinkUrl.length() == 0) {
			this.url = null;
		}
		else {
			this.url = treeLinkUrl;
		}
		if (privileges == null || privileges.length == 0) {
			this.requiredPrivileges = null;
		}
		else {
			this.requiredPrivileges = new HashSet<String>();
			for (String p: privileges) {
				this.requiredPrivileges.add(p);
			}
		}

		// building levels.
		Map<String, Integer> levelMap = new HashMap<String, Integer>();
		hitLevels = new HitLevel[treeHitLevels.length];
		// Stays 0 if no level is flagged default; if several are flagged, the last one seen wins.
		int defaultIdx = 0;
		for (int i = 0; i < treeHitLevels.length; i++) {
			int hIdx = treeHitLevels[i].getHitLevelIndex();
			// Levels are placed by their own index rather than input order, so the indices must be
			// exactly 0..length-1, each used once.
			hitLevels[hIdx] = treeHitLevels[i];
			levelMap.put(hitLevels[hIdx].getHitNodeId(), hitLevels[hIdx].getHitLevelIndex());
			if (hitLevels[hIdx].isDefault()) {
				defaultIdx = hIdx;
			}
		}
		this.defaultHitLevel = defaultIdx;

		// building nodes.

		Map<String, TreeNode> tmpNodeMap = new HashMap<String, TreeNode>();
		// Paths are computed from the original input nodes, so lookups during path building use
		// this map rather than nodeMap, which is still being filled.
		for (int i = 0; i < treeNodes.length; i++) {
			tmpNodeMap.put(treeNodes[i].getNodeId(), treeNodes[i]);
		}

		nodes = new TreeNode[treeNodes.length];
		nodeMap = new HashMap<String, TreeNode>();

		for (int i = 0; i < treeNodes.length; i++) {
			// hitPaths[j] is the path to level j, because hitLevels is ordered by level index.
			Path[] hitPaths = new Path[hitLevels.length];
			for (int j = 0; j < hitLevels.length; j++) {
				int toLevelIndex = hitLevels[j].getHitLevelIndex();
				TreeNode[] pathNodes = getPathNodes(treeNodes[i], toLevelIndex, hitLevels, tmpNodeMap);
				hitPaths[j] = Path.createPath(pathNodes);
			}
			nodes[i] = treeNodes[i].replaceHitPath(hitPaths);

			nodeMap.put(nodes[i].getNodeId(), nodes[i]);
		}

		// Runs after the loop above so that every stored replacement node, not an input node, is
		// linked to this tree.
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].setParentNode(this);
		}
	}

	public Element getXMLRoot() {
		return treeXMLText;
	}

	public String getTreeId() {
		return id;
	}

	public String getTreeName() {
		return name;
	}

	public String getURL() {
		return url;
	}

	/**
	 * True only when createTree received at least one privilege.
	 */
	public boolean requirePrivilege() {
		if (requiredPrivileges == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * One shared privilege suffices, e.g. required {a, b} and user [c, b] gives true; a null user
	 * list fails unless the tree is public.
	 */
	public boolean hasRequiredPrivilege(String[] userPrivileges) {
		if (requiredPrivileges == null) { // public access.
			return true;
		}
		
		if (userPrivileges == null) {
			return false;
		}

		for (String up: userPrivileges) {
			if (requiredPrivileges.contains(up)) {
				return true;
			}
		}
		return false;
	}

	public long getModificationTime() {
		return lastModificationTime;
	}

	public int getHitLevelCount() {
		return hitLevels.length;
	}

	public int getHitLevelIndex(int index) {
		// Because the constructor stores each level at its own index, this returns index itself
		// whenever index is in range.
		return hitLevels[index].getHitLevelIndex();
	}

	public String getHitLevelIndexText(int index) {
		return String.valueOf(getHitLevelIndex(index));
	}

	public String getDefaultHitLevelIndexText() {
		// Prints 0 when no level was flagged default.
		return String.valueOf(defaultHitLevel);
	}

	public String getHitNodeId(int index) {
		return hitLevels[index].getHitNodeId();
	}

	public String getHitLevelName(int index) {
		return hitLevels[index].getHitLevelName();
	}

	/** return null if hitNodeId is unknown. */
	public Integer getHitLevelIndex(String hitNodeId) {
		// Linear scan over the levels; hitNodeId must not be null since equals is called on it.
		for (int i = 0; i < hitLevels.length; i++) {
			if (hitNodeId.equals(hitLevels[i].getHitNodeId())) {
				return hitLevels[i].getHitLevelIndex();
			}
		}

		return null;
	}
	
	public Integer getHitLevelIndex(String tableName, String columnName) {
		for (int i = 0; i < hitLevels.length; i++) {
			String nodeId = hitLevels[i].getHitNodeId();
			// Every hit node id resolves here, because checkHitNodes rejected hit levels whose
			// node is missing.
			TreeNode node = getNode(nodeId);
			String pkColName = node.getPrimaryKeyColumnName();
			String pkTblName = node.getPrimaryKeyTableName();
			// Only hit nodes are searched; a matching primary key on a non-hit node still yields
			// null.
			if (pkTblName.equals(tableName) && pkColName.equals(columnName)) {
				return hitLevels[i].getHitLevelIndex();
			}
		}
		
		return null;
	}

	public String getHitPrimaryKey(int index) {
		TreeNode node = getNode(getHitNodeId(index));
		return node.getPrimaryKey();
	}

	public TreeNode getHitNode(int index) {
		return getNode(getHitNodeId(index));
	}

	public TreeNode getNode(String nodeId) {
		return nodeMap.get(nodeId);
	}

	public TreeNode [] getNodes() {
		return nodes;
	}
	
	/**
	 * Returns null both for an unknown node id and for a field the node lacks under the given
	 * usage.
	 */
	public FieldInterface getField(String nodeId, String fieldId, XMLConstants.Usage usage) {
		TreeNode node = getNode(nodeId);
		if (node == null) {
			return null;
		}
		
		FieldInterface field = node.getField(fieldId, usage);
		if (field == null) {
			return null;
		}
		
		return field;
	}

	public TreeNode [] getGroupNodes(String groupId) {
		List<TreeNode> grpNodes = new ArrayList<TreeNode>();
		for (int i = 0; i < nodes.length; i++) {
			String myGrpId = nodes[i].getGroupId();
			// Nodes without a group never match; the result keeps the order of nodes and is empty
			// when nothing matches.
			if (myGrpId != null && myGrpId.equals(groupId)) {
				grpNodes.add(nodes[i]);
			}
		}

		return grpNodes.toArray(new TreeNode[grpNodes.size()]);
	}

	// validates the input before building the tree.
	public static Tree createTree(Element root, String treeId, String treeName, String url, String[] privileges, TreeNode[] nodes, HitLevel[] treeHitLevels, long creationTime) throws IncorrectInputException {
		// Validation happens before construction because the constructor indexes hit levels and
		// walks parent links without further checks.
		checkInput(treeId, treeName, nodes, treeHitLevels);

		return new Tree(root, treeId, treeName, url, privileges, nodes, treeHitLevels, creationTime);
	}

	/**
	 * Collects every problem before throwing, so one exception reports all missing names, node
	 * errors and hit-level errors together.
	 */
	private static void checkInput(String treeId, String treeName, TreeNode[] nodes, HitLevel[] treeHitLevels) throws IncorrectInputException {
		List<Message> mList = new ArrayList<Message>();

		if (treeId == null || treeId.length() == 0) {
			String s = "Missing tree id.";
			mList.add(new Message(s, Level.ERROR, "tree"));
		}

		if (treeName == null || treeName.length() == 0) {
			String s = "Missing tree name.";
			mList.add(new Message(s, Level.ERROR, "tree"));
		}

		Message[] msgs = checkNodes(nodes);
		if (msgs != null) {
			for (int i = 0; i < msgs.length; i++) {
				mList.add(msgs[i]);
			}
		}

		if (treeHitLevels == null || treeHitLevels.length == 0) {
			String s = "Missing hitlist information.";
			mList.add(new Message(s, Level.ERROR, "tree"));
		}
		else {
			// Hit-level checks run only when levels exist; checkHitNodes asserts a non-null array.
			msgs = checkHitNodes(nodes, treeHitLevels);
			if (msgs != null) {
				for (int i = 0; i < msgs.length; i++) {
					mList.add(msgs[i]);
				}
			}
		}

		if (mList.size() > 0) {
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
		}
	};

	private static Message[] checkHitNodes(TreeNode[] treeNodes, HitLevel[] levels) {
		assert(treeNodes != null) : "treeNodes is null.";
		assert(levels != null) : "level input is null.";

		List<Message> mList = new ArrayList<Message>();
		
		TreeNode [] hitNodes = new TreeNode[levels.length];
		
		// The first pass maps each level's hit node into the slot of its level index, so the
		// second pass can compare adjacent levels.
		for (int i = 0; i < levels.length; i++) {
			boolean foundHitNode = false;
			for (int j = 0; j < treeNodes.length; j++) {
				if (treeNodes[j].getNodeId().equals(levels[i].getHitNodeId())) {
					hitNodes[levels[i].getHitLevelIndex()] = treeNodes[j];
					foundHitNode = true;
					break;
				}
			}
			if (!foundHitNode) {
				String s = levels[i].getHitLevelName() + ": Unknown hit node.";
				mList.add(new Message(s, Level.ERROR, "nodes"));
			}
		}

		// Adjacency cannot be checked while any hit node is unresolved, so unknown-node errors are
		// returned alone.
		if (mList.size() > 0) {
			return mList.toArray(new Message[mList.size()]);
		}
		
		// Each hit node must list its neighbours on both sides by reference graph node id, e.g.
		// with levels 0, 1 and 2 node 1 is checked against nodes 0 and 2, and a broken link is
		// reported from both ends.
		for (int i = 0; i < hitNodes.length; i++) {
			if (i > 0) {
				if (hitNodes[i].getNeighbor(hitNodes[i-1].getReferenceGraphNodeId()) == null) {
					String s = levels[i].getHitNodeId() + ": " + levels[i-1].getHitNodeId() + " node is not a neighbor.";
					mList.add(new Message(s, Level.ERROR, "nodes"));
				}
			}
			
			if (i < (hitNodes.length - 1)) {
				if (hitNodes[i].getNeighbor(hitNodes[i+1].getReferenceGraphNodeId()) == null) {
					String s = levels[i].getHitNodeId() + ": " + levels[i+1].getHitNodeId() + " node is not a neighbor.";
					mList.add(new Message(s, Level.ERROR, "nodes"));
				}
			}
		}
		
		if (mList.size() == 0) {
			return null;
		}
		else {
			return mList.toArray(new Message[mList.size()]);
		}
	}

	private static Message[] checkNodes(TreeNode[] nodes) {
		List<Message> mList = new ArrayList<Message>();

		if (nodes == null || nodes.length == 0) {
			String s = "No tree node.";
			mList.add(new Message(s, Level.ERROR, "tree"));
			return mList.toArray(new Message[mList.size()]);
		}
		else {
			List<TreeNode> noParentNodes = new ArrayList<TreeNode>();

			// The outer loop stops one short because the pairwise duplicate check needs j > i; the
			// last node's parent check is done after the loop.
			for (int i = 0; i < nodes.length - 1; i++) {
				for (int j = i + 1; j < nodes.length; j++) {
					if (nodes[i].getNodeId().equals(nodes[j].getNodeId())) {
						// Positions are reported 1-based, e.g. the 2nd and 5th nodes sharing an id
						// produce "Node #2 and #5".
						String s = "Node #" + (i+1)+ " and #" + (j+1) + " have the same id (" + nodes[i].getNodeId() + ").";
						mList.add(new Message(s, Level.ERROR, "nodes"));
					}
				}
				if (nodes[i].getParentNodeId() == null) {
					noParentNodes.add(nodes[i]);
				}
				else {
					Message m = nodes[i].checkParent(nodes);
					if (m != null) {
						mList.add(m);
					}
				}
			}

			// process last one.
			if (nodes[nodes.length - 1].getParentNodeId() == null) {
				noParentNodes.add(nodes[nodes.length - 1]);
			}
			else {
				Message m = nodes[nodes.length - 1].checkParent(nodes);
				if (m != null) {
					mList.add(m);
				}
			}

			// A single root is allowed; two or more parentless nodes produce one message listing
			// all their ids.
			if (noParentNodes.size() > 1) {
				String s = "There are multiple nodes without a parent (root nodes): " + noParentNodes.get(0).getNodeId();
				for (int i = 1; i < noParentNodes.size(); i++) {
					s += " " + noParentNodes.get(i).getNodeId();
				}
				s += ".";
				mList.add(new Message(s, Level.ERROR, "nodes"));
			}

			if (mList.size() == 0) {
				return null;
			}
			else {
				return mList.toArray(new Message[mList.size()]);
			}
		}
	}
	/**
	 * 
	 * @param fromNode node in which path starts.
	 * @param toLevelIndex the level to which this path ends.
	 * @param hitLevels the list of hit levels.
	 * @param nodeMap hash map from node id to treeNode
	 * @return the path between the two nodes.
	 */
	private static TreeNode[] getPathNodes(TreeNode fromNode, int toLevelIndex, HitLevel[] hitLevels, Map<String, TreeNode> nodeMap) {
		assert (nodeMap != null && nodeMap.size() > 0) : "nodeMap is not initialized.";
		assert(hitLevels != null && hitLevels.length > 0) : "level array is not initalized.";

		List<TreeNode> pathNodes = new ArrayList<TreeNode>();

		pathNodes.add(fromNode); // make sure at least a one-node path can be handled.
		// When fromNode is the target level's hit node, the path is just [fromNode].
		if (fromNode.hasNodeId(hitLevels[toLevelIndex].getHitNodeId())) {
			return pathNodes.toArray(new TreeNode[pathNodes.size()]);
		}

		// Loop position i doubles as the level index, which holds because the constructor passes
		// the index-ordered array.
		for (int i = 0; i < hitLevels.length; i++) {
			if (fromNode.hasNodeId(hitLevels[i].getHitNodeId())) {
				if (hitLevels[i].getHitLevelIndex() > toLevelIndex) { // walk down the levels to the target
					// Walking down the levels appends hit nodes i-1 down to the target, e.g. from
					// level 3 to level 1 gives [n3, n2, n1].
					for (int j = i - 1; j >= toLevelIndex; j--) {
						pathNodes.add(nodeMap.get(hitLevels[j].getHitNodeId()));
					}
					return pathNodes.toArray(new TreeNode[pathNodes.size()]);
				}
				else if (hitLevels[i].getHitLevelIndex() < toLevelIndex) { // walk up the levels to the target
					for (int j = i + 1; j <= toLevelIndex; j++) {
						pathNodes.add(nodeMap.get(hitLevels[j].getHitNodeId()));
					}
					return pathNodes.toArray(new TreeNode[pathNodes.size()]);
				}
			}
		}

		// not done; keep going.
		TreeNode parentNode = nodeMap.get(fromNode.getParentNodeId());
		TreeNode[] subPath = getPathNodes(parentNode, toLevelIndex, hitLevels, nodeMap);
		for (int k = 0; k < subPath.length; k++) {
			pathNodes.add(subPath[k]);
		}

		return  pathNodes.toArray(new TreeNode[pathNodes.size()]);
	}

}
