package com.melbelor.reporting.drReport.reportEngine;

import com.melbelor.Settings;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.DADataType;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.reporting.HitList;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSet;
import com.melbelor.utility.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EngineNode stores report configuration and provides access to database, so records can be fetched
 **/

public class EngineNode {
  //some constants required by Engine
  //-- related to column positions in return hit list
  
  private static final String HIT_ORDER_COL = "ht.hit_order";
  private static final String HIT_KEY_COL   = "ht.hit_id";
  public  static final String SORT_COL_ALIAS = "SORTCol";
  /**
   * Record column layout: 0 hit order, 1 hit key, 2 primary key, 3 parent key, and data from 4 on.
   * compileSQL and compileRootSQL must select in this order.
   */
  private static final int    HIT_POS_COL_IDX = 0;
  public  static final int PRIM_KEY_COL_IDX = 2;
  public  static final int PARENT_KEY_COL_IDX = 3;
  public  static final int FIRST_DATA_COL_IDX = 4;
  
  /**
   * Upper bound for the JDBC fetch size set in execute.
   */
  private static final int MAX_FETCH_SIZE = 250;

  // configuration information for report which includes all the columns in report
  private final Integer        myIndex; //-1 if this is a dummy node, don't do anything with it
  private final ColumnSet             columnSet;
  private boolean             isRootNode;
  private EngineNode          parentNode;
  private List<EngineNode>    childNodes;
  
  // engine creates following
  private List<Integer>       dbColumnIndice; //list of index starting from EngineNode.FIRST_DATA_COL_IDX
  private SQLStatement        sqlStmt; //data columns of this statement's sql start at FIRST_DATA_COL_IDX

  // engine uses the following (on execution)
  private Selecter            dataSelecter;
  private final Map<Long, List<Record>> recordByParentKeyLkup;

  //public methods, to be used by Engine
  /** an engineNodeIndex of -1 marks a dummy node
   **/
  public EngineNode(Integer engineNodeIndex, ColumnSet designColumnSet) {
    myIndex      = engineNodeIndex;
    columnSet    = designColumnSet;
    isRootNode   = false;
    parentNode   = null;
    childNodes   = new ArrayList<EngineNode>();
    dbColumnIndice = null; //is set in the method getSelectedDBColumnsText(), on invocation
    recordByParentKeyLkup = new HashMap<Long, List<Record>>();
  }

/** creates necessary sql statement as part of the Engine creation
 **/
  void prepareStatement(HitList hitlist, int hitLevelIndex) {
    String sql;
    // A dummy node (index -1) gets a query that only lists the hits. It has no column set query of
    // its own.
    if (myIndex.intValue() == -1) {
      sql = compileRootSQL(hitlist);
    }
    else {
      sql = compileSQL(hitlist, hitLevelIndex);
    }

    // The two INT types bind the two placeholders of "between ? and ?", which execute fills with
    // fromHit and toHit.
    DADataType[] dataTypes = new DADataType[]{DADataType.INT, DADataType.INT};
    sqlStmt = SQLStatement.createStatement(sql, dataTypes, null);

  }
  
  TreeNode getReferenceTreeNode() {
    return columnSet.getTreeNode();
  }

/** @return engineNodeIndex set at initiation (this is a manufactured index
 *  starting from zero */
  public int getEngineNodeIndex() {
    return myIndex.intValue();
  }

  public boolean isDummyNode() {
    return (myIndex.intValue() == -1) ? true : false;
  }

  public boolean isRootNode(){
    return isRootNode;
  }

  public void setIsRootNode(boolean isRootNode){
    this.isRootNode = isRootNode;
  }

  public int getFieldCount() {
    return columnSet.getIncludedColumnCount();
  }

  protected boolean hasRestriction() {
    return columnSet.hasRestriction();
  }

  void setParentNode(EngineNode node) {
    parentNode = node;
  }

  public EngineNode getParentNode() { return parentNode;}

  public boolean hasChildren() {
    if (childNodes.size() == 0) return false;
    return true;
  }

  public List<EngineNode> getChildren(){
    return childNodes;
  }

  void addChildNode(EngineNode node) {
    childNodes.add(node);
  }

  void addChildNodes(List<EngineNode> nodes) {
    if (nodes == null) return;
    for( int i = 0; i < nodes.size(); i++) {
      childNodes.add(nodes.get(i));
    }
  }

  public List<EngineNode> getChildNodes() {
    return childNodes;
  }

  public boolean isGrouped() {
    return columnSet.isAggregateAllColumns();
  }

