/*
 * Report session data that adds a tree, a usage and a hit level index to the base reporting data,
 * plus string accessors for node, field and position ids. The tree and usage are kept in fields.
 * The hit level index and the ids are stored as named element values through the base class
 * getters and setters. Reading the index falls back to the tree's default text when no index
 * element is stored.
 */
package com.melbelor.reporting.drReport;

import com.melbelor.general.User;
import com.melbelor.reporting.HitList;
import com.melbelor.reporting.ReportingData;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.navigator.ReportDefinition;

import javax.servlet.http.HttpSession;

public class DRReportData extends ReportingData implements
		DRReportDataInterface {

	private static final long serialVersionUID = 1L;

	public static final String AEREA_APPLNAME = "AEREA";

	/** Element key of the hit level index. */
	public static final String _HIT_LEVEL_INDEX_ = "hitLevelIndex";

	public static final String PNAM_TREE = "_tree";

	public static final String PNAM_NODE_ID = "nodeId";

	public static final String PNAM_FIELD_ID = "fieldId";

	public static final String PNAM_POS_INDEX = "positionIndex";

	public static final String PNAM_FILTER_VAL = "filterVal";

	public static final String FILTEREventVal = "eFV";

	public static final String PNAM_COL_DISPLAY = "colDisplay";

	public static final String PNAM_AGGREGATE_VAL = "aggregateValue";

	public static final String PNAM_INCLUDE_BOX = "includeInput";

	public static final String _BOX_ID_ = "boxId";

	public static final String _BOX_CHECKED_ = "boxChecked";

	/** The current tree */
	protected Tree tree = null;

	/** The current usage */
	protected XMLConstants.Usage usage;

	protected DRReportData(HttpSession session, String currentName,
			String fromUrl, User user) {
		super(session, currentName, fromUrl, user);
	}

	/**
	 * Passes the shared values to the base class first, then stores the index, tree and usage; the
	 * index is written as an element value, so getHitLevelIndex can read it even though the tree
	 * is set afterwards.
	 */
	protected void setApplicationDataValue(HitList hitList,
			String searchDomain, ReportDefinition reportDefinition,
			String userOutline, Long userId, Tree tree, XMLConstants.Usage usage,
			int hitLevelIndex) {
		super.setApplicationDataValue(hitList, searchDomain, reportDefinition,
				userOutline, userId);

		setHitLevelIndex(hitLevelIndex);
		setTree(tree);
		setCurrentUsage(usage);

	}

	@Override
	public Tree getTree() {
		return tree;
	}

	@Override
	public void setTree(Tree tree) {
		// Checked only when the JVM runs with assertions enabled.
		assert (tree != null);
		this.tree = tree;
	}

	@Override
	public XMLConstants.Usage getCurrentUsage() {
		return usage;
	}

	@Override
	public void setCurrentUsage(XMLConstants.Usage usage) {
		this.usage = usage;
	}

	@Override
	public int getHitLevelIndex() {
		// An empty element means no index was stored, so the tree's default text is used instead;
		// either text must parse as an int or Integer.parseInt throws NumberFormatException.
		// Example: after setHitLevelIndex(3) the element holds "3" and 3 is returned.
		String indexString = getElementValue(_HIT_LEVEL_INDEX_);
		if (indexString.length() == 0) {
			indexString = tree.getDefaultHitLevelIndexText();
		}
		return Integer.parseInt(indexString);
	}

	@Override
	public void setHitLevelIndex(int hitLevelIndex) {
		setElementValue(_HIT_LEVEL_INDEX_, String.valueOf(hitLevelIndex));
	}

	public String getNodeId() {
		return getElementValue(PNAM_NODE_ID);
	}

	public void setNodeId(String nodeId) {
		setElementValue(PNAM_NODE_ID, nodeId);
	}

	public String getFieldId() {
		return getElementValue(PNAM_FIELD_ID);
	}

	public void setFieldId(String fieldId) {
		setElementValue(PNAM_FIELD_ID, fieldId);
	}

	public String getPositionIndex() {
		return getElementValue(PNAM_POS_INDEX);
	}

	public void setPositionIndex(String index) {
		setElementValue(PNAM_POS_INDEX, index);
	}

}
