package com.melbelor.reporting.drReport.reportEngine;

import com.melbelor.general.User;
import com.melbelor.reporting.HitList;
import com.melbelor.reporting.drReport.dataRelationship.Tree;

/**
 * The computing engine for creating reporting objects. Configure with EngineNodes.
 * Then execute can be used for running the query.
 * Later once the execution is done, data can be accessed hit by hit as DataNodes.
 **/

public class ReportEngine {
  EngineNodeTree engineNodeTree;
  DataNode currentRootDataNode;
  /**
   * currentHitPosIndex is the next hit position to read, and toHitPosIndex is the inclusive last
   * position.
   */
  int currentHitPosIndex = 0;
  int toHitPosIndex = 0;
  
/**
 *
 * @param user  User can be null for user-independent queries. Given user is used for security filters.
 */
  public ReportEngine(EngineNode[] nodes, Tree tree, HitList hitlist, int hitLevelIndex, User user) {
    engineNodeTree = new EngineNodeTree(nodes, tree, hitlist, hitLevelIndex, user);
    currentRootDataNode = null;
    currentHitPosIndex = 0;
    toHitPosIndex = 0;
  }
  
  /** executes query and procures data set needed for reporting. This doesn't allocate records in.
   * @param fromHitIndex which hit should be fetched first
   * @param toHitIndex last hit to be fetched, more than one hit can be fetched at a time
   **/
  public void execute(int fromHitIndex, int toHitIndex) {
    engineNodeTree.execute(fromHitIndex,toHitIndex);
    // The cursor restarts at fromHitIndex, and any node read ahead from an earlier run is dropped.
    currentHitPosIndex =fromHitIndex;
    this.toHitPosIndex =toHitIndex;
    currentRootDataNode = null;
  }
  
  public void closeSelecter(){
    engineNodeTree.closeSelecter();
  }
  
/**
 * calling this method is expensive, as it reads ahead to the next hit having data
 */
  public boolean hasNextHitDataNode() {
    // A node already read ahead is returned without reading further, so repeated calls do not skip
    // hits.
    if (currentRootDataNode != null) {
      return true;
    }
    if(currentHitPosIndex<=toHitPosIndex){
      // Each attempt consumes that position's rows, so the index moves on even when the result is
      // null. For example, a range of 3 to 5 tries 3, 4 and 5 and skips those without data.
      while(currentHitPosIndex<=toHitPosIndex){
        currentRootDataNode = engineNodeTree.getRootDataNode(currentHitPosIndex++);
        if(currentRootDataNode!=null)
          return true;
      }
      return false;
    }else{
      return false;
    }
  }
  
  public DataNode getNextHitDataNode() throws Exception {
    if(hasNextHitDataNode()){
      DataNode tempDataNode = currentRootDataNode;
      // Clearing the cache makes the next call read the following hit.
      currentRootDataNode = null;
      return tempDataNode;
    }else
      throw new Exception("Method hasNextHItDataNode() did not work properly.");
  }

  public String getHitKeyColumnName(int engineNodeIndex, int hitLevelIndex) {
    return engineNodeTree.getHitKeyColumnName(engineNodeIndex, hitLevelIndex);
  }

  public String getFromClause(int engineNodeIndex, String fieldId, int hitLevelIndex) {
    return engineNodeTree.getFromClause(engineNodeIndex, fieldId, hitLevelIndex);
  }


  public String getSortWhereClause(int engineNodeIndex, String fieldId) {
    return engineNodeTree.getSortWhereClause(engineNodeIndex, fieldId);
  }

  public String getSortColumnName(int engineNodeIndex, String fieldId) {
    return engineNodeTree.getSortColumnName(engineNodeIndex, fieldId);
  }

  public String getRemoveHitsColumnName(int engineNodeIndex, String fieldId) {
    return engineNodeTree.getRemoveHitsColumnName(engineNodeIndex, fieldId);
  }

  public boolean isGrouped(int engineNodeIndex) {
    return engineNodeTree.isGrouped(engineNodeIndex);
  }
}
