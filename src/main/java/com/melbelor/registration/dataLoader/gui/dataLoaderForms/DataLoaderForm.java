/*
 * Renders the loader page by filling a shared StringTemplate with a new Replacement on each call.
 * It inserts the hidden servlet fields, any pending messages, and the Check and Load buttons. From
 * the last event and the success flag it picks one of four result-description keys as the report
 * slot and blanks the rest. The subclass's replaceTemplateVars then fills the remaining keys,
 * including that slot, before the final string is generated.
 */
package com.melbelor.registration.dataLoader.gui.dataLoaderForms;

import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

public abstract class DataLoaderForm {
	private static final long serialVersionUID = 1L;
	private final StringTemplate template;

	public DataLoaderForm(StringTemplate template) {
		this.template = template;
	}

	public String toHTML(DataLoaderData data) throws IncorrectInputException {
		// A new Replacement per call keeps one request's values out of the template, which every
		// session shares.
		Replacement templatePR = template.createTemplateReplacement();

		String frameID = DataLoaderServlet.MAIN_FRAME.getId();
		// The hidden fields carry the MAIN_FRAME id, so a submit reaches the handler that
		// DataLoaderData registers for that frame.
		ServletHiddenElement hiddenFields = new ServletHiddenElement(data, null, frameID);
		templatePR.addChildReplacement("#servletHiddenEle#", hiddenFields
				.toString());
		
		String msg = "";
		// With no messages the key is still replaced, with an empty string, so no placeholder is
		// left in the page.
		if (data.getMessages().size() > 0) {
			ServletMessageElement msgEle = new ServletMessageElement(data);
			msg = msgEle.toString();
		}
		templatePR.addChildReplacement("#messages#", msg);

		ServletSubmitElement submit = new ServletSubmitElement(data, "Check Data",
				DataLoaderHandler.EVENT_CHECK);
		submit.setCSSClass("button");
		// The button disables itself, submits the form by hand, and returns false to cancel the
		// default submit, so a second click cannot send a duplicate request.
		submit.addToOnClickScript("this.disabled=true;this.form.submit();return false;");
		templatePR.addChildReplacement("#checkEle#", submit.toString());

		submit = new ServletSubmitElement(data, "Load Data",
				DataLoaderHandler.EVENT_LOAD);
		submit.setCSSClass("button");
		submit.addToOnClickScript("this.disabled=true;this.form.submit();return false;");
		templatePR.addChildReplacement("#loadEle#", submit.toString());

		String reportTemplateName = null;
		// Example: event "loadData" with success true makes "#successOutputDesc#" the report slot,
		// and the other three keys become empty.
		if (DataLoaderHandler.EVENT_LOAD.equals(data.getEvent())) {
			templatePR.addChildReplacement("#checkSuccessOutputDesc#", "");
			templatePR.addChildReplacement("#checkfailOutputDesc#", "");
			if (data.getSuccess()) {
				reportTemplateName = "#successOutputDesc#";
				templatePR.addChildReplacement("#failAllOutputDesc#", "");
			} else {
				reportTemplateName = "#failAllOutputDesc#";
				templatePR.addChildReplacement("#successOutputDesc#", "");
			}
		} else if (DataLoaderHandler.EVENT_CHECK.equals(data.getEvent())) {
			templatePR.addChildReplacement("#successOutputDesc#", "");
			templatePR.addChildReplacement("#failAllOutputDesc#", "");
			if (data.getSuccess()) {
				reportTemplateName = "#checkSuccessOutputDesc#";
				templatePR.addChildReplacement("#checkfailOutputDesc#", "");
			} else {
				reportTemplateName = "#checkfailOutputDesc#";
				templatePR.addChildReplacement("#checkSuccessOutputDesc#", "");
			}
		} else { // no input
			templatePR.addChildReplacement("#successOutputDesc#", "");
			templatePR.addChildReplacement("#failAllOutputDesc#", "");
			templatePR.addChildReplacement("#checkSuccessOutputDesc#", "");
			templatePR.addChildReplacement("#checkfailOutputDesc#", "");
			reportTemplateName = null;
		}
		
		// The chosen report slot has not been replaced yet, so the subclass must fill it.
		replaceTemplateVars(data, templatePR, reportTemplateName);		
		return template.generateString(templatePR);
	}

	/**
	 * Replaces all template keys.
	 * 
	 * @param data
	 * @param templatePR to be used for the sub-replacements
	 * @param reportTemplateName which of the sub-replacements are requested to be filled.
	 *    May be null to indicate that the output request area is to be suppressed
	 */
	protected abstract void replaceTemplateVars(DataLoaderData data, Replacement templatePR, String reportTemplateName);
	
}
