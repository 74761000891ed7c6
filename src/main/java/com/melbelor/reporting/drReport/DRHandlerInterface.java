/*
 * Contract for a serializable report handler that renders the form HTML for a report data object
 * and frame, and answers box-click requests by writing to the servlet response.
 */
package com.melbelor.reporting.drReport;

import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DRHandlerInterface extends Serializable {

	public abstract String getFormHTML(DRReportData drReportData,
			String frameName) throws IncorrectInputException;

	public DRHandlerInterface getCurrentDRHandler();

	public void handleBoxClick(HttpServletRequest request,
			HttpServletResponse response) throws IOException;

}
