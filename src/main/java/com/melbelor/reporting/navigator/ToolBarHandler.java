/*
 * Serves the report toolbar frame with one fixed toolbar page, built once when the class is
 * initialized. handleEvent handles no event and always returns false.
 */
package com.melbelor.reporting.navigator;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.servlet.EventHandler;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ToolBarHandler implements EventHandler<ReportOutputDataInterface>
{
	private static final long serialVersionUID = 1L;

	public void outputDefaultPage(ReportOutputDataInterface sData, HttpServletResponse res) throws IOException
	{
		// The output is the same for every session, whatever sData holds.
		String html = EMPTYToolBar;
		res.getWriter().println(html);
	}

	public static final StringTemplate DEFAULTBarTemplate;
	static {
		String tmplStr = IOUtil.getResource(ToolBarHandler.class, "toolBar.html");
		Map<String, String> m = new HashMap<String, String>(5);
		m.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
		// The public template has only the servlet context substituted. EMPTYToolBar is derived
		// from it with the window-opening and icon-group placeholders set to empty strings.
		DEFAULTBarTemplate = new StringTemplate(tmplStr, m);
		m = new HashMap<String, String>(5);
		m.put("#openNewWindow#", "");
		m.put("#iconGroup#", "");
		EMPTYToolBar = new StringTemplate(DEFAULTBarTemplate, m).getTemplateText();
	}
	/**
	 * This field is assigned in the static block above, which Java allows because the block only
	 * writes to it.
	 */
	private static final String EMPTYToolBar;

	public boolean handleEvent(ReportOutputDataInterface data, HttpServletRequest req, HttpServletResponse res, String event)
			throws IOException
	{
		return false;
	}
}
