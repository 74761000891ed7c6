/*
 * Toolbar icon that opens the table designer for the current table report. A click derives
 * designer data from the report's TableOutputData, registers it with setNewApplicationData and
 * returns it. The target frame name and the "init" URL then both come from that data's
 * getFrame(null) frame.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletHiddenElement;

/**
 * Report Designer
 */
class RDToolBarIcon extends URLToolBarIcon  {
	RDToolBarIcon(String id) {
		super(id, "Edit Report Format", "reportDesigner.png",  "com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet");
	}
	
	@Override
	public ReportingDataInterface handleClickEvent(ReportOutputDataInterface sData) {
		// With assertions off, output data of another type reaches the cast below and throws
		// ClassCastException.
		assert sData instanceof TableOutputData : "This is supposed to be the tool bar of table reports.";		
		TableOutputData tData=(TableOutputData)sData;
		TableDesignerData tdData =TableDesignerData.getTableDesignerData(tData);
		ServletBase.setNewApplicationData(tdData);
		return tdData;
	}
	
	@Override
	public String getTargetFrameName(ReportingDataInterface newData) {
		Frame newFrame=newData.getFrame(null);
		return newFrame.getName();
	}
	
	@Override
	String getURL(ReportingDataInterface newData) {
		Frame newFrame=newData.getFrame(null);
		String frmId = newFrame.getId();
		ServletHiddenElement she = new ServletHiddenElement(newData, null, frmId);
		return she.toURL(url, "init", null);
	}
	
}
