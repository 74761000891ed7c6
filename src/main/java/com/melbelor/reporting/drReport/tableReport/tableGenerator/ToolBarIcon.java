/*
 * Base for toolbar icons: it holds the tooltip text and the image file name, and leaves to
 * subclasses the onclick script and the frame in which a click's result opens.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;

abstract class ToolBarIcon{
	final String toolTip;
	final String icon;
	
	ToolBarIcon(final String toolTip, final String iconFile){
		this.toolTip = toolTip;
		this.icon = iconFile;
	}
	
	abstract String getOnClick(ReportOutputDataInterface currentData);
	
	abstract String getTargetFrameName(final ReportingDataInterface newData); 
}
