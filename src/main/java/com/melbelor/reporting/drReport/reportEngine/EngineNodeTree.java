package com.melbelor.reporting.drReport.reportEngine;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.reporting.HitList;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSet;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectFactory;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This is the actual tree of engineNodes that is created out of fields and data (config) information passed to DBHitReports Engine
 * It is in the format that addresses the tree structure of the data
 **/

public class EngineNodeTree {
  private EngineNode rootNode;
  private EngineNode[] engineNodes;
  private List<ConnectionWrapper> connections;
 
  /**
   * Each input node is stored at its own engine index. The indices must be unique and lie in
   * 0..length-1, or a slot stays null and the prepare loop fails.
   */
  EngineNodeTree(EngineNode[] inEngineNodes, Tree tree, HitList hitlist, int hitLevelIndex, User user) {
    String hitNodeId = tree.getHitNodeId(hitLevelIndex);
    ColumnSet colSet = DesignObjectFactory.create(tree.getNode(hitNodeId), user);
    rootNode = new EngineNode(-1, colSet);
    rootNode.setIsRootNode(true);

    //ALLOCATES SPACE to engineNodes, and adds all the input engineNodes to this array
    engineNodes = new EngineNode[inEngineNodes.length];
    for( int i = 0; i < inEngineNodes.length; i++) {
      int enIdx = inEngineNodes[i].getEngineNodeIndex();
      engineNodes[enIdx] = inEngineNodes[i];

      // Grouped nodes hang directly from the current root. If swapRootNodes replaces the root
      // later, it moves them over.
      if (inEngineNodes[i].isGrouped()) {
        inEngineNodes[i].setParentNode(rootNode);
        rootNode.addChildNode(inEngineNodes[i]);
      }
      else {
        TreeNode myTreeNode = inEngineNodes[i].getReferenceTreeNode();
        TreeNode myParentTNode = myTreeNode.getParentNode(hitLevelIndex);
        if (myParentTNode == null) { //at root level, there can be more than one root
          swapRootNodes(inEngineNodes[i]);
        }
        else {
          // When no ancestor in the tree has a usable engine node, the node falls back to being a
          // child of the root.
          boolean done = setRelationship(inEngineNodes[i], myParentTNode, inEngineNodes, hitLevelIndex);
          if (!done) {
            inEngineNodes[i].setParentNode(rootNode);
            rootNode.addChildNode(inEngineNodes[i]);
          }
        }
      }
    }

    // The dummy root is not in engineNodes, so it is prepared here. A root that replaced the dummy
    // is prepared in the loop below.
    if (rootNode.isDummyNode()) rootNode.prepareStatement(hitlist, hitLevelIndex); //the dummy root needs its own statement
    for (int i = 0; i < engineNodes.length; i++ ) {
      engineNodes[i].prepareStatement(hitlist, hitLevelIndex);
    }

  }

  /** called only at root level. If the current root is the dummy node and newRoot has no
   * restriction, newRoot replaces it and takes over its children; otherwise newRoot
   * becomes a child of the current root.
   **/
  private void swapRootNodes(EngineNode newRoot) {
    // Only the first top-level node without a restriction replaces the dummy, and it takes over
    // all the dummy's children. Later top-level nodes, or ones with restrictions, become children
    // of the root.
    if (rootNode.isDummyNode() && !newRoot.hasRestriction()) {
      List<EngineNode> rootChildren = rootNode.getChildNodes();
      for (int i = 0; i < rootChildren.size(); i++) {
        rootChildren.get(i).setParentNode(newRoot);
      }
      newRoot.addChildNodes(rootChildren);
      rootNode = newRoot;
      rootNode.setIsRootNode(true);
    }
    else {
      newRoot.setParentNode(rootNode);
      rootNode.addChildNode(newRoot);
    }
  }