  /** @return name of the parent key column to this node
   **/
  private String getParentKeyColumnName(int hitLevelIndex) {
    // The literal text "null" is put into the select list, so the parent key column comes back as
    // SQL null.
    if (parentNode == null) return "null";
    TreeNode parentTreeNode = parentNode.columnSet.getTreeNode();
    return columnSet.getTreeNode().getAncestorKey(hitLevelIndex, parentTreeNode);
  }

/** @return the column index in the fetched records of the given design column **/
  public int getDBColumnIndex(int designColumnIndex) {
    // dbColumnIndice is only set once compileSQL has run, so a dummy node or an unprepared node
    // has no mapping here.
    return dbColumnIndice.get(designColumnIndex).intValue();
  }

  void execute(ConnectionWrapper con, int fromHit, int toHit) {
    Object[] params = new Integer[]{fromHit, toHit};

    dataSelecter = Selecter.factory(con, sqlStmt); 
    long sTime = System.currentTimeMillis();
    dataSelecter.select(params);
    // Fetch size is only changed for ranges over 64 hits and is capped at MAX_FETCH_SIZE. For
    // example, 100 hits gives 100 and 1000 hits gives 250.
    if (toHit - fromHit > 64) {
      dataSelecter.setFetchSize(Math.min(toHit - fromHit, MAX_FETCH_SIZE));
    }
    // This call is inside the timed span, so the measured time covers more than the select call.
    dataSelecter.hasNext();
    sTime = System.currentTimeMillis() - sTime;

    // Logging happens only when the threshold is positive, the query took longer than it, and the
    // range is at most 1000 hits.
    if (Settings.REPORTING_ReportPrintQueryMinTime > 0L &&
        sTime > Settings.REPORTING_ReportPrintQueryMinTime &&
        toHit - fromHit <= 1000
    ) {
      LogHelper.LOG.info(String.format("Long Report query (%fsec):\n%s\n", sTime/1000., sqlStmt));
    }
    
  }
  
  protected void closeSelecter() {
    if(dataSelecter != null) dataSelecter.close();
  }

  private String compileSQL(HitList hitlist, int hitLevelIndex) {
    String hitKeyCol = columnSet.getHitKey(hitLevelIndex);
    
    String primKeyCol = columnSet.getPrimaryKey();
    String parentKeyCol = getParentKeyColumnName(hitLevelIndex);
    
    StringBuilder sb = new StringBuilder(500);
    
    sb.append("select distinct\n   ")
      .append(HIT_ORDER_COL).append(", ");
    
    // For an aggregated node the hit id fills the hit key, primary key and parent key positions.
    // Rows are grouped per hit, so children look up this node's data by hit id.
    if (columnSet.isAggregateAllColumns()) {
      sb.append(HIT_KEY_COL).append(", ")
        .append(HIT_KEY_COL).append(", ")
        .append(HIT_KEY_COL);
    }
    else {
      sb.append(hitKeyCol).append(", ")
        .append(primKeyCol).append(", ")
        .append(parentKeyCol);
    }

    // This call must stay here. It fills dbColumnIndice as a side effect, and getDBColumnIndex
    // depends on that.
    sb.append("\n   ,").append(getSelectedDBColumnsText()) //also assigns field Id columns indices
        .append("\nfrom ").append(columnSet.getFromClause(hitLevelIndex))
          .append("\n   inner join ").append(hitlist.getHitlistTableName()).append(' ').append("ht").append(" on ").append(hitKeyCol).append(" = ").append(HIT_KEY_COL)
        .append("\nwhere ");
    // With an empty where clause the "and" is left out, so the hit order range is the only
    // condition.
    if (columnSet.getWhereClause().length() > 0) {
      sb.append(columnSet.getWhereClause()).append("\n  and ");
    }

    sb.append(HIT_ORDER_COL).append(" between ? and ?");

    if (columnSet.isAggregateAllColumns()) {
      sb.append("\ngroup by ").append(HIT_KEY_COL).append(", ").append(HIT_ORDER_COL)
        .append("\norder by ").append(HIT_ORDER_COL);
    }
    else {
      // Rows are sorted by hit order first. This keeps one hit's rows together, which
      // prepareDataByParentMap needs.
      sb.append("\norder by ").append(HIT_ORDER_COL).append(',').append(hitKeyCol);
    }

    return sb.toString();
  }
  
  private String getSelectedDBColumnsText() {
    dbColumnIndice = new ArrayList<Integer>();
    String selectText = columnSet.getIncludedDBColumns(dbColumnIndice);

    //adjust indices to leave room for separately fetched columns (hit_order, hit, prim_key, paren_key)
    for (int i = 0; i < dbColumnIndice.size(); i++) {
      // Shifts past the four fixed columns. For example, design index 0 becomes record column 4.
      Integer index = dbColumnIndice.get(i) + FIRST_DATA_COL_IDX;
      dbColumnIndice.set(i, index);
    }

    return selectText;
  }

