/*
 * Loads every configured data-relationship tree when the class initialises, serves the trees by
 * id, and swaps in a freshly built map on reload. fillTreeMap reads the graph list file, parses
 * each listed graph, then parses each of the graph's child elements as a tree on that graph, and
 * collects the trees by id. Each lookup reads the current map once, so a concurrent reload never
 * exposes a half-filled map. getDRTree also rejects unknown ids and callers who lack the tree's
 * privilege.
 */
package com.melbelor.reporting.drReport.applicationTree;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.XMLUtil;
import com.melbelor.reporting.drReport.dataRelationship.Graph;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.XMLParser;
import com.melbelor.utility.Message;
import com.melbelor.utility.MessageList;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.exception.MissingPrivilegeError;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;

/**
 * Thread-safe reference to the Set of Application's.
 * It is ensured that consumers will only use either the old set or the new set of
 * DRTrees, not mixed.
 *
 */
public class DRTreeKeeper {

	/**
	 * Holds the current id-to-tree map. Each map is fully built before it is set and is not
	 * changed afterwards, so a reader sees either the old set or the new set.
	 */
	private static final AtomicReference<Map<String, Tree>> DRTREE_MAP_REF = new AtomicReference<Map<String, Tree>>();

	static {
		// If loading fails with IncorrectInputException, the reference stays unset until a reload
		// succeeds.
		try {
			MessageList msgs = new MessageList();
			Map<String, Tree> drTreeMap = fillTreeMap(msgs);
			DRTREE_MAP_REF.set(drTreeMap);
		} catch (IncorrectInputException e) {
			System.err.println("Error loading DRReport tree's, please correct then reload");
			e.printStackTrace();
		}
	}

	/**
	 * Calling this triggers the static initializer, which loads the trees.
	 */
	public static final void init() {
		// To force the loading of this class.
	}

	/**
	 * Get registered application tree by name, without user privileges.
	 * @param treeId Must not be null
	 * @return The application tree.
	 */
	public static final Tree getDRTree(String treeId) {
		return getDRTree(treeId, null);
	}

	/**
	 * Get registered application tree by name.
	 * @param treeId Must not be null
	 * @param privileges The privileges the user has
	 * @return The application tree.
	 */
	public static final Tree getDRTree(String treeId, String[] privileges) {
		assert treeId != null : "treeId is null or an empty String.";
		// The map is read once per call, so a concurrent reload cannot mix old and new trees
		// within this lookup.
		Tree tree = DRTREE_MAP_REF.get().get(treeId);
		if (tree == null) {
			String s = treeId + ": No DRTree registered with this identifier.";
			throw new NoSuchDRTreeError(new Message(s, Message.Level.ERROR, null));
		}
		// Privilege checking, including a null privilege array, is left to the tree.
		if (!tree.hasRequiredPrivilege(privileges)) {
			String s = "Required privilege for accessing the " + tree.getTreeName() + " data set.";
			throw new MissingPrivilegeError(new Message(s, Message.Level.ERROR, null));
		}
		return tree;
	}

	public static final void reload(MessageList msgs) throws IncorrectInputException {
		// A failed load throws before the set, so the previous map stays in use.
		Map<String, Tree> drTreeMap = fillTreeMap(msgs);
		DRTREE_MAP_REF.set(drTreeMap);
	}

	private static Map<String, Tree> fillTreeMap(MessageList msgs) throws IncorrectInputException {
		System.err.println("Starting reload of drGraphs!");
		int countLoaded = 0;
		Map<String, Tree> drTreeMap = new HashMap<String, Tree>();
		File graphListFile = IOUtil.getConfigFile("DRGraphList.xml", Settings.AEREA_ConfigDir, false);
		Element graphsEle = XMLUtil.getRootElement(graphListFile, false);
		// Only the steps up to here can raise IncorrectInputException; failures inside the loop
		// are caught per graph.
		Iterator<?> graphIt = graphsEle.getChildren("graph").iterator();
		while (graphIt.hasNext()) {
			String file = null;
			try {
				Element graphEle = (Element)graphIt.next();
				file = graphEle.getAttributeValue("file");
				Graph graph = XMLParser.parseGraphElement(file);
				// Every child element of a graph is read as a tree through its file attribute,
				// whatever the element's name.
				List<?> treeList = graphEle.getChildren();
				assert treeList != null : "Should not happened.";
				Iterator<?> treeIt = treeList.iterator();
				while (treeIt.hasNext()) {
					Element treeEle = (Element)treeIt.next();
					file = treeEle.getAttributeValue("file");
					Tree tree = XMLParser.parseTreeElement(file, graph);
					// A tree whose id is already present replaces the earlier one.
					drTreeMap.put(tree.getTreeId(), tree);
					String msg = "Loaded drTree " + tree.getTreeId() + " (" + tree.getTreeName() + ") fileName=" + file;
					System.err.println(msg);
					msgs.addMessage(new Message(msg, Message.Level.COMMENT, file));
				}
				// A graph counts as loaded only when all its trees parse. Trees added before a
				// failing one stay in the map but are not counted.
				countLoaded++;
			} catch (Exception | Error e) {
				String msg = "Error in reading drTree fileName=" + file + ": " + e.getMessage();
				System.err.println(msg);
				msgs.addMessage(new Message(msg, Message.Level.ERROR, file));
				e.printStackTrace();
			}
		}
		// Only an empty result aborts the load. During class initialisation this Error is not
		// caught by the static block, which catches only IncorrectInputException.
		if (drTreeMap.size() == 0) throw new Error("None of the drTrees could be loaded!");
		msgs.addMessage(new Message(countLoaded+" graphs loaded", Message.Level.COMMENT, null));
		return drTreeMap;
	}
}
