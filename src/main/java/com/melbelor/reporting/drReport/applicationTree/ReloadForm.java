/*
 * Renders the reload page from an HTML template whose form posts to the reload servlet. toHTML
 * fills in the hidden servlet fields for the main frame, any pending messages, and a submit button
 * that raises the submit event handled by ReloadHandler.
 */
package com.melbelor.reporting.drReport.applicationTree;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

class ReloadForm {

	private ReloadForm() {}

	private static final long serialVersionUID = 1L;

	private static final StringTemplate FORM_TEMPLATE;

	static {
		String filename = "ReloadForm.html";
		String str = IOUtil.getResource(ReloadServlet.class, filename);
		Map<String, String> m = new HashMap<String, String>();
		m.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
		m.put("#FORMActionUrl#", ReloadServlet.class.getName());
		FORM_TEMPLATE = new StringTemplate(str, m);
	}

	public static String toHTML(ServletData data) throws IncorrectInputException {
		Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();

		// Hidden fields target the servlet's main frame, so the submitted event reaches the
		// handler registered there.
		String frameID = ReloadServlet.MAIN_FRAME.getId();
		ServletHiddenElement hiddenFields = new ServletHiddenElement(data, null, frameID);
		templatePR.addChildReplacement("#servletHiddenEle#",  hiddenFields.toString());

		String msg = "";
		// With no messages, the placeholder is replaced by an empty string.
		if (data.getMessages().size() > 0) {
			ServletMessageElement msgEle = new ServletMessageElement(data);
			msg = msgEle.toString();
		}
		templatePR.addChildReplacement("#messages#", msg);

		ServletSubmitElement submit = new ServletSubmitElement(data, "Reload Tree&rsquo;s", ReloadHandler.EVENT_SUBMIT);
		submit.setCSSClass("button");
		templatePR.addChildReplacement("#submitEle#", submit.toString());

		return FORM_TEMPLATE.generateString(templatePR);
	}
}
