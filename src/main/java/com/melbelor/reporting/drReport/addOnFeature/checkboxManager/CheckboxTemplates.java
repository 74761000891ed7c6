/*
 * Builds the checkbox HTML, the checkbox-result XML and the checkout-icon markup from one template
 * resource, and holds the scripts the checkbox handlers put in the document head. A static
 * initializer loads the resource once, substitutes parameter names, event names and the servlet
 * class name into it, then cuts it into named sub-templates. The create methods fill each
 * sub-template's placeholders per call and escape item ids and labels before inserting them.
 */
package com.melbelor.reporting.drReport.addOnFeature.checkboxManager;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

public class CheckboxTemplates {
	
	static final String HTTP_REQUEST_SCRIPT;
	static final String CBOX_HANDLER_SCRIPT;
	static final String CHECKOUT_TO_URL_SCRIPT;

	private static final StringTemplate CBOX_HTML_TEMPLATE;
	private static final StringTemplate CBOX_XML_TEMPLATE;
	private static final StringTemplate CHECKOUT_TEMPLATE;
	
	static{
		String filename = "CheckboxTemplates.html";
		String templateText = IOUtil.getResource(CheckboxTemplates.class, filename);

		// These tokens are replaced across the whole template before any sub-template is cut out,
		// so every fragment and script uses the same parameter names, event names and servlet
		// class name as BoxManagerData and CheckboxManagerServlet.
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
		replacements.put("#_BOXId_#", BoxManagerData._BOX_ID_);
		replacements.put("#_BOXVal_#", BoxManagerData._BOX_VALUE_);
		replacements.put("#_APPId_#", BoxManagerData._APP_ID_);
		replacements.put("#_MESSAGE_#", BoxManagerData._MESSAGE_);
		replacements.put("#CHECKOUTEvent#", BoxManagerData.BOXEvent.CHECK_OUT.toString());
		replacements.put("#BOXEvent#", BoxManagerData.BOXEvent.CHANGE_BOX.toString());
		replacements.put("#BOXServlet#", CheckboxManagerServlet.class.getName());
		
		//get the whole template with replacements done first.
		StringTemplate template = new StringTemplate(templateText, replacements);
		//HTMlTEMPLATE
		templateText = template.getSubTemplate("#clickBoxTEMPLATE#");
		CBOX_HTML_TEMPLATE = new StringTemplate(templateText);
		
		//XMLTEMPLATE
		templateText = template.getSubTemplate("#boxXmlTEMPLATE#");
		CBOX_XML_TEMPLATE = new StringTemplate(templateText);
		
		//CHECKOUTTEMPLATE
		templateText = template.getSubTemplate("#checkOutTEMPLATE#");
		CHECKOUT_TEMPLATE = new StringTemplate(templateText);
		
		//Javascripts
		HTTP_REQUEST_SCRIPT  = template.getSubTemplate("#httpRequestScript#");
		CBOX_HANDLER_SCRIPT  = template.getSubTemplate("#cBoxEventScript#");
		CHECKOUT_TO_URL_SCRIPT = template.getSubTemplate("#checkOutEventScript#");
	}

	public static String createCheckboxHtml(String appDataId, String frameId, String itemId, boolean isChecked, String label, boolean isChanged) throws IncorrectInputException{
		
		// The flag becomes the literal checked attribute text or nothing, and a box the user has
		// changed gets a solid border instead of none; for example isChecked true and isChanged
		// false give "checked" and "none".
		String checked = "";
		if (isChecked) {
			checked = "checked";
		}
		String border = "none";
		if (isChanged) {
			border = "solid";
		}


		Replacement templatePR = CBOX_HTML_TEMPLATE.createTemplateReplacement();
		templatePR.addChildReplacement("#appDataId#", appDataId);
		templatePR.addChildReplacement("#itemId#", escapeXml(itemId));
		templatePR.addChildReplacement("#frameId#", frameId);
		templatePR.addChildReplacement("#checked#", checked);
		templatePR.addChildReplacement("#label#", escapeXml(label));
		templatePR.addChildReplacement("#border#", border);

		return CBOX_HTML_TEMPLATE.generateString(templatePR);
	}

	public static String createCheckboxXml(String appDataId, String itemId, boolean isChecked) throws IncorrectInputException {
		// The checked state is sent as y or n rather than true or false.
		String checked = "n";
		if(isChecked){
			checked = "y";
		}
		
		Replacement templatePR = CBOX_XML_TEMPLATE.createTemplateReplacement();
		templatePR.addChildReplacement("#appDataId#", appDataId);
		templatePR.addChildReplacement("#itemId#", escapeXml(itemId));
		templatePR.addChildReplacement("#yn#", checked);
		
		return CBOX_XML_TEMPLATE.generateString(templatePR);
	}
	
	/**
	 * Called by both checkbox handlers; CheckboxHandler passes false and AJAXCheckboxHandler
	 * passes true, which is rendered into the markup as the text true or false.
	 */
	public static String createCheckoutIconHtml(String appDataId, String frameId, boolean isAJAXHandler) throws IncorrectInputException{
		Replacement templatePR = CHECKOUT_TEMPLATE.createTemplateReplacement();
		templatePR.addChildReplacement("#appDataId#", appDataId);
		templatePR.addChildReplacement("#frameId#", frameId);
		templatePR.addChildReplacement("#isAJAX#", Boolean.toString(isAJAXHandler));
		
		return CHECKOUT_TEMPLATE.generateString(templatePR);
	}
	
	/**
	 * Replaces the five characters &, <, >, double quote and single quote with entities and copies
	 * all others unchanged; null passes through as null. Example: a<b becomes a&lt;b.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private CheckboxTemplates(){
		//no instanciation allowed.
	}
	


}
