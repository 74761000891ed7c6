/*
 * Checks the sample model in two ways. The first test builds search SQL from the result node's
 * fields, runs it and compares the distinct hit keys it returns. The second test passes inputs
 * that the model's checks must refuse and compares the first message of each exception. The first
 * test needs the tree that DRTreeKeeper holds under "sample" and the sample rows in the database.
 * The second test parses the graph file itself and builds its nodes and levels in place.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

/** The sample model (config/aerea/sampleTree.xml) over the sample rows of db/data.sql. */
public class SampleTreeTest {

	/** Batches with a pInh result above 50: a search on the result node two levels below the batch hits. */
	@Test
	public void searchTwoLevelsDown() {
		TreeNode node = DRTreeKeeper.getDRTree("sample").getNode("result");
		XMLConstants.Usage usage = XMLConstants.Usage.SEARCH;
		FieldInterface test = node.getField("test", usage);
		FieldInterface value = node.getField("value", usage);
		FieldInterface[] fields = { test, value };
		// The same fields array goes to the from clause and the where clause, so the joins are
		// built for the very fields the conditions use. The level argument 1 is the same for the
		// hit key and the from clause.
		String sql = "select distinct " + node.getHitKeyWithAlias(1) + "\nfrom " + node.getFromClause(1, fields)
			+ "\nwhere " + node.getWhereClause(usage, fields,
				new String[] { test.getWhereClause("= 'pInh'"), value.getWhereClause("> 50") })
			+ "\norder by 1";
		// "distinct" folds a batch with several matching results into one row, and "order by 1"
		// makes the ids comparable with a fixed list.
		Selecter sel = Selecter.factory(SQLStatement.createStatement(sql, null, null));
		List<String> ids = new ArrayList<>();
		try {
			sel.select();
			while (sel.hasNext()) {
				ids.add(sel.next().getStrg(0));
			}
		} finally {
			// The statement is closed in finally so that it is released even when select or next
			// throws.
			sel.close();
		}
		assertEquals(ids, List.of("1", "2", "4"), sql);
	}

	/** The model's checks refuse the only neighbor's unknown table alias, and hit levels that are not neighbors. */
	@Test
	public void modelChecks() throws IncorrectInputException {
		Graph graph = XMLParser.parseGraphElement("sampleGraph.xml");
		GraphNode result = graph.getNode("result");
		// Only the table with alias r is passed in, so the node's neighbor that refers to alias rs
		// is refused.
		IncorrectInputException e = expectThrows(IncorrectInputException.class, () -> Node.checkInput("result", "Result",
				"r.result_id", result.getNeighbors(), new Table[] { result.getTable("r") }, result.getFields()));
		assertEquals(e.getMessages()[0].getText(), "Table alias (rs) not listed in the node.");
		TreeNode compound = TreeNode.createTreeNode(graph.getNode("compound"), null, null, null, null, new String[0]);
		// Sample is given "compound" as an argument, but createTree refuses the pair because the
		// two graph nodes are not neighbors, as the asserted message says.
		TreeNode sample = TreeNode.createTreeNode(graph.getNode("sample"), null, null, "compound", null, new String[0]);
		HitLevel[] levels = { HitLevel.createHitLevel("0", "compound", "Compounds", true),
				HitLevel.createHitLevel("1", "sample", "Samples", false) };
		e = expectThrows(IncorrectInputException.class, () -> Tree.createTree(null, "bad", "Bad tree", null, null,
				new TreeNode[] { compound, sample }, levels, 0L));
		assertEquals(e.getMessages()[0].getText(), "compound: sample node is not a neighbor.");
	}
}