  /** This method tries to set engineNode relationship by checking for a match
   * with ancestors of current tNode.
   * @param candidateEngineNodes engineNodes that could be possibly the parent of currentEngineNode
   * @param ancestorTreeNode ancestor treeNode of currentEngineNode to match against
   **/
  private static boolean setRelationship(EngineNode currentEngineNode, TreeNode ancestorTreeNode,
                                         EngineNode[] candidateEngineNodes, int hitLevelIndex) {
    assert currentEngineNode != null;
    assert ancestorTreeNode != null;
    for (int i = 0; i < candidateEngineNodes.length; i++) {
      // A node cannot be its own parent. Grouped candidates are skipped, so the search moves up to
      // the next ancestor and stops when there is none.
      if (candidateEngineNodes[i] == currentEngineNode) {
        continue;
      }
      String candidateTreeNodeId = candidateEngineNodes[i].getReferenceTreeNode().getNodeId();
      if (candidateTreeNodeId.equals(ancestorTreeNode.getNodeId())) {
        if (candidateEngineNodes[i].isGrouped()){
          continue;
        }
        currentEngineNode.setParentNode(candidateEngineNodes[i]);
        candidateEngineNodes[i].addChildNode(currentEngineNode);
        return true;
      }
    }
    TreeNode nextAncestorTreeNode = ancestorTreeNode.getParentNode(hitLevelIndex);
    if (nextAncestorTreeNode == null) return false;
      return setRelationship(currentEngineNode, nextAncestorTreeNode, candidateEngineNodes, hitLevelIndex);
  }
  
