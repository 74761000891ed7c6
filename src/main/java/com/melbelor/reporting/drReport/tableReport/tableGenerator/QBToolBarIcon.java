/*
 * Toolbar icon that switches to the query builder. A click returns the query builder's data from
 * the HTTP session, and the target frame name and URL then both come from the frame that data
 * gives for getFrame(null). The URL is built from that frame's id and carries "init".
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletHiddenElement;

import javax.servlet.http.HttpSession;

class QBToolBarIcon extends URLToolBarIcon  {

	QBToolBarIcon(String id) {
		super(id, "Edit Query", "queryBuilder.png",  "com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet");
	}
	
	@Override
	public ReportingDataInterface handleClickEvent(ReportOutputDataInterface sData) {
		HttpSession sess = sData.getSession();
		// The data is looked up under the QueryBuilderServlet class name. A session value of
		// another type fails this cast with ClassCastException.
		return (ReportingDataInterface) ServletBase.getServletData(QueryBuilderServlet.class.getName(), sess);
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
