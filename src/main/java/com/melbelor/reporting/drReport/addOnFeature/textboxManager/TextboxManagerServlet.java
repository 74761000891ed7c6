package com.melbelor.reporting.drReport.addOnFeature.textboxManager;

import com.melbelor.general.User;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.TimeoutException;

import javax.servlet.http.HttpSession;

/**
 * This class is called by the javascript functions.
 * Simple there is no handling in here, the data is handled within the {@link TextboxHandler}
 * class.
 */
public class TextboxManagerServlet extends ServletBase
{
	private static final long serialVersionUID = 1L;

	@Override
	protected TextboxManagerData initServletData(HttpSession session,
			String dataId, String serverUrl, User user) throws TimeoutException
	{
		// As the assertion states, the data is created by HTMLColumn and never here; with
		// assertions disabled this returns null.
		assert false : "CheckboxManagerData should be created by HTMLColumn!";
		return null;
	}
}
