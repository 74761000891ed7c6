/*
 * Toolbar icon that reuses the XLS export icon but builds its export URL with toApplication set to
 * SDFILE.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.utility.ExportInformation;

class SDFExportToolBarIcon extends XLSExportToolBarIcon {

	SDFExportToolBarIcon(String id) {
		super(id, "Export To SDFile", "sdf.png");
	}

	/**
	 * Returns the Export url including the parameter for the application type
	 */
	@Override
	String getURL(ReportingDataInterface newData) {
		// The same "exprt" and "rf" arguments as the other export icons, so only toApplication
		// differs.
		ServletHiddenElement she = new ServletHiddenElement(newData, "exprt", "rf");	
		String addText="&toApplication="+ExportInformation.Application.SDFILE;
		return she.toURL(url, null, addText);
	}
}
