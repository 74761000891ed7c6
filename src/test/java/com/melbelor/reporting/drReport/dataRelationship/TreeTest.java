/*
 * Parses a graph XML file and a tree XML file built on that graph, then prints the nodes and
 * fields of each, plus a search subquery for one tree node. testCreate fills the shared graph and
 * tree fields. Every other test names it in dependsOnMethods, so each runs only after parsing has
 * succeeded. The count checks use Java assert, so they take effect only when the JVM runs with
 * assertions enabled.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.exception.IncorrectInputException;
import org.testng.annotations.Test;

public class TreeTest {

   private static final String graphFile = "_test/_testGraph.xml";
   private static final String treeFile = "_test/_testTree_molecule.xml";

   private static final int MIN_TEMPLATES = 1;
   private static final int MIN_NODES = 1;
   /**
    * Both output tests compare these lower bounds against totals. The field count is summed over
    * all nodes, not counted per node.
    */
   private static final int MIN_FIELDS = 5;

   /**
    * Null until testCreate assigns them, which is why the other tests depend on it.
    */
   private Graph graph;
   private Tree tree;

   @Test
   public void testCreate() throws IncorrectInputException {
      graph = XMLParser.parseGraphElement(graphFile);
      // The graph must be parsed first because the tree parser takes it as input.
      tree = XMLParser.parseTreeElement(treeFile, graph);
   }

   @Test (dependsOnMethods={"testCreate"})
   public void outputGraph() {
      int countNodes = 0;
      int countFields = 0;
      StringBuilder s = new StringBuilder();
      s.append("graph");

      GraphNode[] nodes = graph.getNodes();
      countNodes = nodes.length;
      if (nodes.length > 0) s.append("\n\tnodes");
      for (int i = 0; i < nodes.length; i++) {
         s.append("\n\t\t").append(nodes[i].getNodeId());
         FieldInterface[] fields = nodes[i].getFields();
         // Adds each node's field count to the running total checked against MIN_FIELDS.
         countFields += fields.length;
         for (int j = 0; j < fields.length; j++) {
            s.append("\n\t\t\t").append(fields[j].getFieldId()).append(" (").append(fields[j].getFieldName()).append(")");
         }
      }

      System.out.println("Successful reading the configuration files.\n");
      System.out.println(s.toString());

      assert (countNodes >= MIN_NODES) : "Only " + countNodes + " nodes found, expecting " + MIN_NODES ;
      assert (countFields >= MIN_FIELDS) :  "Only " + countFields + " fields found, expecting " + MIN_FIELDS;
   }

   @Test (dependsOnMethods={"testCreate"})
   public void outputTree() {
      int countNodes = 0;
      int countFields = 0;
      StringBuilder s = new StringBuilder();
      s.append("\n\n\ntree");

      TreeNode[] nodes = tree.getNodes();
      countNodes = nodes.length;
      if (nodes.length > 0) s.append("\n\tnodes");
      for (int i = 0; i < nodes.length; i++) {
         s.append("\n\t\t").append(nodes[i].getNodeId());
         FieldInterface[] fields = nodes[i].getFields();
         countFields += fields.length;
         for (int j = 0; j < fields.length; j++) {
            s.append("\n\t\t\t").append(fields[j].getFieldId()).append(" (").append(fields[j].getFieldName()).append(")");
         }
      }

      System.out.println("Successful reading the configuration files.\n");
      System.out.println(s.toString());

      assert (countNodes >= MIN_NODES) : "Only " + countNodes + " nodes found, expecting " + MIN_NODES ;
      assert (countFields >= MIN_FIELDS) :  "Only " + countFields + " fields found, expecting " + MIN_FIELDS;
   }

   @Test (dependsOnMethods={"testCreate"})
   public void outputSearchSubquery() {
      // getHitKeyWithAlias and getFromClause both index the node's hit paths with this value, so
      // node t2_pInh must have at least four hit paths.
      int hitLevelIndex = 3;
      XMLConstants.Usage usage = XMLConstants.Usage.SEARCH;
      String nodeId = "t2_pInh";
      String[] fieldIds = { "cc" };
      String[] constraints = {"= 10"};

      TreeNode tNode = tree.getNode(nodeId);
      String hitKey = tNode.getHitKeyWithAlias(hitLevelIndex);
      FieldInterface[] fields = { tNode.getField(fieldIds[0], usage) };
      String from = tNode.getFromClause(hitLevelIndex, fields);
      // The field's own where fragment for "= 10" becomes the extra constraint. getWhereClause
      // appends it after the table constraints, joining the parts with "and".
      String where = tNode.getWhereClause(usage, fields, new String[] {fields[0].getWhereClause(constraints[0])});

      StringBuilder sb = new StringBuilder();
      sb.append("select distinct ").append(hitKey).append("\nfrom\n").append(from);
      if (where != null) sb.append("\nwhere\n").append(where).append('\n');

      System.out.println("Subquery for node"+tNode.getNodeName()+" at hit level index "+hitLevelIndex+"\n");
      System.out.println(sb.toString());


   }


}
