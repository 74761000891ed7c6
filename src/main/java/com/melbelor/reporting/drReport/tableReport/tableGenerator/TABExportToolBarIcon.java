package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.utility.ExportInformation;

/**
 * Export to tab separated file
 */
class TABExportToolBarIcon extends XLSExportToolBarIcon {

	TABExportToolBarIcon(String id) {
		super(id, "Export To Tab Separated File", "tsv.png");
	}

	/**
	 * Returns Export url including the parameter for the application type
	 */
	@Override
	String getURL(ReportingDataInterface newData) {
		ServletHiddenElement she=new ServletHiddenElement(newData, "exprt", "rf");	
		// Same export request as the other export icons. Only the toApplication value selects
		// tab-separated output.
		String addText="&toApplication="+ExportInformation.Application.TABFILE;
		return she.toURL(url, null, addText);
	}
}
