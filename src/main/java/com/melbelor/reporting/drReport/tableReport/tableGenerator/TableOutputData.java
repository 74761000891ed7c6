/*
 * Holds the state of one table report's output: the table design, a page navigator fixed at 100
 * hits per page, and the engine, column sets, page scripts and column map that other code stores
 * through setters. Each constructor first resolves the design. It then passes the design's tree,
 * access flag and privilege id to setApplicationDataValue, so the design must be known before the
 * inherited report data is set. The design comes from one of three places: the designer's working
 * copy, a saved design looked up by the report definition's format id, or a default built from the
 * tree.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.general.User;
import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.drReport.reportEngine.ReportEngine;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignHandler;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignSavingHandler;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSet;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectFactory;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TableDesign;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.column.HTMLColumn;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.column.HTMLColumnSet;
import com.melbelor.reporting.navigator.PageNavigatorData;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.reporting.navigator.ReportServlet;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableOutputData extends DRReportData implements ReportOutputDataInterface {

	private static final long serialVersionUID = 1L;
	/**
	 * Hits per page given to the navigator in both constructors; the toolbar later marks the
	 * matching page-size option as selected.
	 */
	private static final int HITPerPage = 100;

	private PageNavigatorData pageNavData;
	TableDesign tableDesign = null;

	ReportEngine reportEngine = null;
	HTMLColumnSet[] htmlColumnSets = null;
	String headJavascripts = null;
    Map<Integer, List<HTMLColumn>> htmlColsByEngineNodeMap;
    
	public TableOutputData(DRReportData data, ReportDefinition rf) {
		super(data.getSession(), TableGenerator.class.getName(), data
				.getServerUrl(), data.getUser());
		this.pageNavData = new PageNavigatorData(ReportServlet.REPORTFrameSet,
				TableGenerator.DEFAULTReportDefinition, HITPerPage, null);
		
		// A designer session uses a clone of its working design. If cloning fails, the messages
		// are kept on the designer data and a default design over the current tree is used
		// instead, so the report still opens.
		if (data instanceof TableDesignerData) {
			TableDesignerData tdData = (TableDesignerData) data;
			try {
				this.tableDesign = tdData.getDesignHandler()
						.getTableDesignClone(data.getUser());
			} catch (IncorrectInputException e) {
				tdData.addMessages( e.getMessages());
				this.tableDesign = createDefaultDesign(data.getTree(), data.getHitLevelIndex(), data.getUser());
			}
		} else {
			// Any id other than the temporary one is parsed as a long, so a non-numeric id throws
			// NumberFormatException before the inherited data is set.
			String designId = rf.getReportFormatId();
			if (TableDesign.TEMPORARYDesignId.equals(designId))
				this.tableDesign = createDefaultDesign(data.getTree(), data.getHitLevelIndex(), data.getUser());
			else this.tableDesign = TableDesignSavingHandler.retrieveSavedDesign(Long
					.parseLong(designId), this);
		}
		
		// The tree passed on is the design's own tree, while the hit level index is taken
		// unchanged from the incoming data.
		super.setApplicationDataValue(data.getCurrentHitList(), data.getSearchDomain(), rf, 
				tableDesign.getAccessLevelFlag(), tableDesign.getAccessPrivilegeId(), tableDesign.getTree(), 
				XMLConstants.Usage.REPORT, data.getHitLevelIndex());
		
	}

	public TableOutputData(ReportingDataInterface data, ReportDefinition rf) {
		super(data.getSession(), TableGenerator.class.getName(), data.getServerUrl(), data
				.getUser());
		this.pageNavData = new PageNavigatorData(ReportServlet.REPORTFrameSet, TableGenerator.DEFAULTReportDefinition,
				HITPerPage, null);
		// This constructor always loads a saved design, so the format id must be numeric; the
		// temporary design id is not handled here.
		String designId = rf.getReportFormatId();
		this.tableDesign = TableDesignSavingHandler.retrieveSavedDesign(Long.parseLong(designId), this);

		Tree dTree = tableDesign.getTree();
		String hlType = data.getCurrentHitList().getHitlistType();
		// The hit list type is split at its last dot into table and column, so "A.B.C" gives table
		// "A.B" and column "C". A type with no dot makes lastIndexOf return -1 and substring throw
		// StringIndexOutOfBoundsException.
		int lastIndexOf = hlType.lastIndexOf('.');
		String table = hlType.substring(0, lastIndexOf);
		String col = hlType.substring(lastIndexOf + 1, hlType.length());
		// The index is looked up in the design's tree, which is also the tree handed to
		// setApplicationDataValue below.
		int hitLevelIdx = dTree.getHitLevelIndex(table, col);
		super.setApplicationDataValue(data.getCurrentHitList(), data.getSearchDomain(), rf, 
				tableDesign.getAccessLevelFlag(), tableDesign.getAccessPrivilegeId(), dTree, 
				XMLConstants.Usage.REPORT, hitLevelIdx);
	}

	/** The default design of the tree: a column set of the hit node and one of each node below it. */
	private static TableDesign createDefaultDesign(Tree tree, int hitLevelIndex, User user) {
		List<DesignObjectInterface> objects = new ArrayList<DesignObjectInterface>();
		String hitNodeId = tree.getHitNodeId(hitLevelIndex);
		// A node is kept when walking up its parent chain reaches the hit node, so the result is
		// the hit node and every node beneath it, in the order getNodes returns them. Nodes on
		// other branches walk up to null and are skipped.
		for (TreeNode node : tree.getNodes()) {
			TreeNode n = node;
			while (n != null && !n.getNodeId().equals(hitNodeId)) n = n.getParentNode();
			if (n == null) continue;
			ColumnSet colSet = DesignObjectFactory.create(node, user);
			TableDesignHandler.excludeSecondaryColumns(colSet);
			objects.add(colSet);
		}
		TableDesign design = new TableDesign(tree, -1, null, null, null, objects);
		design.isSaved();
		return design;
	}

	/**
	 * This method implements {@link ReportOutputDataInterface}.getNavigatorData
	 */
	@Override
	public PageNavigatorData getNavigatorData() {
		return this.pageNavData;
	}

	/**
	 * Returns a clone for the user. If cloning fails, the messages are added to this data and the
	 * held design itself is returned, so changes made to that result reach this report's own
	 * design.
	 */
	public TableDesign getTableDesign(User user) {
		try {
			return this.tableDesign.getClone(user);
		} catch (IncorrectInputException e) {
			addMessages(e.getMessages());
			return tableDesign;
		}
	}

	public ReportEngine getReportEngine() {
		return reportEngine;
	}

	public void setReportEngine(ReportEngine engine) {
		reportEngine = engine;
	}

	public HTMLColumnSet[] getHtmlColumnSets() {
		return htmlColumnSets;
	}

	public void setHTMLColumnSets(HTMLColumnSet[] columnSets) {
		htmlColumnSets = columnSets;
	}
	
	public String getPageJavascripts() {
		return headJavascripts;
	}
	
	public void setPageJavascripts(String javascripts) {
		// Null is stored as an empty string, so after any call the getter returns text; before the
		// first call it still returns null.
		if (javascripts==null) headJavascripts = "";
		else headJavascripts = javascripts;
	}
	
	public Map<Integer, List<HTMLColumn>> getHtmlColsByEngineNodeMap() {
        return htmlColsByEngineNodeMap;
    }

    public void setHtmlColsByEngineNodeMap(Map<Integer, List<HTMLColumn>> htmlColsByEngineNode) {
        this.htmlColsByEngineNodeMap=htmlColsByEngineNode;
    }

    @Override
    public void logOpenNewReport(String task, Long time){
		// Unlike the export icon's log entry, which records the report id, this entry records the
		// tree id along with the user's database id and the report name.
		LogHelper.logTask(getUser().getUserDBId(), "AEREA",getTree().getTreeId(),
		          task, getReportDefinition().getReportName(), time);
	}
}