  void execute(int fromHitIndex, int toHitIndex) {
    int nNodes = engineNodes.length;
    // A dummy root runs its own query, so it counts as one more node.
    if (rootNode.getEngineNodeIndex() == -1) nNodes++;
    int nThreads = Math.min(Settings.REPORTING_NThreads, nNodes);
    // For example, with 8 threads configured and 3 nodes plus the dummy, 4 threads are used. Over
    // 500 hits, that drops to 2.
    if (toHitIndex-fromHitIndex > 500) {  //large hit ranges use at most two threads
      nThreads = Math.min(2, nThreads);
    }

    // NodeExec casts the worker thread to ConnectionThread, so the pool must use this factory.
    ConnectionThreadFactory threadFactory = new ConnectionThreadFactory(nThreads);
    ExecutorService executor = Executors.newFixedThreadPool(nThreads, threadFactory);
    CompletionService<NodeExec> completionService = new ExecutorCompletionService<NodeExec>(executor);

    int nExecutions = 0;
    if (rootNode.getEngineNodeIndex() == -1) {
      completionService.submit(new NodeExec(rootNode, fromHitIndex, toHitIndex));
      nExecutions++;
    }
    for( int i = 0; i < engineNodes.length; i++) {
      completionService.submit(new NodeExec(engineNodes[i], fromHitIndex, toHitIndex));
      nExecutions++;
    }
    // Tasks already submitted still run. Only new submissions are refused.
    executor.shutdown();

    RuntimeException lastException = null;

    try {
      // Takes exactly one result per submitted task. Every failure is printed, but only the last
      // one is rethrown.
      while (nExecutions-- > 0) {
        Future<NodeExec> completed = completionService.take();
        NodeExec nExec = completed.get();
        if (nExec.getException() != null) {
          lastException = nExec.getException();
          lastException.printStackTrace(System.err);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      e.printStackTrace();
    } catch (ExecutionException e) {
      Thread.currentThread().interrupt();
      e.printStackTrace();
    }

    // On failure this run's connections are closed, and the connections from the earlier run are
    // kept.
    if (lastException != null) {
      for (ConnectionWrapper con : threadFactory.getConnections()) ConnectionFactory.closeConnection(con);
      throw lastException;
    }
    
    //sync to make sure all is there
    if (rootNode.getEngineNodeIndex() == -1) {
      // Each node ran execute while holding its own lock. Taking that lock again here makes its
      // selecter state visible to this thread.
      synchronized (rootNode) { //just to be sure that we can see all the changes made by engine nodes threads
      }
    }
    
    for( int i = 0; i < engineNodes.length; i++) {
      synchronized (engineNodes[i]) { //just to be sure that we can see all the changes made by engine nodes threads
      }
    }
    
    // The previous run's connections are closed only after this run succeeds. The new ones stay
    // open because the selecters keep reading rows from them.
    List<ConnectionWrapper> newConnections = threadFactory.getConnections();
    if (connections != null) closeConnections();
    connections = newConnections;
  }
  
  protected void closeSelecter(){
    // Does nothing if there was no execute, or if this was already closed.
    if(connections == null) return;
    if (rootNode.getEngineNodeIndex() == -1) {
      rootNode.closeSelecter();
    }
    for(int i = 0; i < engineNodes.length; i++) {
      engineNodes[i].closeSelecter();
    }
    // Selecters are closed before the connections they read from.
    closeConnections(); // Selecters release resources allocated to connections
  }

  private void closeConnections() {
    List<ConnectionWrapper> connects = connections;
    // Clearing the field first makes a later closeSelecter call return early.
    connections = null;

    for (ConnectionWrapper con : connects) ConnectionFactory.closeConnection(con);
  }
  
  static class NodeExec implements Callable<NodeExec> {
    private final EngineNode en;
    private final int fromHitIndex;
    private final int toHitIndex;
    private RuntimeException throwable = null;
    
    NodeExec(EngineNode en, int fromHitIndex, int toHitIndex) {
      this.en = en;
      this.fromHitIndex = fromHitIndex;
      this.toHitIndex = toHitIndex;
    }

    @Override
    public NodeExec call() {
      ConnectionThread ct = (ConnectionThread)Thread.currentThread();
      // Runtime exceptions are stored instead of thrown, so get() returns normally and execute
      // finds them through getException.
      synchronized (en) {
        try {
          en.execute(ct.getConnection(), fromHitIndex, toHitIndex); //create resultSet and records
        }
        catch(RuntimeException e) {
          throwable = e;
        }
      }
      return this;
    }
    
    RuntimeException getException() {
      return throwable;
    }
  }
  
/**
 * create the first dataNode resource to be used for next hit data node
 */
  DataNode getRootDataNode(int hitPosIndex) {
    // Every node must consume this hit's rows even when the root has none, or its later reads fall
    // out of step. The maps must be filled before getDataNodes reads them.
    if (rootNode.isDummyNode()) rootNode.prepareDataByParentMap(hitPosIndex);

    for (int i = 0; i < engineNodes.length; i++) {
      engineNodes[i].prepareDataByParentMap(hitPosIndex);
    }
    
    List<DataNode> dataNodes = rootNode.getDataNodes(null);
    // Null means the root has no record for this hit, only the empty placeholder.
    if (dataNodes.size() == 0 || !dataNodes.get(0).hasRecord()) return null;
    return dataNodes.get(0);
  }

  String getHitKeyColumnName(int engineNodeIndex, int hitLevelIndex) {
    // Engine indices start at 0, so the dummy root (-1) cannot be reached here.
    EngineNode engineNode = engineNodes[engineNodeIndex];
    return engineNode.getHitKeyColumnName(hitLevelIndex);
  }

  String getFromClause(int engineNodeIndex, String fieldId, int hitLevelIndex) {
    EngineNode engineNode = engineNodes[engineNodeIndex];
    return engineNode.getFromClause(fieldId, hitLevelIndex);
  }

  String getSortWhereClause(int engineNodeIndex, String fieldId) {
    EngineNode engineNode = engineNodes[engineNodeIndex];
    return engineNode.getSortWhereClause(fieldId);
  }

  String getSortColumnName(int engineNodeIndex, String fieldId) {
    EngineNode engineNode = engineNodes[engineNodeIndex];
    return engineNode.getSortColumnName(fieldId);
  }

  String getRemoveHitsColumnName(int engineNodeIndex, String fieldId) {
    EngineNode engineNode = engineNodes[engineNodeIndex];
    return engineNode.getRemoveHitsColumnName(fieldId);
  }

  boolean isGrouped(int engineNodeIndex) {
    EngineNode engineNode = engineNodes[engineNodeIndex];
    return engineNode.isGrouped();
  }
}
