package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the joins that lead from the first tree node to the last one, as derived tables aliased
 * pathStep_1, pathStep_2, and so on, together with the column that identifies the hit row.
 */
public class Path implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private static final String PATH_TABLE_PREFIX = "pathStep_";
    private static final String JOIN_COL_ALIAS = "joinCol";
    private static final String REF_COL_ALIAS = "refCol";
    private static final String ID_COL_ALIAS = "idCol";
    
    /**
     * Alias used in sql to retrieve the unique row id of the row containing the data to be 
     * displayed in the report. 
     */
    public static final String HIT_KEY_ALIAS = "hitKey";

    private final TreeNode[] nodes;
    private final Table[] tables;
    private final String hitKey;
    // the key in the map is the node id
    private Map<String, String> pathNodeIdColLkup = new HashMap<String, String>();
    
    /**
     * Create a new Path instance.
     * The parameter <code>treeNodes</code> must already be validated.
     * 
     * @param treeNodes
     * @throws IncorrectInputException incorrect element
     */
    private Path(TreeNode[] treeNodes) throws IncorrectInputException {
        // Nodes run from the first node to the hit node, and none may be null.
        this.nodes = treeNodes;
        
        // create all path tables
        if (this.nodes.length == 1) {
            // single node: no path tables needed
            this.tables = null;
            // With a single node there is nothing to join, so the node's own primary key
            // identifies the hit.
            this.hitKey = this.nodes[0].getPrimaryKey();
        } else if (this.nodes.length == 2) {
            Table pathTable = getPathTable(0, this.nodes[0], this.nodes[1], null);
            // Will only be a pathTable if the nodes aren't directly connected
            if (pathTable == null) {
            	this.tables = null;
            	String toNodeId = nodes[1].getReferenceGraphNodeId();
            	Table[] neigborTables = nodes[0].getNeighborTables(toNodeId);
            	// With no path table, the hit key is the column the first node uses to refer to
            	// the second.
            	this.hitKey = neigborTables[0].getTableJoins().getReferredColumn();
            } else {
                this.tables = new Table[] {pathTable};
                // The only path table is aliased pathStep_1, so the hit key is pathStep_1.refCol.
                this.hitKey = PATH_TABLE_PREFIX + 1 + "." + REF_COL_ALIAS;
            }
        } else {
            // get all path tables
            List<Table> tList = new ArrayList<Table>();
            // Each step looks one node ahead, because the reference column in toNode's table
            // depends on the next node. The last pair is handled after the loop with no next node.
            for (int i = 0; i < this.nodes.length-2; i++) {
                // The count of tables built so far is passed as the index instead of i, so aliases
                // stay consecutive when a step needs no table. For example, if step 0 is skipped
                // and step 1 builds a table, that table is pathStep_1.
                Table pathTable = getPathTable(tList.size(), this.nodes[i], this.nodes[i+1], this.nodes[i+2]);
                if (pathTable != null) {
                    tList.add(pathTable);
                }
            }
            
            Table pathTable = getPathTable(tList.size(), this.nodes[this.nodes.length-2], this.nodes[this.nodes.length-1], null);
            if (pathTable != null) {
                tList.add(pathTable);
            }
            
            this.tables = tList.toArray(new Table[tList.size()]);
            if (tList.isEmpty()) {
                // all nodes directly connected: the key is the column the first node refers the second with
                String toNodeId = nodes[1].getReferenceGraphNodeId();
                Table[] neigborTables = nodes[0].getNeighborTables(toNodeId);
                this.hitKey = neigborTables[0].getTableJoins().getReferredColumn();
            } else {
                // The hit key is refCol of the last path table. For example, with 3 tables it is
                // pathStep_3.refCol.
                this.hitKey = PATH_TABLE_PREFIX + tList.size() + "." + REF_COL_ALIAS;
            }
        }
    }
    
    /**
     * Create a path table to get data from the table of <code>toNode</code>.
     * 
     * @param pathTableIndex    zero-based index of the path table; its alias number is one higher.
     * @param fromNode
     * @param toNode
     * @param nextToNode toNode's next node - used to get the correct reference column
     * @return the path table, or null if no path table is needed
     * @throws IncorrectInputException incorrect path node
     */
    private Table getPathTable(int pathTableIndex, 
                               TreeNode fromNode, 
                               TreeNode toNode, 
                               TreeNode nextToNode) 
            throws IncorrectInputException {
    	assert fromNode != null : "Node 'fromNode' is null.";
    	assert toNode != null   : "Node 'toNode' is null.";
        
        Table[] fromNodeTables = fromNode.getNeighborTables(toNode.getReferenceGraphNodeId());
        
        String pathTableReferenceCol 	= getReferenceColumn(fromNodeTables, toNode, nextToNode);
        String primaryKeyCol      		= getIdColumn(fromNodeTables, toNode);
        String pathTableSql       		= getTableSQL(pathTableReferenceCol, primaryKeyCol, fromNodeTables);
        
        // With no subquery, toNode's id is reached through fromNode's referred column on the first
        // step, and otherwise through the latest path table's refCol. pathTableIndex equals the
        // number of tables already built.
        if (pathTableSql == null){
            if (pathTableIndex == 0){
                String idColNam = fromNodeTables[0].getReferredColumn();
                pathNodeIdColLkup.put(toNode.getNodeId(), idColNam);
            } else {
                String idColNam = PATH_TABLE_PREFIX + pathTableIndex + '.' + REF_COL_ALIAS;
                pathNodeIdColLkup.put(toNode.getNodeId(), idColNam);
            }
            
            return null;
        } else {
        	// The new table takes alias number index+1, and toNode's id is exposed as that table's
        	// idCol.
        	String idColNam = PATH_TABLE_PREFIX + (pathTableIndex+1) + '.' + ID_COL_ALIAS;
            pathNodeIdColLkup.put(toNode.getNodeId(), idColNam);
            
        	String pathTableAlias = PATH_TABLE_PREFIX + (pathTableIndex+1);
        	
            String pathTableJoinCol = pathTableAlias + "." + JOIN_COL_ALIAS;
            String pathTablesJoinConstraint = getJoinCondition(pathTableIndex, pathTableJoinCol, fromNode.getNodeId(), fromNodeTables[0]);
            TableJoin pathTableJoin = TableJoin.createTableJoin(pathTableSql, pathTableAlias, "inner", pathTablesJoinConstraint);
            Table pathTable = Table.createTable(pathTableAlias, null, true, pathTableJoin, null, pathTableSql);
    
            return pathTable;
        }
    }
    
    /**
     * Get the reference column in toNode's table - the table toNode uses to get it's primary
     * key from.
     * 
     * @param fromNodeTables
     * @param toNode
     * @param nextToNode
     * @return reference column
     */
    private String getReferenceColumn(Table[] fromNodeTables, TreeNode toNode, TreeNode nextToNode){
        // The last entry of fromNodeTables is toNode's table, and its alias qualifies the column.
        String toTableAlias = fromNodeTables[fromNodeTables.length-1].getTableAlias();
        
        String referenceCol;
        if (nextToNode != null) {
            // this is not the last node in the path.
            // need to get the column name to be used in toNode's table to get nextToNode's
            // primary key
            Table[] nextToNodeTables = toNode.getNeighborTables(nextToNode.getNodeId());
            referenceCol = toTableAlias + "." + nextToNodeTables[0].getReferredColumName();
        } else {
            referenceCol = toTableAlias + "." + toNode.getPrimaryKeyName();
        }
        
        return referenceCol;
    }
    
    /**
     * Get primary key column in toNode's table - the table containing toNode's data.
     * 
     * @param fromNodeTables
     * @param toNode
     * @return id column
     */
	private String getIdColumn(Table[] fromNodeTables, TreeNode toNode){
		String toTableAlias = fromNodeTables[fromNodeTables.length-1].getTableAlias();
		return toTableAlias + "." + toNode.getPrimaryKeyName();
	}

    /**
     * Get the SQL query to retrieve data from all tables involved in the network connection
     * between the node <code>fromNode</code> and the node <code>toNode</code>.
     * 
     * @param referenceColumn   column in the last table of <code>fromNodeTables</code> used 
     *        for joining to the path node connected to fromNode.
     * @param primaryKeyColumn  primary key column in the last table of <code>fromNodeTables</code>.
     * @param fromNodeTables    all joined tables build from <code>fromNode</code> to the node 
     *        connecting node to this path table node.
     * @return SQL query, or null if no subquery is needed
     */
    private String getTableSQL(String referenceColumn, String primaryKeyColumn, Table[] fromNodeTables) {
    	
        String toTableJoinColumn = fromNodeTables[0].getTableJoins().getJoinColumn();
        
        // When the join column is both the reference and the primary key column, toNode is reached
        // directly and null tells the caller to skip the table.
        if (toTableJoinColumn.equals(referenceColumn) && toTableJoinColumn.equals(primaryKeyColumn)) {
            // the table is related to the path node through it's primary key.
            // no reason for an additional subquery
            return null;
        }
        
        String toTableName = fromNodeTables[0].getTableName();
        String toTableAlias = fromNodeTables[0].getTableAlias();
        
        StringBuilder sb = new StringBuilder();
        // predicate
        sb.append("select ");
        // The outer query refers only to these fixed aliases through pathStep_n, so they must stay
        // in step with the alias constants.
        sb.append(toTableJoinColumn).append(" as ").append(JOIN_COL_ALIAS);
        sb.append(", ").append(referenceColumn).append(" as ").append(REF_COL_ALIAS); 
        sb.append(", ").append(primaryKeyColumn).append(" as ").append(ID_COL_ALIAS).append('\n');
        // from part
        sb.append("       from  ").append(toTableName).append(' ').append(toTableAlias);
        // Entry 0 is already in the from part, so only the remaining tables add their own from
        // clauses.
        for (int j = 1; j < fromNodeTables.length; j++) {
            sb.append('\n').append(fromNodeTables[j].getFromClause());
        }
            
        // constraint
        if (fromNodeTables[0].getConstraintCount() > 0) {
            sb.append("\nwhere ");
            for (int j = 0; j < fromNodeTables[0].getConstraintCount(); j++) {
                Constraint c = fromNodeTables[0].getConstraint(j);
                if (j > 0) sb.append(" and");
                sb.append('\n').append(c.getWhereClause(null));
            }
        }
                
        return sb.toString();
    }
    
    /**
     * Get the join condition connecting 'pathTable' to it's parent.
     * 
     * @param pathTableIndex    index of this path table.
     * @param pathTableJoinCol  pathTable's join column. It's fully qualified name. 
     *        Example: pathStep_1.joinCol
     * @param fromNodeId
     * @param firstFromNodeTable 
     * @return join condition
     */
    private String getJoinCondition(int pathTableIndex, 
                                    String pathTableJoinCol, 
                                    String fromNodeId,
                                    Table firstFromNodeTable) {
        
        StringBuilder sb = new StringBuilder();
        
        sb.append(pathTableJoinCol).append(" = ");

        // if the path table is not the first path table, then it's 
        // parent is a path table.
        
        if (pathTableIndex == 0) {
        	// get the column to reference
        	String colName = pathNodeIdColLkup.get(fromNodeId);
        	if (colName == null) {
        		// If no earlier step recorded a column for fromNode, the join falls back to the
        		// first table's referred column.
        		colName = firstFromNodeTable.getTableJoins().getReferredColumn();
        	}
        	
            sb.append(colName);
        } else { 
            // A later table joins to the previous one. For example, at index 2 the condition is
            // pathStep_3.joinCol = pathStep_2.refCol.
            sb.append(PATH_TABLE_PREFIX + pathTableIndex).append(".").append(REF_COL_ALIAS);
        }
        
        return sb.toString();
    }
    
    /**
     * 
     * @return the SQL predicate of the hit key with the key's name as an alias.
     */
    public String getHitKeyWithAlias() {
        return this.hitKey + " as " + HIT_KEY_ALIAS;
    }
    
    /**
     * 
     * @return the SQL predicate of the hit key
     */
    public String getHitKey() {
        return this.hitKey;
    }
    
    /**
     * Get the columns referencing the primary key column.
     * Returns the column name to be used in the SQL with an alias.
     * 
     * @param hitNode
     * @return
     */
    public String getPathNodePrimKey(TreeNode hitNode) {
        // Returns null for the first node and for nodes off the path, because only toNodes are
        // ever recorded.
        return pathNodeIdColLkup.get(hitNode.getNodeId());
    }
    
    public String getFromClause() {
    	
    	// Null for one- or two-node paths without path tables. A longer, fully direct path gives
    	// an empty string instead.
    	if (this.tables == null) {
    		return null;
    	}
    	
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < tables.length; i++) {
            sb.append(tables[i].getFromClause()).append("\n");
        }
        if (sb.length() > 0) {
            // Drops the trailing newline after the last from clause.
            return sb.substring(0, sb.length()-1);
        } else {
            return sb.toString();
        }
    }

    /**
     * Create a new Path.
     * 
     * @param pathNodes
     * @return new Path
     * @throws IncorrectInputException incorrect element
     */
    public static Path createPath(TreeNode[] pathNodes) 
    		throws IncorrectInputException {
    	
        checkInput(pathNodes);
        
        Path path = new Path(pathNodes);
        
        return path;
    }
    
    /**
     * Checks if it is possible to create a Path with the specified data. 
     * 
     * @param pathNodes
     * @throws IncorrectInputException incorrect element
     */
    public static void checkInput(TreeNode[] pathNodes) 
    		throws IncorrectInputException {
    	
    	List<Message> mList = new ArrayList<Message>();
        
        // A null or empty array passes without any message.
        if (pathNodes == null || pathNodes.length == 0) {
            return;
        }
        
        for (int i = 0; i < pathNodes.length; i++) {
        	if (pathNodes[i] == null) {
        	    String s = "Path node #" + (i+1) + "is null.";
        		mList.add(new Message(s, Message.Level.ERROR, null));
        	}
        }
    	
        if (mList.size() == 0) {
            return;
        }
        
        throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
    }
}
