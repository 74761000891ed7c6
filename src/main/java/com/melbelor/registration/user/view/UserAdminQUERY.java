/*
 * Renders the query frame: a selector of active users and buttons to update the selected user or
 * register a new one. The template is built in two stages when the class loads. First, the two
 * onclick script fragments are taken out as strings. Then their placeholders are replaced with
 * empty strings in the main template. When the current event is REGISTRATION or UPDATE, a script
 * block is added that loads the input frame with that event.
 */
package com.melbelor.registration.user.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.registration.user.UserAdminData;
import com.melbelor.registration.user.UserAdminInputHandler.UserDataField;
import com.melbelor.registration.user.UserAdminServlet;
import com.melbelor.registration.user.UserAdminServlet.UserAdminEvent;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

public class UserAdminQUERY {
	private static final StringTemplate TEMPLATE;
	private static final String ONClickAddOn_UPD;
	private static final String ONClickAddOn_REG;
	
	static {
		String filename = "UserAdminQUERY.html";
		String templateText = IOUtil.getResource(UserAdminQUERY.class, filename);
		Map<String, String> replacements = new HashMap<>();

		replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
		replacements.put("#FORMActionUrl#", UserAdminServlet.REL_URL);

		replacements.put("#_USER_DBID_#", UserDataField._USER_DBID_.toString());
		
		StringTemplate template = new StringTemplate(templateText, replacements);

		// The two fragments are kept as strings and later appended to the onclick scripts of the
		// matching buttons in toHTML.
		ONClickAddOn_UPD = template.getSubTemplate("#SBOnClick_UPD#");
		ONClickAddOn_REG = template.getSubTemplate("#SBOnClick_REG#");
		
		// The map is reused, so it is cleared first; the second stage then replaces only the two
		// onclick placeholders, each with an empty string.
		replacements.clear();
		replacements.put("#SBOnClick_UPD#", "");
		replacements.put("#SBOnClick_REG#", "");
		TEMPLATE = new StringTemplate(template, replacements);
	}
	
	private UserAdminQUERY() {}


	public static String toHTML(UserAdminData data) throws IncorrectInputException
	{
		Replacement templatePR = TEMPLATE.createTemplateReplacement();

		compileOpenInputFormScript(data, templatePR);
		
		{
      	String frameID = UserAdminServlet.QUERY_FRAME.getId();
      	ServletHiddenElement hiddenFields = new ServletHiddenElement(data, null, frameID);
      	templatePR.addChildReplacement("#servletHiddenEle#", hiddenFields.toString());
		}

	   // Messages added by the handler, such as an unknown user id, appear in this panel; the
	   // handler clears them once the page is written.
	   if ( data.getMessages().size() > 0) {
	   	Replacement msgPR = templatePR.registerChildReplacement("#msgPanel#");
		   ServletMessageElement msgEle = new ServletMessageElement(data);
		   msgPR.addChildReplacement("#messages#", msgEle.toString());
	   } else
	   	templatePR.addChildReplacement("#msgPanel#", "");

		{
			OptionGroupElement optGrp = new OptionGroupElement(null);
			// The options come from the getActiveUsers query, under a select name made of the
			// _USER_DBID_ field name plus an _input suffix.
			optGrp.addQuery(GETUserSQL);
         String name = UserDataField._USER_DBID_.toString() + "_input"; 
			SelectElement selEle = new SelectElement(data, name);
			selEle.addOptionGroup(optGrp);
			templatePR.addChildReplacement("#userSelEle#", selEle.toString());
		}
		
		// The update button posts UPDATE, which makes UserAdminQueryHandler load the chosen user;
		// the register button posts REGISTRATION. Each gets its own onclick fragment.
		String nextEvent = UserAdminEvent.UPDATE.toString();
	   ServletSubmitElement submit = new ServletSubmitElement(data, "Update User Data", nextEvent);
	   submit.setCSSClass("button");
	   submit.addToOnClickScript(ONClickAddOn_UPD);
	   templatePR.addChildReplacement("#updateEle#", submit.toString());

	   nextEvent = UserAdminEvent.REGISTRATION.toString();
	   submit = new ServletSubmitElement(data, "Register A New User", nextEvent);
	   submit.setCSSClass("button");
	   submit.addToOnClickScript(ONClickAddOn_REG);
	   templatePR.addChildReplacement("#registerEle#", submit.toString());
	   
		return TEMPLATE.generateString(templatePR);
	}
	
	static final SQLStatement GETUserSQL = SQLStatement.createFromLocal(UserAdminQUERY.class, "getActiveUsers");
	

	private static void compileOpenInputFormScript(UserAdminData data, Replacement templatePR)
	{
		UserAdminEvent currEvent = data.getCurrentEvent();
		// Emptied for null and for any event other than REGISTRATION or UPDATE. Otherwise it is
		// filled with a URL that requests this servlet for the input frame with the same event, so
		// after an UPDATE the input frame renders the user just loaded.
		if ( currEvent == null || (currEvent != UserAdminEvent.REGISTRATION && currEvent != UserAdminEvent.UPDATE)) {
			templatePR.addChildReplacement("#openInputForm#", "");
			return;
		}
		
		String inFrameId = UserAdminServlet.INPUT_FRAME.getId();
   	ServletHiddenElement tdEle = new ServletHiddenElement(data, null, inFrameId);
   	String url = tdEle.toURL(UserAdminServlet.REL_URL, currEvent.toString(), "");

		Replacement openWinPR = templatePR.registerChildReplacement("#openInputForm#");
		openWinPR.addChildReplacement("#openInputFormURL#", url);
		openWinPR.addChildReplacement("#inputFrameId#", inFrameId);
	}
}
