/*
 * A node in the data tree for a report run. It pairs an EngineNode with an optional Record and
 * groups its child DataNodes by child EngineNode. Nodes are built bottom-up: the constructor
 * receives finished children and points their parent links back at itself. Accessors read key and
 * design-column values from the record, and getMaxGroupDescendentCount recursively computes and
 * caches the size of the widest child group.
 */
package com.melbelor.reporting.drReport.reportEngine;

import com.melbelor.io.dataAccess.Record;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataNode {

    EngineNode engineNode;
    Record dataRecord;
    DataNode parentDataNode;
    Map<EngineNode, List<DataNode>> childDataNodesByEngineNodeMap;
    boolean hasChildren;
    int myMaxDescendentCount = 0;

    /**
     * The map is kept as passed, not copied. hasChildren reflects only whether the map has any
     * keys, so a key mapped to an empty list still counts as having children.
     */
    public DataNode(EngineNode engineNode, Record dataRecord, Map<EngineNode, List<DataNode>> childDataNodesMap) {
        assert engineNode != null;
        assert childDataNodesMap != null;
        this.engineNode = engineNode;
        this.dataRecord = dataRecord;
        parentDataNode = null;
        hasChildren = true;
        if (childDataNodesMap.size() == 0) {
            hasChildren = false;
        }
        childDataNodesByEngineNodeMap = childDataNodesMap;
        Iterator<List<DataNode>> it = childDataNodesByEngineNodeMap.values().iterator();
        while (it.hasNext()) {
            List<DataNode> dnList = it.next();
            for (int i = 0; i < dnList.size(); i++) {
                // Children must be complete before their parent is constructed, since this is the
                // only place their parent is set.
                dnList.get(i).setParentNode(this);
            }
        }
    }

    private void setParentNode(DataNode parentNode) {
        parentDataNode = parentNode;
    }

    public Integer getEngineNodeIndex() {
        return engineNode.getEngineNodeIndex();
    }

    public Record getRecord() {
        return dataRecord;
    }

    public long getParentKeyValue() {
        return dataRecord.getLong(EngineNode.PARENT_KEY_COL_IDX);
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public Iterator<List<DataNode>> getChildren() {
        return childDataNodesByEngineNodeMap.values().iterator();
    }

    public List<DataNode> getChildren(EngineNode node) {
        return childDataNodesByEngineNodeMap.get(node);
    }

    public boolean engineNodeHasChildren() {
        return engineNode.hasChildren();
    }

    public List<EngineNode> getEngineNodeChildren() {
        return engineNode.getChildNodes();
    }

    /**
     * Get the largest group of children (= the largest list) and return summ the size of allsubGroups (=the size of all sub list)
     * @return an integer
     */
    public int getMaxGroupDescendentCount() {

        // A cached positive count is returned directly. A result of 0 is never cached, so a node
        // whose child lists are all empty recomputes each time.
        if (myMaxDescendentCount > 0) {
            return myMaxDescendentCount;
        }

        if (childDataNodesByEngineNodeMap.size() == 0) {
            // A leaf counts as one row.
            return 1;
        }

        int maxGroupDescendentCount = 0;
        Iterator<List<DataNode>> childListIterator = childDataNodesByEngineNodeMap.values().iterator();
        while (childListIterator.hasNext()) {
            int groupDescendentCount = 0;
            //each childList is a set of children of this Node which correpond to one EngineNodeChild (they have the same EngineNodeIndex)
            List<DataNode> childList = childListIterator.next();
            // Example: a group of two leaves sums to 2, and a group of three leaves sums to 3, so
            // the node returns 3, the largest group's total.
            for (int i = 0; i < childList.size(); i++) {
                //sum the size all all child list
                groupDescendentCount += childList.get(i).getMaxGroupDescendentCount();
            }
            //is this list larger than thelast  largest list
            if (groupDescendentCount > maxGroupDescendentCount) {
                maxGroupDescendentCount = groupDescendentCount;
            }
        }
        myMaxDescendentCount = maxGroupDescendentCount;
        return maxGroupDescendentCount;
    }

    public boolean hasRecord() {
        return dataRecord != null;
    }

    public String getPrimaryKeyValue() {
        if (dataRecord == null) {
            return ("");
        }
        return (dataRecord.getStrg(EngineNode.PRIM_KEY_COL_IDX));
    }

    private static final String[] ArrayWithOneEmptyString = {""};

    public String[] getDataValues(int designColumnIndex, int nDBColumns) {

        // Without a record, the same shared one-element array is returned whatever nDBColumns is.
        if(dataRecord == null) return ArrayWithOneEmptyString;

        // The design column maps to the first of nDBColumns consecutive record columns, which are
        // read in order.
        int dbColIndex = engineNode.getDBColumnIndex(designColumnIndex);
        String[] vals = new String[nDBColumns];
        for (int i = 0; i < nDBColumns; i++) {
            vals[i] = dataRecord.getStrg(dbColIndex++);
        }

        return vals;
    }

    public String getDataValue(int designColumnIndex) {
        if(dataRecord == null) return "";
        int dbColIndex = engineNode.getDBColumnIndex(designColumnIndex);
        return dataRecord.getStrg(dbColIndex);
    }

    public String getContent() {
        // The text is the reference node's id and name. A real record adds record columns 4 and 3;
        // a dummy node's record adds column 2.
        String content = engineNode.getReferenceTreeNode().getNodeId() + '/' + engineNode.getReferenceTreeNode().getNodeName();
        if (dataRecord != null && !engineNode.isDummyNode()) {
            content += " : " + dataRecord.getStrg(4) + " : " + dataRecord.getStrg(3);
        } else if (dataRecord != null && engineNode.isDummyNode()) {
            content += " : " + dataRecord.getStrg(2) + " : dummy RootNode";
        }
        return content;
    }


}
