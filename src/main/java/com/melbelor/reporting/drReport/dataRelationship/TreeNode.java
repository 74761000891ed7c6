package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TreeNode extends Node{

   private static final long serialVersionUID = 1L;

   private final GraphNode refGraphNode;

   private final String parentId;

   /**
    * Required tables.
    */
   private final Table[] baseTables;

   /**
    * Additional tables added from the tree.
    */
   private final Table[] optionalTables;

   /**
    * Parent node in the path to hit nodes.
    * It might be null, if no hit nodes are defined.
    */
   private TreeNode parentNode;
   
   /**
    * Parent node to reach the hit node with the index.
    * Assume,
    * - HNs has hit levels k, i, j, and
    * - TN is a node between hits i and j.
    * Then the parent node of the tree node TN for hit level index 0 is set to N after.
    * Similarly, for hit level index 1, it is set to null, and for hit level index 2 set to TN.
    */
   private List<TreeNode> parentByHitIndex;

   /**
    * Set of paths to reach any node from a kpi node.
    * This may use Table's that are not defined in the tree node.
    * These hidden tables are translated to additional from statement.
    * It is null if no kpi node is defined.
    */
   private final Path[] hitPaths;

   /**
    * Stores if this node has fields with list of values.
    */
   private final boolean hasFieldWithListOfValues;

   /**
    * Stores if this node has fields with autofilter.
    */
   private final boolean hasFieldWithAutoFilter;

   /**
    * Constructor.
    *
    * @param   gNode  Corresponding graph node.
    * @param   nodeId .
    * @param   nodeName .
    * @param   nodePrimaryKey .
    * @param   parentNodeId .
    * @param   isDeprecated indicates if node has been deprecated.
    * @param   tables .
    * @param   fields .
    * @param   requiredPrivileges .
    * @param   neigbors .
    * @param   hitPaths Only set if this node is a kpi node.
    */
   private TreeNode(final GraphNode gNode,
           final String nodeId,
           final String nodeName,
           final String nodePrimaryKey,
           final String parentNodeId,
           final boolean isDeprecated,
           final Neighbor[] neigbors,
           final Table[] tables,
           final FieldInterface[] fields,
           final String[] requiredPrivileges,
           final Path[] hitPaths) {

      super(false, gNode.getGroupId(), nodeId, nodeName, nodePrimaryKey, isDeprecated, neigbors, tables, fields, requiredPrivileges);

      this.refGraphNode = gNode;

      // An empty parent id is stored as null, so a null check alone means "no parent".
      if (parentNodeId==null || parentNodeId.length()==0) {
         this.parentId = null;
      } else {
         this.parentId = parentNodeId;
      }

      List<Table> baseTableList = new ArrayList<>();
      List<Table> addTableList = new ArrayList<>();
      // Tables are split by isRequired, keeping their relative order. Base tables are always
      // joined; optional ones are joined only when a selected field uses their alias.
      for (int i=0; i<tables.length; i++) {
         if (tables[i].isRequired()) {
            baseTableList.add(tables[i]);
         } else {
            addTableList.add(tables[i]);
         }
      }

      this.baseTables = baseTableList.toArray(new Table[baseTableList.size()]);
      this.optionalTables = addTableList.toArray(new Table[addTableList.size()]);

      // Empty arrays are stored as null, so "no hit paths" has a single representation.
      if (hitPaths==null || hitPaths.length==0) {
         this.hitPaths = null;
      } else {
         this.hitPaths = hitPaths;
      }

      //this must be set after the tree is created.
      this.parentNode = null;
      this.parentByHitIndex = null;

      boolean hasFLOF = false;
      boolean hasAF = false;
      for (FieldInterface f:fields) {
         if (f.hasListOfValues()) {
            hasFLOF = true;
            // Autofilter counts only on fields that also have a list of values; an autofilter on
            // any other field leaves hasAF false.
            if (f.hasAutoFilter()) {
               hasAF = true;
            }
         }
      }
      this.hasFieldWithListOfValues = hasFLOF;
      this.hasFieldWithAutoFilter = hasAF;
   }



   /**
    * Checks that the parent node, if defined, is in the list of input nodes.
    *
    * @param   nodes .
    * @return  null if the parent node exists in the input list or is not defined,
    *       an error message otherwise.
    */
   Message checkParent(final TreeNode[] nodes) {
      // A node without a parent is always valid here.
      if (this.parentId == null) {
         return null;
      }

      for (int j=0; j<nodes.length; j++) {
         if (this.parentId.equals(nodes[j].getNodeId())) {
            return null;
         }
      }
      String s = "Node " + this.getNodeId() + ": Parent (" + this.parentId + ") not listed in the tree.";

      return new Message(s, Message.Level.ERROR, "node");
   }



   /**
    * Set the parent node.
    *
    * @param   tree .
    */
   void setParentNode(final Tree tree) {
      if (this.parentId == null) {
         this.parentNode = null;
      } else {
         this.parentNode = tree.getNode(this.parentId);
         // This is only an assertion; with assertions disabled an unknown parent id leaves
         // parentNode null.
         assert this.parentNode != null: parentId + ": Invalid parent node. Not in tree" + tree.getTreeId() + '.';
      }

      // This must run after parentNode is assigned, because the loop below calls getParentNode(),
      // which asserts that the parent is set.
      setParentsByHitLevelIndex(tree);
   }


   /**
    * Defines parent nodes for each hit node.
    *
    * @param   tree .
    */
   private void setParentsByHitLevelIndex(final Tree tree) {
      // Only nodes that are hit nodes get a per-level parent list. For every other node the list
      // stays null, and getParentNode(int) falls back to the plain tree parent.
      Integer hitLevelIndex = tree.getHitLevelIndex(this.getNodeId());
      if (hitLevelIndex==null) {
         return;
      }
      parentByHitIndex = new ArrayList<>();

      for (int i=0; i<tree.getHitLevelCount(); i++) {
         if (hitLevelIndex < i) {
            // For hit levels after this node's own level, the parent is the node whose id the tree
            // gives as hit node for level hitLevelIndex + 1, not the tree parent. The node's own
            // level gets null, and earlier levels get the ordinary tree parent.
            parentByHitIndex.add(tree.getNode(tree.getHitNodeId(hitLevelIndex + 1)));
         } else if (hitLevelIndex == i) {
            parentByHitIndex.add(null);
         } else {
            parentByHitIndex.add(this.getParentNode());
         }
      }
   }



   public TreeNode getParentNode(final int hitLevelIndex) {
      // The list is null for nodes that are not hit nodes, and also before setParentNode has run.
      if (this.parentByHitIndex==null) {
         return this.parentNode;
      }
      return this.parentByHitIndex.get(hitLevelIndex);
   }


   /**
    * .
    *
    * @return  null if the parent node does not exist or not defined.
    */
   public TreeNode getParentNode() {
      // parentNode matches parentId only after setParentNode has run.
      assert (this.parentId!=null && this.parentNode!=null) || (this.parentId==null && this.parentNode==null): "Parent node is not set yet.";
      return this.parentNode;
   }

   public String getParentNodeId() {
      return this.parentId;
   }

   public String getReferenceGraphNodeId() {
      return this.refGraphNode.getNodeId();
   }



   /**
    * Tree nodes should not use Parameters.
    *
    * @param   paramPattern .
    * @param   nameValueMap .
    */
   @Override
   public TreeNode replaceParameters(final Pattern[] paramPattern, final Map<String, String> nameValueMap) {
      // Tree nodes ignore parameters and return this same instance.
      return this;
   }


   public TreeNode replaceHitPath(final Path[] newHitPaths) {
      // Null or empty input returns this same instance unchanged.
      if (newHitPaths==null || newHitPaths.length==0) {
         return this;
      }

      Neighbor[] neigbors = this.neighborMap.values().toArray(new Neighbor[this.neighborMap.size()]);
      // A new node is built instead of changing this one. Its parentNode and parentByHitIndex
      // start as null, so setParentNode must be called on the copy.
      TreeNode node = new TreeNode(refGraphNode, this.getNodeId(), this.getNodeName(), primaryKey, parentId, this.isDeprecated, neigbors, this.tables, this.fields, this.privileges, newHitPaths);

      return node;
   }

   public String getHitKeyWithAlias(final int hitLevelIndex) {
      assert hitLevelIndex<hitPaths.length: "There is only "+hitPaths.length+" hit levels.";
      return hitPaths[hitLevelIndex].getHitKeyWithAlias();
   }

   public String getHitKey(final int hitLevelIndex) {
      assert hitLevelIndex<hitPaths.length: "There is only "+hitPaths.length+" hit levels.";
      return hitPaths[hitLevelIndex].getHitKey();
   }


   /**
    * Returns a parent node key to a kpi row.
    *
    * @param hitLevelIndex
    * @param ancestor
    * @return  Key column name for a node which is an ancestor of the current node.
    */
   public String getAncestorKey(final int hitLevelIndex, final TreeNode ancestor) {
      // ancestor is looked up on the hit path of the given level; hitPaths must be set.
      return this.hitPaths[hitLevelIndex].getPathNodePrimKey(ancestor);
   }

   @Override
   public String getPrimaryKey() {
      return this.primaryKey;
   }

   public String getPrimaryKeyColumnName() {
      // primaryKey is expected as "alias.column". For "t.id" the column is "id" and the alias is
      // "t". A key without a dot has no element 1.
      String[] ss = this.primaryKey.split("\\.");
      return ss[1];
   }

   public String getPrimaryKeyTableName() {
      String[] ss = this.primaryKey.split("\\.");
      System.err.println("primaryKey: "+this.primaryKey);
      if (ss==null) {System.err.println("ss is null."); }
      else {System.err.println("ss.length(): "+ss.length);}
      String tAlias = ss[0];
      // The alias from the key is resolved to the table's real name.
      return this.getTable(tAlias).getTableName();
   }


   /**
    * Builds the from clause.
    *
    * @param   hitLevelIndex definies the kpi node through the hit key selected for which this from clause must be created.
    * @param   includedFields list of fields for which the from clause must be created.
    * @return  the from clause for this node in a KPI report.
    */
   public String getFromClause(final int hitLevelIndex, final FieldInterface[] includedFields) {
      //compile the additional table alias map
      Map<String, Integer> atAliasMap = compileAliasOfAdditionalTables(includedFields);

      return compileFromClause(hitLevelIndex, atAliasMap);
   }


   /**
    * Builds the from clause for this node in a KPI report.
    *
    * @param   hitLevelIndex .
    * @param   addTableAlias .
    * @return  the from clause for this node in a KPI report.
    */
   private String compileFromClause(final int hitLevelIndex, final Map<String, Integer> addTableAlias) {
      StringBuilder sb = new StringBuilder();

      //Base table
      for (int i=0; i<baseTables.length; i++) {
         sb.append(baseTables[i].getFromClause()).append('\n');
      }

      //hit path
      if (hitPaths[hitLevelIndex].getFromClause()!=null) {
         sb.append(hitPaths[hitLevelIndex].getFromClause()).append('\n');
      }

      //additional table added for the fields selected.
      for (int i=0; i<optionalTables.length; i++) {
         Table t = optionalTables[i];
         // The map acts as a set of aliases; the stored value 1 carries no meaning.
         if (addTableAlias.get(t.getTableAlias())!=null) {
            sb.append(t.getFromClause()).append('\n');
         }
      }
      if (sb.length()>0) {
         // Drops the final '\n' so the clause ends on its last table.
         return sb.substring(0, sb.length()-1);
      }
      return sb.toString();
   }



   private Map<String, Integer> compileAliasOfAdditionalTables(final FieldInterface[] includedFields) {

      Map<String, Integer> atAliasMap = new HashMap<>();
      for (int i=0; i<includedFields.length; i++) {
         // Every included field must belong to this node.
         assert this.hasNodeId(includedFields[i].getMyTreeNodeId()): includedFields[i].getFieldId()  + " is a field in the node " + this.getId() + ".";

         String[] addTableAlias = includedFields[i].getTableAlias();
         if (addTableAlias!=null) {
            for (int iat=0; iat<addTableAlias.length; iat++) {
               // A repeated alias simply overwrites the same entry.
               atAliasMap.put(addTableAlias[iat], 1);
            }
         }
      }
      return atAliasMap;
   }



   /**
    * Compiles the where clause.
    *
    * @param   addTableAlias .
    * @param   currentUse .
    * @param   constraints .
    * @return  New where clause.
    */
   private String compileWhereClause(final XMLConstants.Usage currentUse, final String[] constraints, final Map<String, Integer> addTableAlias) {

      StringBuilder sb = new StringBuilder();

      //Base table
      for (int i=0; i<baseTables.length; i++) {
         String constraint = baseTables[i].getWhereClause(currentUse);
         if (constraint!=null) {
            sb.append("   ").append(constraint).append("  and\n");
         }
      }

      //additional table added for the fields selected.
      for (int i=0; i<optionalTables.length; i++) {
         Table t = optionalTables[i];
         if (addTableAlias.get(t.getTableAlias())!=null) {
            String constraint = t.getWhereClause(currentUse);
            if (constraint!=null) {
               sb.append("   ").append(constraint).append("  and\n");
            }
         }
      }

      //other constraints
      if (constraints!=null) {
         for (int i=0; i<constraints.length; i++) {
            sb.append("   ").append(constraints[i]).append("  and\n");
         }
      }
      if (sb.length()>0) {
         // Removes the trailing "and\n" (4 chars) of the last condition. For example "   a=b
         // and\n" becomes "   a=b  ", so no dangling "and" is left.
         return sb.substring(0, sb.length()-4);
      }
      return sb.toString();
   }



   /**
    * Builds the where clause for this node.
    *
    * @param   currentUse
    * @param   includedFields .
    * @param   constraints .
    * @return  the where clause for this node.
    */
   public String getWhereClause(final XMLConstants.Usage currentUse, final FieldInterface[] includedFields, final String[] constraints) {

      //compile the additional table alias map
      Map<String, Integer> atAliasMap = compileAliasOfAdditionalTables(includedFields);

      return compileWhereClause(currentUse, constraints, atAliasMap);
   }


   /**
    * @return   Select all subquery to get all records from the tables in this node.
    */
   public String getSelectAllSQL() {
      StringBuilder sb = new StringBuilder();
      // Uses only the base tables, with no where clause. The returned text ends with a newline.
      sb.append("select distinct ").append(getPrimaryKey()).append("\nfrom ");

      //Base table
      for (int i=0; i<baseTables.length; i++) {
         sb.append(baseTables[i].getFromClause()).append('\n');
      }
      return sb.toString();
   }

   public boolean hasFieldWithAutoFilter() {
      return this.hasFieldWithAutoFilter;
   }

   public boolean hasFieldWithListOfValues() {
      return this.hasFieldWithListOfValues;
   }



   /**
    * Creates a tree node from a graph node.
    *
    * @param   gNode .
    * @param   nodeId .
    * @param   nodeName .
    * @param   parentNodeId .
    * @param   fields .
    * @param   requiredPrivileges .
    */
   public static TreeNode createTreeNode(final GraphNode gNode,
           final String nodeId,
           final String nodeName,
           final String parentNodeId,
           final FieldInterface[] fields,
           final String[] requiredPrivileges)
                   throws IncorrectInputException {

      checkInput(gNode);

      String tnNodeId = nodeId;
      if (nodeId==null || nodeId.length()==0) {
         tnNodeId = gNode.getNodeId();
      }
      String tnNodeName = nodeName;
      if (nodeName==null || nodeName.length()==0) {
         tnNodeName = gNode.getNodeName();
      }

      Table[] tnTables = gNode.getTables();

      FieldInterface[] tnFields = fields;
      // Null or empty fields fall back to the graph node's fields.
      if (fields==null || fields.length==0) {
         tnFields = gNode.getFields();
      }

      //change the treeNodeMode to the current tree node
      for (int i=0; i<tnFields.length; i++) {
         // Each entry of tnFields is replaced in place by a field rebound to this tree node's id
         // and name.
         tnFields[i] = tnFields[i].replaceMyTreeNode(tnNodeId, tnNodeName);
      }

      //privileges
      String[] tnPrivileges = compilePrivileges(gNode, requiredPrivileges);


      // Validation happens before construction, so an invalid node is never created.
      Node.checkInput(tnNodeId, tnNodeName, gNode.getPrimaryKey(), gNode.getNeighbors(), tnTables, tnFields);

      // Hit paths start as null; they are attached later through replaceHitPath.
      return new TreeNode(gNode, tnNodeId, tnNodeName, gNode.getPrimaryKey(), parentNodeId, gNode.isDeprecated, gNode.getNeighbors(), tnTables, tnFields, tnPrivileges, null);
   }




   public static void checkInput(final GraphNode gNode) throws IncorrectInputException {

      List<Message> mList = new ArrayList<>();

      // A null graph node is reported as IncorrectInputException before anything dereferences it.
      if ((gNode == null)) {
         String s = "Missing graph node information.";
         mList.add(new Message(s, Message.Level.ERROR, "graphNode"));
      }

      if(mList.size()>0){
         throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
      }
   }

   private static String[] compilePrivileges(final GraphNode gNode, final String[] privileges) {
      String[] tnPrivileges = gNode.getRequiredPrivileges();

      // Callers must pass an empty array, not null, when there are no extra privileges.
      assert privileges !=null : "This should be an empty array not null";

      List<String> tnPrivilegeList = new ArrayList<>(tnPrivileges.length+privileges.length);
      for (int i=0; i<tnPrivileges.length; i++) {
         tnPrivilegeList.add(tnPrivileges[i]);
      }
      // Graph node privileges come first, then new ones in input order. The growing list is
      // checked each time, so duplicates within the input are skipped too. For example {"a","b"}
      // plus {"b","c","c"} gives {"a","b","c"}.
      for(int j = 0; j<privileges.length;j++){
         boolean isNew = true;
         //check if it is a new privilege
         for (int i=0; i<tnPrivilegeList.size(); i++) {
            if (privileges[j].equals(tnPrivilegeList.get(i))) {
               isNew = false;
            }
         }
         if(isNew)
            tnPrivilegeList.add(privileges[j]);
      }

      tnPrivileges = tnPrivilegeList.toArray(new String[tnPrivilegeList.size()]);
      return tnPrivileges;
   }
}
