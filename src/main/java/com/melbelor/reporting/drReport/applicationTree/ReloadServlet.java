/*
 * Reload servlet whose per-session data registers ReloadHandler for its single main frame, so
 * requests to that frame go to the shared handler instance.
 */
package com.melbelor.reporting.drReport.applicationTree;

import com.melbelor.general.User;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.TimeoutException;

import javax.servlet.http.HttpSession;

public class ReloadServlet extends ServletBase {

	private static final long serialVersionUID = 1L;

	public static final Frame MAIN_FRAME = ServletData.createDefaultFrame("mainFrame");

	@Override
	protected ServletData initServletData(HttpSession session, String dataId,
			String serverUrl, User user) throws TimeoutException {
		return new ServletData(session, dataId, serverUrl, user){

			private static final long serialVersionUID = 1L;

			{
				// This instance initializer runs once for each ServletData created.
				addEventHandler(ReloadServlet.MAIN_FRAME, ReloadHandler.INSTANCE);
			}
		};
	}
}
