/*
 * Command-line tool that looks up a tree by id and prints each node's id and name, followed by its
 * fields, as tab-separated lines. main parses the options, fetches the tree, prints a header row,
 * then prints either the single node given by -nodeId or every node of the tree. Any
 * ParseException, including those raised for a missing tree option, unknown tree or unknown node,
 * prints its message and the usage text and exits with status 1.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.reporting.drReport.applicationTree.NoSuchDRTreeError;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Utility Program that creates a tab-delimited output of the fields associated with nodes in
 * a tree.
 * <p>
 * Run with the command line:
 * <code> -treeId id [-nodeId id]</code>
 * </p>
 */
public class PrintTree {
	
	/**
	 * Built fresh on each call; main calls it twice, once for parsing and once for the help text.
	 */
	public static final Options getOptions() {
		final Options options = new Options();
		Option opt;
		
		opt = new Option("treeId", true, "Specify the id of the tree to be used.");
		options.addOption(opt);
		opt = new Option("nodeId", true, "check only the node specified.");
		options.addOption(opt);
		
		return options;
	}
	
	public static void main(final String... args) {

		CommandLine cmdLin = null;
		
		try {
			final CommandLineParser parser = new BasicParser();
			cmdLin = parser.parse(getOptions(), args);

			// The Options set does not mark treeId as required, so a missing tree id is turned
			// into a ParseException here to reach the usage output.
			if (!cmdLin.hasOption("treeId")) {
				throw new ParseException("-treeId option missing!");
			}
			
			final String treeId = cmdLin.getOptionValue("treeId");
			
			Tree tree;
			try {
				// A lookup failure is rethrown as ParseException so it shares the usage-and-exit
				// path.
				tree = DRTreeKeeper.getDRTree(treeId);
			} catch (NoSuchDRTreeError e) {
				throw new ParseException("Tree not found " + treeId);
			}
			
			System.out.println("NodeId" + '\t' + "NodeName" + '\t' + "FieldId" + '\t' + "FieldName" + '\t' + "FieldLabel");
			
			if (cmdLin.hasOption("nodeId")) {
				final String nodeId = cmdLin.getOptionValue("nodeId");
				
				final TreeNode node = tree.getNode(nodeId);
				
				if (node == null) {
					throw new ParseException("NodeId not found " + nodeId);
				}
				
				printNode(node);
			} else {
				printAllNodes(tree);
			}
			
			
		} catch (final ParseException e) {
			
			System.err.println(e.getMessage());
			final HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(120, "PrintTree -treeId id [-nodeId id]", "", getOptions(), "");
			System.exit(1);
		}
		
	}
	
	private static void printAllNodes(Tree tree) {
		final TreeNode[] nodes = tree.getNodes();
		for (int i = 0; i < nodes.length; i++) {
			printNode(nodes[i]);
		}
	}

	private static void printNode(TreeNode node) {
		StringBuilder nodeBuf = new StringBuilder(2000);
		
		FieldInterface[] fields = node.getFields();
		
		nodeBuf.append(node.getId()).append('\t').append(node.getNodeName()).append("\n");
		for (FieldInterface field : fields) {
			nodeBuf.append("\t\t")
				.append(field.getFieldId())
				.append('\t')
				.append(field.getFieldName());
			// Only DBField fields carry a label, so other fields leave the FieldLabel column
			// empty.
			if (field instanceof DBField) {
				nodeBuf.append('\t').append(((DBField)field).getLabel());
			}
			nodeBuf.append("\n");
		}
		nodeBuf.append("\n");
		
		System.out.print(nodeBuf);
	}
}
