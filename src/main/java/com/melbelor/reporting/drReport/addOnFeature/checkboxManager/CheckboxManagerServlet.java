package com.melbelor.reporting.drReport.addOnFeature.checkboxManager;

import com.melbelor.general.User;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.TimeoutException;

import javax.servlet.http.HttpSession;

/**
 * Servlet addressed by the checkbox scripts. It does not create its own
 * data; the CheckboxManagerData is created elsewhere.
 * 
 */
public class CheckboxManagerServlet extends ServletBase {

	private static final long serialVersionUID = 1L;

	@Override
	protected CheckboxManagerData initServletData(HttpSession session,
			String currentName, String fromUrl, User user) throws TimeoutException {
		// With assertions off this returns null. CheckboxManagerData is created by
		// BoxManagerData.createBoxManagerData.
		assert false : "CheckboxManagerData should be created by HTMLColumn!";
		return null;
	}

}
