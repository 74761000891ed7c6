/*
 * Parses a graph and then a tree that refers to it from fixed XML files under _test, and prints
 * the tree's node fields followed by one search subquery. The graph must be parsed first because
 * parseTreeElement takes it as input. The subquery is built for one node at a fixed hit level,
 * from that node's hit key, from clause and where clause.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.exception.IncorrectInputException;

public class Test {

	public static void main(String args[]) throws IncorrectInputException {

		final Graph graph = createGraph();
		final Tree tree = createTree(graph);

		outputGraph(graph);
		outputTree(tree);
		outputSearchQuery(tree);
	}

	/** Create graph. */
	private static Graph createGraph() throws IncorrectInputException {

		final String graphFile = "_test/_testGraph.xml";
		final Graph graph = XMLParser.parseGraphElement(graphFile);

		return graph;
	}

	/**
	 * Builds a tab-indented listing with each node id on its own line and each field below it as
	 * "id (name)".
	 */
	private static void outputGraph(Graph graph) {

		final StringBuilder s = new StringBuilder();
		s.append("graph");

		// outputting graph
		final GraphNode[] nodes = graph.getNodes();

		if (nodes.length > 0) {
			s.append("\n\tnodes");
		}

		for (int i = 0; i < nodes.length; i++) {
			s.append("\n\t\t").append(nodes[i].getNodeId());

			final FieldInterface[] fields = nodes[i].getFields();
			for (int j = 0; j < fields.length; j++) {
				s.append("\n\t\t\t").append(fields[j].getFieldId()).append(' ')
						.append('(').append(fields[j].getFieldName())
						.append(')');
			}
		}
	}

	/**
	 * Create tree.
	 */
	private static Tree createTree(Graph graph) throws IncorrectInputException {

		final String treeFile = "_test/_testTree_molecule.xml";
		return XMLParser.parseTreeElement(treeFile, graph);
	}

	private static void outputTree(Tree tree) {

		final StringBuilder s = new StringBuilder();

		final TreeNode[] tNodes = tree.getNodes();

		s.append("\n\n\ntree\n\tnodes");

		for (int i = 0; i < tNodes.length; i++) {
			s.append("\n\t\t").append(tNodes[i].getNodeId());

			final FieldInterface[] fields = tNodes[i].getFields();
			for (int j = 0; j < fields.length; j++) {
				s.append("\n\t\t\t").append(fields[j].getFieldId()).append(' ')
						.append('(').append(fields[j].getFieldName())
						.append(')');
			}
		}

		System.out.println("Successful reading the tree configuration files.\n");
		System.out.println(s.toString());
	}

	private static void outputSearchQuery(Tree tree) {

		// Fixed inputs: node "t2_pInh", field "cc" looked up for SEARCH usage, and the constraint
		// "= 10". The field's where clause built from "= 10" is passed to the node's where clause.
		final int hitLevelIndex = 3;
		final XMLConstants.Usage usage = XMLConstants.Usage.SEARCH;
		final String nodeId = "t2_pInh";
		final String[] fieldIds = { "cc" };

		final String[] constraints = { "= 10" };

		final TreeNode tNode = tree.getNode(nodeId);

		final String hitKey = tNode.getHitKeyWithAlias(hitLevelIndex);

		final FieldInterface[] fields = new FieldInterface[1];
		// getFromClause receives the fields so the from clause can be built for the fields used by
		// the query.
		fields[0] = tNode.getField(fieldIds[0], usage);

		final String from = tNode.getFromClause(hitLevelIndex, fields);
		final String where = tNode.getWhereClause(usage, fields, new String[] {fields[0].getWhereClause(constraints[0])});

		final StringBuilder sb = new StringBuilder();
		// Output has the form "select distinct <hitKey>\nfrom\n<from>", and a where section is
		// appended only when getWhereClause returns text rather than null.
		sb.append("select distinct ").append(hitKey).append("\nfrom\n")
				.append(from);
		if (where != null) {
			sb.append("\nwhere\n").append(where).append('\n');
		}

		System.out.println("Subquery for node" + tNode.getNodeName()
				+ " at hit level index " + hitLevelIndex + "\n");
		System.out.println(sb.toString());
	}
}
