/*
 * Records one service-usage entry per HTTP request. GET and POST both read the user, application,
 * task, their parameters and the elapsed milliseconds from request parameters and hand them to
 * LogHelper.logTask; no response body is written.
 */
package com.melbelor.registration.service.utility;

import com.melbelor.utility.LogHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet logs usage of services. The user name, application, task,
 * their parameters and the time used are taken from the request parameters.
 */

public class LoggerServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    // GET is routed to doPost, so both methods log in the same way.
    doPost(req, res);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException
  {
		String userName = req.getParameter("userName");
		String appl = req.getParameter("application");
		String applParam = req.getParameter("applicationParam");
		String task = req.getParameter("task");
		String taskParam = req.getParameter("taskParam");
		String timeUsed = req.getParameter("timeUsedms");
		// A missing timeUsedms gives a null duration, while a non-numeric value makes
		// Long.parseLong throw NumberFormatException out of doPost.
		Long timeMs = timeUsed == null ? null : Long.parseLong(timeUsed);
		LogHelper.logTask(userName, appl, applParam, task, taskParam, timeMs);
  }
}
