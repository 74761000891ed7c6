/*
 * Accessors for the tree, current usage and hit level index of a report data object; DRReportData
 * implements them and keeps the index as a string element.
 */
package com.melbelor.reporting.drReport;

import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;

public interface DRReportDataInterface {

	public abstract Tree getTree();

	public abstract void setTree(Tree tree);

	public abstract XMLConstants.Usage getCurrentUsage();

	public abstract void setCurrentUsage(XMLConstants.Usage usage);

	public abstract int getHitLevelIndex();

	public abstract void setHitLevelIndex(int hitLevelIndex);

}
