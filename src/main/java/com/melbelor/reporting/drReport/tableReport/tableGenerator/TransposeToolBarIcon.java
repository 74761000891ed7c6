/*
 * Toolbar icon whose click runs the page's transpose() script in the browser instead of requesting
 * a URL; its target frame is the one the new data returns for a null name.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.servlet.Frame;

class TransposeToolBarIcon extends ToolBarIcon{

	TransposeToolBarIcon() {
		super("Transpose Current Table", "transpose.png");
	}

	@Override
	public String getTargetFrameName(final ReportingDataInterface newData) {
		Frame newFrame = newData.getFrame(null);
		return newFrame.getName();		
	}

	@Override
	String getOnClick(ReportOutputDataInterface currentData) {
		return "transpose()";
	}
}