  private static String compileRootSQL(HitList hitlist) {
    // hit_order, hit, prim_key, parent_key (null)
    StringBuilder sb = new StringBuilder(300);
    
    // hit_id is selected twice so that the primary key position holds the hit id. The alias keeps
    // the column names distinct, and the parent key is null.
    sb.append("select\n   ").append("hit_order").append(", ").
                            append("hit_id").append(", ").
                            append("hit_id").append(" as hit_id2, ").
                            append("null");
    sb.append("\nfrom ").append(hitlist.getHitlistTableName()).
       append("\nwhere ").append("hit_order").append(" between ? and ?");

    sb.append("\norder by ").append("hit_order").append(", ").append("hit_id");

    return sb.toString();
  }
  
/**
 * assumes selection is currently on the hit HIT_POS_COL_IDX
 * uses that to partition recordByParentKey map
 * @param hitPosIndex
 */
  void prepareDataByParentMap(int hitPosIndex) {//let move on if record is not found
    // Reads only the rows of hitPosIndex. The first row of a later hit is pushed back for the next
    // call, so calls must come in increasing hit order. A hit with no rows leaves the map empty.
    recordByParentKeyLkup.clear();

    while (dataSelecter.hasNext()) {
      Record rec = dataSelecter.next();
      if (rec.getInt(HIT_POS_COL_IDX) != hitPosIndex) {
        dataSelecter.pushBack(rec);
        break;
      }
      
      Long parentKey = rec.getLong(PARENT_KEY_COL_IDX);
      // On a root node a parent key of 0 is filed under null, which is the key getRootDataNode
      // asks for. On other nodes the row is filed under its own primary key.
      if (parentKey == 0L) {
        if(isRootNode){
          parentKey = null;//so that data without parent is posted under root datanode
        }else{
          parentKey = rec.getLong(PRIM_KEY_COL_IDX); //self is the parent (identifier could be null too)
        }
      }
      List<Record> recs = recordByParentKeyLkup.get(parentKey);
      if (recs == null) {
        recs = new ArrayList<Record>();
        recordByParentKeyLkup.put(parentKey, recs);
      }
      recs.add(rec);
    }
  }

/**
 *
 * @param parentKey null is accepted
 */
  List<DataNode> getDataNodes(Long parentKey) {
    // Builds a node for each row and asks every child for the rows keyed by that row's primary
    // key. When no rows match, one placeholder node with no record is returned.
    List<Record> recs = recordByParentKeyLkup.get(parentKey);
    if (recs == null) return getEmptyDataNodes();
    
    List<DataNode> dataNodes = new ArrayList<DataNode>();
    for (int i = 0; i < recs.size(); i++) {
      Long primKey = recs.get(i).getLong(PRIM_KEY_COL_IDX);

      Map<EngineNode, List<DataNode>> childDatNodeByEngNodeLkup = new HashMap<EngineNode, List<DataNode>>();
      
      for (int j = 0; j < childNodes.size(); j++) {
        EngineNode childEngineNode = childNodes.get(j);
        List<DataNode> childDataNodes = childEngineNode.getDataNodes(primKey);
        childDatNodeByEngNodeLkup.put(childEngineNode, childDataNodes);
      }
      DataNode dataNode = new DataNode(this, recs.get(i), childDatNodeByEngNodeLkup);
      dataNodes.add(dataNode);
    }
    return dataNodes;
  }

  /**
   * Always returns exactly one node with a null record, with children built the same way, so the
   * node structure stays complete.
   */
  private List<DataNode> getEmptyDataNodes() {
    Map<EngineNode, List<DataNode>> childDatNodeByEngNodeLkup = new HashMap<EngineNode, List<DataNode>>();
    List<DataNode> dataNodes = new ArrayList<DataNode>();

    for (int j = 0; j < childNodes.size(); j++) {
      EngineNode childEngineNode = childNodes.get(j);
      List<DataNode> childDataNodes = childEngineNode.getEmptyDataNodes();
      childDatNodeByEngNodeLkup.put(childEngineNode, childDataNodes);
    }

    DataNode dataNode = new DataNode(this, null, childDatNodeByEngNodeLkup);
    
    dataNodes.add(dataNode);

    return dataNodes;
  }

  String getFromClause(String fieldId, int hitLevelIndex) {
    return columnSet.getFromClause(hitLevelIndex, fieldId);
  }

  String getHitKeyColumnName(int hitLevelIndex) {
    return columnSet.getHitKey(hitLevelIndex);
  }

  String getSortWhereClause(String fieldId) {
    return columnSet.getWhereClause(fieldId);
  }
/**
 * could return null if no sorting required
 * @param fieldId
 */
  String getSortColumnName(String fieldId) {
    return columnSet.getColumn(fieldId).getSortColumn();
  }

  String getRemoveHitsColumnName(String fieldId) {
    return columnSet.getColumn(fieldId).getRemoveHitsColumn();
  }

}
