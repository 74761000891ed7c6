/*
 * Holds one report response's paging state: the servlet URL, the main frame, the report definition
 * shown, the index of the first hit on the page and the hits per page. The copying constructor
 * takes hits per page and first hit from an earlier instance, while the frame, definition and URL
 * are new.
 */
package com.melbelor.reporting.navigator;

import com.melbelor.servlet.Frame;

import java.io.Serializable;

/**
 * Response Scope Object
 */
public class PageNavigatorData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final String servletURL;
	private final Frame mainFrame;
	private ReportDefinition reportDefinition;	

	private int firstPageHit = 0;

	private int hitsPerPage;

	public PageNavigatorData(Frame mainFrame, ReportDefinition rd, int hitsPerPage, String url) {
		reportDefinition = rd;
		this.hitsPerPage = hitsPerPage;
		this.mainFrame = mainFrame;
		// A null url falls back to ReportServlet.URL.
		if (url==null) servletURL = ReportServlet.URL;
		else servletURL = url;
	}
	
	public PageNavigatorData(Frame mainFrame, ReportDefinition rd, PageNavigatorData defaultData, String url) {
		this(mainFrame, rd, defaultData.hitsPerPage, url);
		firstPageHit = defaultData.firstPageHit;
	}

	public String getServletURL() {
		return servletURL;
	}
	
	public int getFirstHitOnPage() {
		return firstPageHit;
	}
	
	public void setFirstHitOnPage(int firstPageHit) {
		this.firstPageHit = firstPageHit;
	}
	
	public int getHitsPerPage() {
		return hitsPerPage;
	}
	
	public void setHitsPerPage(int hitsPerPage) {
		this.hitsPerPage = hitsPerPage;
	}

    public ReportDefinition getReportDefinition() {
		return reportDefinition;
	}    
    
    public void setReportDefinition(ReportDefinition rDefinition) {
    	reportDefinition = rDefinition;
    }

	/**
	 * Returns the definition's full id; for example, generator tbl and format 5 give tbl/5.
	 */
	public String getExternalReportFormatID() {
		StringBuilder sb = new StringBuilder(200);
		sb.append(reportDefinition.getReportId());
		return sb.toString();
    }
    
    public Frame getMainFrame() {
    	return mainFrame;
    }
   
}
