/*
 * Holds the table designer's state for a session, adding a design handler, a saving handler and a
 * pending open command to DRReportData. Both constructors call initParameters, which maps the
 * frame-set, tree and editor handlers to the servlet's three frames and builds the design handler
 * from the inherited tree field. handleSavingEvent delegates the save, then refreshes the report
 * definition and access settings from form elements. getTableDesignerData is the entry point from
 * other report screens. It reuses the session's designer data unless the tree differs, takes the
 * design and access settings from table output data, and pushes the caller's hits, tree and usage
 * into the result.
 */
package com.melbelor.reporting.drReport.tableReport.designer;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.applicationTree.JSTreeHandler;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TDControlConstants;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignHandler;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignSavingHandler;
import com.melbelor.reporting.drReport.tableReport.designer.model.TableDesign;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.TableOutputData;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletDataInterface;

import javax.servlet.http.HttpSession;

public class TableDesignerData extends DRReportData {
	private static final long serialVersionUID = 1L;
	private TableDesignHandler designHandler;
	private TableDesignSavingHandler savingHandler;
	/**
	 * Set by EditorFrameHandler when an open-report event arrives and the design has included
	 * objects; null until then.
	 */
	String openCommand = null;

	public TableDesignerData (HttpSession session, String dataId, String serverUrl, User user) {
		super(session, dataId, serverUrl, user);
		initParameters();
	}

	/**
	 * Uses the servlet class name as the data id instead of the source's id. It copies the source
	 * tree before initParameters so that the design handler is built on that tree.
	 */
	private TableDesignerData (DRReportData data) {
		super(data.getSession(), TableDesignerServlet.class.getName(),
			data.getServerUrl(), data.getUser());
		setTree( data.getTree() );
		initParameters();
	}

	private void initParameters() {
		usage = XMLConstants.Usage.REPORT;
		//Server frame set output.
		FrameSetHandler frameSetHandler = new FrameSetHandler();
		//Editor frame
		EditorFrameHandler editorHandler = new EditorFrameHandler();
		//Tree 
		JSTreeHandler treeHandler = new JSTreeHandler( getId(), Long.toString(getTransationSequence()), 
				TableDesignerServlet.REL_URL, TDControlConstants.DesignAction.OPEN_DESIGN.toString(), 
				TableDesignerServlet.TREE_FRAME.getId(), TableDesignerServlet.EDITOR_FRAME.getId(),
				TableDesignerServlet.EDITOR_FRAME.getName());
		
		addEventHandler( TableDesignerServlet.MAIN_FRAME, frameSetHandler );
		addEventHandler( TableDesignerServlet.TREE_FRAME, treeHandler );
		addEventHandler( TableDesignerServlet.EDITOR_FRAME, editorHandler );

		// Takes the tree field as it is at this point, so in the private constructor the tree must
		// be set first.
		designHandler = new TableDesignHandler( tree);
		savingHandler = new TableDesignSavingHandler();
	}

	public void handleSavingEvent(TableDesignSavingHandler.TDSaveEvent tableSavingEvent) {
		// The save runs first; the definition fields below are read from the state it leaves
		// behind.
		savingHandler.handleInput(this, tableSavingEvent.toString());
		ReportDefinition rd = null;
		String accessLevelFlag = null;
		Long accessPrivilegeId = null;
		
		long currentDesignId = designHandler.getDesignId();
		// Design id -1 clears the definition and both access values. Any other id builds a
		// definition in group "drtbl" named from old_designName; for example, id 42 gives report
		// id "42".
		if (currentDesignId == -1 ) {
			rd = null;
			accessLevelFlag = null;
			accessPrivilegeId = null;
		} else {
			String groupId = "drtbl";
			String reportId = String.valueOf(currentDesignId);
			String reportName = getElementValue("old_designName");
			rd = new ReportDefinition(groupId, reportId, reportName);
			accessLevelFlag = getElementValue("accessLevel");
			// An empty accessPrivId leaves the privilege id null; a non-numeric value throws
			// NumberFormatException.
			if (getElementValue("accessPrivId").length() > 0) {
				accessPrivilegeId = Long.parseLong( getElementValue("accessPrivId"));
			}
		}
		super.setApplicationDataValue( getCurrentHitList(), getSearchDomain(), rd, 
			accessLevelFlag, accessPrivilegeId);
	}

	public TableDesignHandler getDesignHandler() {
		return designHandler;
	}

	@Override
	public String getReportId() {
		// Uses the same "drtbl" group as handleSavingEvent; design id 42 gives "drtbl/42" and -1
		// gives "drtbl/-1".
		long id = designHandler.getDesignId();
		return "drtbl/"+ id;
	}

	public String getOpenCommand() {
		return openCommand;
	}

	public void setOpenCommand(String command) {
		this.openCommand = command;
	}

	public boolean hasIncludedDesignObjects() {
		return designHandler.hasIncludedDesignObjects();
	}

	public static TableDesignerData getTableDesignerData( DRReportData applicationData ) {
		HttpSession session = applicationData.getSession();
		ServletDataInterface servletData = 
			ServletBase.getServletData( TableDesignerServlet.REL_URL, session );
		TableDesignerData tdd;
		// No designer data in the session yet, so it is built from the caller's data and tree.
		if (servletData == null) {
			tdd = new TableDesignerData (applicationData);
		} else {
			assert servletData instanceof TableDesignerData: "Should not happened.";
			tdd = (TableDesignerData) servletData;
			// Trees are compared by reference, so a different instance replaces the session's
			// designer data with a fresh object.
			if (applicationData.getTree() != tdd.getTree()) {
				//Using new tree. Creating new application data.
				tdd = new TableDesignerData(applicationData);
			}
		}
		
		ReportDefinition rd = null;
		String accessLevelFlag = null;
		Long accessPrivilegeId = null;		
		// Coming from table output, the designer takes over that output's design, report
		// definition and access settings. The design name is stored as old_designName, which
		// handleSavingEvent later reads back.
		if (applicationData instanceof TableOutputData) {
			rd = applicationData.getReportDefinition();
			accessLevelFlag = applicationData.getAccessLevelFlag();
			accessPrivilegeId = applicationData.getAccessPrivilegeIdAsLong();
			TableOutputData tData = (TableOutputData) applicationData;
			TableDesign tDesign = tData.getTableDesign(applicationData.getUser());
			tdd.getDesignHandler().replaceDesign( tDesign);
			tdd.setElementValue("old_designName", tDesign.getDesignName() );
		} else {
			// Otherwise the designer keeps its own definition and access settings.
			rd = tdd.getReportDefinition();
			accessLevelFlag = tdd.getAccessLevelFlag();
			accessPrivilegeId = tdd.getAccessPrivilegeIdAsLong();
		}
	
		// Hits, search domain, tree and hit level always come from the caller, and usage is forced
		// to REPORT.
		tdd.setApplicationDataValue( applicationData.getCurrentHitList(), 
				applicationData.getSearchDomain(), rd, 
				accessLevelFlag, accessPrivilegeId, 
				applicationData.getTree(), 
				XMLConstants.Usage.REPORT, applicationData.getHitLevelIndex());
		return tdd;
	}
}
