/*
 * Loads TextboxTemplates.html once, when the class is initialised, fills its shared placeholders
 * and cuts it into named sub-templates: an input box, a textarea, the XML reply to a box change,
 * the checkout icon and three JavaScript snippets. The static create methods build a fresh
 * Replacement on each call and fill one of these shared templates with it. TextboxHandler uses
 * them to render boxes, answer box events and supply the head scripts, and both handlers render
 * the checkout icon here.
 */
package com.melbelor.reporting.drReport.addOnFeature.textboxManager;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * These helper class provides the predefined style, dynamic Javascript functions, html, etc for
 * the textbox, read from the template file.
 */
class TextboxTemplates
{
	/**
	 * Each template is built once in the static block below and afterwards only read by the create
	 * methods.
	 */
	private static final StringTemplate IBOX_HTML_TEMPLATE;
	private static final StringTemplate TBOX_HTML_TEMPLATE;
	private static final StringTemplate BOX_XML_TEMPLATE;
	private static final StringTemplate CHECKOUT_TEMPLATE;

	/** JavaScript snippets taken from the template file. */
	static final String HTTP_REQUEST_SCRIPT;
	static final String TBOX_HANDLER_SCRIPT;
	static final String CHECKOUT_TO_URL_SCRIPT;

	static
	{
		// If anything in this block throws, class initialisation fails, and every later use of
		// TextboxTemplates fails with it.
		String filename = "TextboxTemplates.html";
		String templateText = IOUtil.getResource(TextboxTemplates.class, filename);

		// Maps the placeholders to the request parameter names boxId and boxValue, which
		// TextboxHandler.handleBoxEvent reads, and to the event names the handlers compare
		// against, so the scripts and the server agree.
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
		replacements.put("#_BOXId_#", "boxId");
		replacements.put("#_BOXVal_#", "boxValue");
		replacements.put("#_APPId_#", "appId");
		replacements.put("#_MESSAGE_#", "message");
		replacements.put("#CHECKOUTEvent#", BoxManagerData.BOXEvent.CHECK_OUT.toString());
		replacements.put("#BOXEvent#", BoxManagerData.BOXEvent.CHANGE_BOX.toString());
		replacements.put("#BOXServlet#", TextboxManagerServlet.class.getName());

		StringTemplate template = new StringTemplate(templateText, replacements);

		// box view
		templateText = template.getSubTemplate("#inputBoxTEMPLATE#");

		IBOX_HTML_TEMPLATE = new StringTemplate(templateText);

		templateText = template.getSubTemplate("#textareaBoxTEMPLATE#");

		TBOX_HTML_TEMPLATE = new StringTemplate(templateText);

		// The scripts stay plain strings rather than templates because TextboxHandler hands them
		// unchanged to the page head.
		HTTP_REQUEST_SCRIPT = template.getSubTemplate("#httpRequestScript#");
		TBOX_HANDLER_SCRIPT = template.getSubTemplate("#tBoxEventScript#");
		CHECKOUT_TO_URL_SCRIPT = template.getSubTemplate("#checkOutEventScript#");

		templateText = template.getSubTemplate("#boxXmlTEMPLATE#");

		BOX_XML_TEMPLATE = new StringTemplate(templateText);

		templateText = template.getSubTemplate("#checkOutTEMPLATE#");

		CHECKOUT_TEMPLATE = new StringTemplate(templateText);
	}

	/**
	 * @return html string of the textbox item; a textarea if more than one row is needed.
	 */
	public static String createTextboxHtml(
			String appDataId
			, String frameId
			, String itemId
			, String boxValue
			, String label
			, boolean isChanged
			, int nCols
			, int nRows) throws IncorrectInputException
	{
		StringTemplate template;
		Replacement templatePR;

		// Any nRows of 1 or less, including zero or negative, selects the single-line input; for
		// example, nRows 3 picks the textarea and sets #nRows# to "3".
		if (nRows > 1)
		{
			template = TBOX_HTML_TEMPLATE;
			templatePR = template.createTemplateReplacement();
			templatePR.addChildReplacement("#nRows#", String.valueOf(nRows));
		}
		else
		{
			template = IBOX_HTML_TEMPLATE;
			templatePR = template.createTemplateReplacement();
		}

		// isChanged is true when the handler's map already holds a value for this id, so an edited
		// box is highlighted.
		String style = "";
		if (isChanged)
			style = "background-color: #FFFFAA";

		templatePR.addChildReplacement("#appDataId#", appDataId);
		// Id, value and label may hold quotes or angle brackets from resources or the request, so
		// they are escaped.
		templatePR.addChildReplacement("#itemId#", escapeMarkup(itemId));
		templatePR.addChildReplacement("#frameId#", frameId);

		templatePR.addChildReplacement("#boxVal#", escapeMarkup(boxValue));
		templatePR.addChildReplacement("#label#", escapeMarkup(label));
		templatePR.addChildReplacement("#nCols#", String.valueOf(nCols));
		templatePR.addChildReplacement("#style#", style);
		return template.generateString(templatePR);
	}

	/**
	 * @return xml messaging string
	 */
	public static String createBoxXml(
			String appDataId
			, String itemId
			, String boxValue
			, String msg
	) throws IncorrectInputException
	{
		// msg is empty when validation passed and holds the error text otherwise; boxValue is
		// echoed back even when it was rejected.
		Replacement templatePR = BOX_XML_TEMPLATE.createTemplateReplacement();
		templatePR.addChildReplacement( "#appDataId#", appDataId );
		templatePR.addChildReplacement("#itemId#", escapeMarkup(itemId));
		templatePR.addChildReplacement("#boxVal#", escapeMarkup(boxValue));
		templatePR.addChildReplacement("#message#", escapeMarkup(msg));
		return BOX_XML_TEMPLATE.generateString(templatePR);
	}

	/**
	 * Encodes the markup characters of a plain text value for HTML and XML output.
	 */
	private static String escapeMarkup(String text)
	{
		// A null value is returned as null. Any other value is copied character by character, with
		// the five markup characters replaced, so a<"b becomes a&lt;&quot;b.
		if (text == null)
			return null;

		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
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

	/**
	 * @param isAJAXHandler
	 * @param appDataId Needed to identify the response
	 * @param frameId Frame name needed for identifying the frame
	 * @return Html of the checkout icon.
	 */
	public static String createCheckoutIconHtml(String appDataId, String frameId, boolean isAJAXHandler)
		throws IncorrectInputException
	{
		// The flag is written as "true" or "false": AJAXTextboxHandler passes true and
		// TextboxHandler passes false.
		Replacement templatePR = CHECKOUT_TEMPLATE.createTemplateReplacement();

		templatePR.addChildReplacement("#appDataId#", appDataId);
		templatePR.addChildReplacement("#frameId#", frameId);
		templatePR.addChildReplacement("#isAJAX#", Boolean.toString(isAJAXHandler));

		return CHECKOUT_TEMPLATE.generateString(templatePR);
	}

	public TextboxTemplates()
	{
	}

}
