/*
 * Runs application start-up in init and ignores every GET and POST request. The initDatabase and
 * initDRTrees parameters enable their steps when absent or set to "y" in any case; any other value
 * skips the step.
 */
package com.melbelor.servlet;

import com.melbelor.Settings;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.utility.LogHelper;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InitServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig conf) {
		LogHelper.LOG.info("Starting MELBELOR webapp");
		String dummy = conf.getInitParameter("initDatabase");
		if ((dummy==null)||(dummy.equalsIgnoreCase("y"))){
			//ensure we can connect to a data base
			ConnectionWrapper con=ConnectionFactory.getDefaultConnection();
			ConnectionFactory.closeConnection(con);
		}
		// DR tree setup is skipped whenever Settings.OS is "win", whatever the parameter says.
		if (!"win".equals(Settings.OS)){
			dummy = conf.getInitParameter("initDRTrees");
			if ((dummy==null)||(dummy.equalsIgnoreCase("y"))){
				try {
					DRTreeKeeper.init();
				} catch (Throwable t){
					t.printStackTrace();
				}
			}
		}
		// Both the environment variable and the system property are logged for each setting, so
		// either source can be checked.
		LogHelper.LOG.info(String.format("Init done: MELBELOR_DIR=%s,%s MELBELOR_LEVEL=%s,%s AEREA_ConfigDir=%s SERVER_TYPE=%s",
				System.getenv("MELBELOR_DIR"),System.getProperty("MELBELOR_DIR"),
				System.getenv("MELBELOR_LEVEL"),System.getProperty("MELBELOR_LEVEL"),
				Settings.AEREA_ConfigDir, Settings.SERVER_TYPE));

    }
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) {
	}
	@Override
	protected void doGet(HttpServletRequest req,HttpServletResponse res) throws ServletException{
	}
}
