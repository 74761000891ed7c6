/*
 * Answers every event with the same fixed, empty HTML page. handleEvent ignores the request, the
 * event name and the report data, delegates to outputDefaultPage and returns true.
 */
package com.melbelor.reporting.navigator;

import com.melbelor.servlet.EventHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** This is a dummy report renderer just to make empty report look prettier */
class EmptyReportHandler implements EventHandler<ReportOutputDataInterface> {
	private static final long serialVersionUID = 1L;
	private static final String formatTemplate = "<html><body></body></html>"; //NON-NLS
	
	@Override
	public boolean handleEvent(ReportOutputDataInterface data, HttpServletRequest req, HttpServletResponse res, String event) throws IOException {
		outputDefaultPage(data,res);	
		return true;
	}

	@Override
	public void outputDefaultPage(ReportOutputDataInterface sData, HttpServletResponse res) throws IOException {
		// The template is a constant, so nothing from sData reaches the page.
		String html = formatTemplate;		
		res.getWriter().println(html);
	}
}
