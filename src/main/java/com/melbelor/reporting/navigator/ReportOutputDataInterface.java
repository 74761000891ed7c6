package com.melbelor.reporting.navigator;

import com.melbelor.reporting.ReportingDataInterface;

/**
 * Response Scope page Data for the ReportServlet implementation.
 */
public interface ReportOutputDataInterface extends ReportingDataInterface {
	public abstract PageNavigatorData getNavigatorData();
	/**
	 * hitId may be null; the format switch passes null.
	 */
	public abstract void logOpenNewReport(String origin, Long hitId);
}
