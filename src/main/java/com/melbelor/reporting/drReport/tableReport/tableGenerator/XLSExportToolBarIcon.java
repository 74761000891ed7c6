/*
 * Excel export icon: a click logs the task and returns the current data unchanged. That data then
 * gives the export URL and the frame named "hf" for the bar to open.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.utility.ExportInformation;
import com.melbelor.utility.LogHelper;

class XLSExportToolBarIcon extends URLToolBarIcon {

	XLSExportToolBarIcon(String id) {
		super(id, "Export To Excel", "export.png", "");
	}

	/**
	 * Lets subclasses reuse the export behaviour with their own tooltip and image.
	 */
	protected XLSExportToolBarIcon(String id, String toolTip, String icon) {
		super(id, toolTip, icon, "");
	}
	
	@Override
	public ReportingDataInterface handleClickEvent(ReportOutputDataInterface sData) {
		// The log entry uses the tooltip as the task name and zero as the time.
		LogHelper.logTask(sData.getUser().getUserDBId(), "AEREA", 
		          sData.getReportDefinition().getReportId(), 
		                 this.toolTip, sData.getReportDefinition().getReportName(),0l); 
    	return sData;
	}
	
	@Override
	public String getTargetFrameName(final ReportingDataInterface newData) {
		Frame newFrame = newData.getFrame("hf");
		return newFrame.getName();
	}

	@Override 
	String getURL(final ReportingDataInterface newData) {
		
		ServletHiddenElement she = new ServletHiddenElement(newData, 
				"exprt", "rf");
		// The request names Excel as the target application through an extra parameter appended to
		// the URL, which is built from the empty base url.
		String addText = "&toApplication="+ExportInformation.Application.EXCEL.toString();
		return she.toURL(url,null, addText);
	}

}
