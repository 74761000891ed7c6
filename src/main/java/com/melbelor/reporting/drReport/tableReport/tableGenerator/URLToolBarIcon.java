/*
 * Base for icons whose click opens, in the same window, a click request naming the icon, which
 * TableToolBarHandler handles; each subclass supplies the URL where the result then opens.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.servlet.ServletHiddenElement;

abstract class URLToolBarIcon extends ToolBarIcon {
	final String id; //Will be used as URL parameter value indentfy the button
	final String url;
	URLToolBarIcon(final String id, final String toolTip, final String iconFile, final String url) {
		super(toolTip, iconFile);
		this.id = id;
		this.url = url;
	}

	abstract ReportingDataInterface handleClickEvent(final ReportOutputDataInterface sData);

	@Override
	public String getOnClick(ReportOutputDataInterface currentData) {
		final String frmId = "tf";
		ServletHiddenElement hiddenEle = new ServletHiddenElement(currentData, null, frmId);
		StringBuilder urlStart = new StringBuilder();
		urlStart.append(hiddenEle.toURL(TableToolBarHandler.CLICKEvent));
		// The timestamp is spliced in as script by closing and reopening the string literal, so
		// each click sends a distinct URL. The icon id comes last, so id "ex" ends the URL with
		// "&icn=ex".
		urlStart.append('&').append("_tstamp").append("=\"+new Date().getTime()+\"");
		urlStart.append('&').append(TableToolBarHandler.PNAMIcon).append('=');

		return "window.open(\""+urlStart+id+"\", \"_self\");return false;";
	}
	
	abstract String getURL(final ReportingDataInterface newData); 
}
