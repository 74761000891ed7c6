/*
 * Renders the password-change page from the PasswordUpdate.html resource. The fixed placeholders
 * (servlet context, form action and the four field names) are filled once when the class loads.
 * Each call to toHTML fills only the per-request parts: the hidden servlet fields tagged with the
 * "update" event for the main frame, any messages, and the escaped username.
 */
package com.melbelor.registration.user.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.registration.user.PasswordUpdateData;
import com.melbelor.registration.user.PasswordUpdateServlet;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

public class PasswordUpdate {
	private static final StringTemplate TEMPLATE;
		
	static {
		String filename = "PasswordUpdate.html";
		String templateText = IOUtil.getResource(PasswordUpdate.class, filename);
		Map<String, String> replacements = new HashMap<>();

		replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
		replacements.put("#FORMActionUrl#", PasswordUpdateServlet.class.getName());

		replacements.put("#USERNAME#", PasswordUpdateServlet.Field.USERNAME.toString());
		replacements.put("#PASSWORD#", PasswordUpdateServlet.Field.PASSWORD.toString());
		replacements.put("#NEW_PASSWORD#", PasswordUpdateServlet.Field.NEW_PASSWORD.toString());
		replacements.put("#NEW_PASSWORD2#", PasswordUpdateServlet.Field.NEW_PASSWORD2.toString());
		
		TEMPLATE = new StringTemplate(templateText, replacements);
	}
	
	/**
	 * Static-only class; the private constructor prevents instances.
	 */
	private PasswordUpdate() {}

	
	public static String toHTML(PasswordUpdateData data) throws IncorrectInputException
	{
		Replacement templatePR = TEMPLATE.createTemplateReplacement();
		
		{
      	String frameID = PasswordUpdateServlet.MAIN_FRAME.getId();
      	String event = "update";
      	ServletHiddenElement hiddenFields = new ServletHiddenElement(data, event, frameID);
      	templatePR.addChildReplacement("#servletHiddenEle#", hiddenFields.toString());
      	
	      // With no messages, the #msg# placeholder still gets a value, an empty string, instead
	      // of an empty message element.
	      if ( data.getMessages().size() == 0)
	      	templatePR.addChildReplacement("#msg#", "");
	      else {
	      	ServletMessageElement msgEle = new ServletMessageElement(data);
	      	templatePR.addChildReplacement("#msg#", msgEle.toString());
	      }
		}

		String username = data.getElementValue(PasswordUpdateServlet.Field.USERNAME.toString());
		// The username is echoed back into the page, so it goes through the HTML escaping shared
		// with UserAdminINPUT.
		templatePR.addChildReplacement("#username#", UserAdminINPUT.escapeHtml(username));
		
		return TEMPLATE.generateString(templatePR);
	}
}
