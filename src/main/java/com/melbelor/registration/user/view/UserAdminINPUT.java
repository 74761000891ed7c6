/*
 * Renders the input frame where a user is registered or updated, choosing the output by the
 * current event on UserAdminData. A null or success event shows only an announcement. REGISTRATION
 * shows an empty form, and any other event shows the form filled from the data's user fields, with
 * per-field error messages. Both paths remove the user field values from the data after reading
 * them. After a successful insert, a script is added that reloads the query frame.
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
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAdminINPUT {
	private static final StringTemplate TEMPLATE;
	
	static {
		String filename = "UserAdminINPUT.html";
		String templateText = IOUtil.getResource(UserAdminINPUT.class, filename);
		Map<String, String> replacements = new HashMap<>();
		
		replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
		replacements.put("#FORMActionUrl#", UserAdminServlet.REL_URL);
		
		replacements.put("#_USER_DBID_#", UserDataField._USER_DBID_.toString());
		replacements.put("#_FIRST_NAME_#", UserDataField._FIRST_NAME_.toString());
		replacements.put("#_LAST_NAME_#", UserDataField._LAST_NAME_.toString());
		replacements.put("#_USERNAME_#", UserDataField._USERNAME_.toString());
		replacements.put("#_EMAIL_#", UserDataField._EMAIL_.toString());
      replacements.put("#_LEAVING_DATE_#", UserDataField._LEAVING_DATE_.toString());
		
		TEMPLATE = new StringTemplate(templateText, replacements);
	}
	
	private UserAdminINPUT() {}

	
	public static String toHTML(UserAdminData data) throws IncorrectInputException
	{
		Replacement templatePR = TEMPLATE.createTemplateReplacement();
		
		String userDBId = data.getElementValue(UserDataField._USER_DBID_.toString());
		String firstName = data.getElementValue(UserDataField._FIRST_NAME_.toString());
		String lastName = data.getElementValue(UserDataField._LAST_NAME_.toString());
		String username = data.getElementValue(UserDataField._USERNAME_.toString());
		String email = data.getElementValue(UserDataField._EMAIL_.toString());
      String leavingDate = data.getElementValue(UserDataField._LEAVING_DATE_.toString());
		UserAdminEvent event = data.getCurrentEvent();
		
		compileOpenQueryFormScript(data, templatePR);
		
		// Null, UPDATE_SUCCESS and INSERT_SUCCESS all end here with an announcement and an empty
		// #inputForm#. The field values were read above, before removal, so the success text can
		// still name the user.
		if ( event == null || event == UserAdminEvent.UPDATE_SUCCESS || event == UserAdminEvent.INSERT_SUCCESS) {
			removeUserElementValues(data);
			Replacement aPR = templatePR.registerChildReplacement("#anouncement#");
			
			String text;
			if ( UserAdminEvent.UPDATE_SUCCESS == event) // Successfully updated data
				text = "Sucessfully updated the record of the user " + escapeHtml(firstName) + ' ' + escapeHtml(lastName) + " [" + escapeHtml(username) + ']' + ".";
			else if ( event == UserAdminEvent.INSERT_SUCCESS) // Successfully inserted data
				text = "Sucessfully registered the user " + escapeHtml(firstName) + ' ' + escapeHtml(lastName) + " [" + escapeHtml(username) + ']' + ".";
			else
				text = "No user record retrieved.";
			aPR.addChildReplacement("#announcementText#", text);
			
			templatePR.addChildReplacement("#inputForm#", "");
			
			return TEMPLATE.generateString(templatePR);
		}
		
		templatePR.addChildReplacement("#anouncement#", "");
		
		Replacement inFormPR = templatePR.registerChildReplacement("#inputForm#");

		String nextEvent = UserAdminEvent.UPDATE_DATA.toString();

		String title;
		// REGISTRATION blanks every field and posts INSERT_DATA. INSERT_DATA keeps the values held
		// in the data and posts INSERT_DATA again. Any other event, such as UPDATE or UPDATE_DATA,
		// shows an update form that posts UPDATE_DATA.
		if ( event == UserAdminEvent.REGISTRATION) {
			title = "Register User: New User";
			nextEvent = UserAdminEvent.INSERT_DATA.toString();
			userDBId = firstName = lastName = username = email = leavingDate = "";
			
		} else if ( event == UserAdminEvent.INSERT_DATA) {
			title = ("Register User: " + escapeHtml(firstName) + ' ' + escapeHtml(lastName));
			nextEvent = UserAdminEvent.INSERT_DATA.toString();
		} else {
			title = ("Update User Record: " + escapeHtml(firstName) + ' ' + escapeHtml(lastName));
			nextEvent = UserAdminEvent.UPDATE_DATA.toString();
		}
		inFormPR.addChildReplacement("#formTitle#", title);
		
		{
      	String frameID = UserAdminServlet.INPUT_FRAME.getId();
      	// The hidden fields get a null event; the event to post is given to the submit element
      	// further down.
      	ServletHiddenElement hiddenFields = new ServletHiddenElement(data, null, frameID);
      	inFormPR.addChildReplacement("#servletHiddenEle#", hiddenFields.toString());
		}
		
		inFormPR.addChildReplacement("#userDBID#", userDBId);
		
		inFormPR.addChildReplacement("#firstName#", escapeHtml(firstName));
		// Each field's messages are looked up by the field's data-loader tag. Those messages are
		// deleted once rendered here.
		String msgText = compileElementMessage(data, UserDataField._FIRST_NAME_.getDataLoaderExternalTag());
		inFormPR.addChildReplacement("#fNameMsg#", msgText);
		
		inFormPR.addChildReplacement("#lastName#", escapeHtml(lastName));
		msgText = compileElementMessage(data, UserDataField._LAST_NAME_.getDataLoaderExternalTag());
		inFormPR.addChildReplacement("#lNameMsg#", msgText);
		
		inFormPR.addChildReplacement("#userName#", escapeHtml(username));
		msgText = compileElementMessage(data, UserDataField._USERNAME_.getDataLoaderExternalTag());
		inFormPR.addChildReplacement("#uNameMsg#", msgText);

		inFormPR.addChildReplacement("#email#", email);
		msgText = compileElementMessage(data, UserDataField._EMAIL_.getDataLoaderExternalTag());
		inFormPR.addChildReplacement("#emailMsg#", msgText);
		
		inFormPR.addChildReplacement("#leavingDate#", leavingDate);
		msgText = compileElementMessage(data, UserDataField._LEAVING_DATE_.getDataLoaderExternalTag());
		inFormPR.addChildReplacement("#lDateMsg#", msgText);

		{
			// Lists every privilege from the getAllPrivileges query in a four-row multi-select
			// bound to the _PRIVILEGE_ field of the data.
			OptionGroupElement optGrp = new OptionGroupElement(null);
			optGrp.addQuery(GETAllPrivilegesSQL);
			SelectElement selEle = new SelectElement(data, UserDataField._PRIVILEGE_.toString());
			selEle.setIsMultiple(true);
			selEle.setSize(4);
			selEle.addOptionGroup(optGrp);
			inFormPR.addChildReplacement("#privSelEle#", selEle.toString());
		}

	   ServletSubmitElement submit = new ServletSubmitElement(data, "Submit Data", nextEvent);
	   submit.setCSSClass("button");
		inFormPR.addChildReplacement("#submitEle#", submit.toString());

		// This check runs after the per-field messages were taken out, so the panel holds only the
		// messages not tied to a form field.
		if ( data.getMessages().size() > 0) {
      	Replacement msgPR = inFormPR.registerChildReplacement("#msgPanel#");
			ServletMessageElement msgEle = new ServletMessageElement(data);
			msgPR.addChildReplacement("#messages#", msgEle.toString());
		} else
			inFormPR.addChildReplacement("#msgPanel#", "");
		
		// Clearing the user values after rendering keeps them from carrying over into the next
		// render built from this data.
		removeUserElementValues(data);
		
		return TEMPLATE.generateString(templatePR);
	}
	
	final static SQLStatement GETAllPrivilegesSQL = SQLStatement.createFromLocal(UserAdminINPUT.class, "getAllPrivileges");
	
	
	/**
	 * Only after INSERT_SUCCESS is the #openQueryForm# block filled, with a URL that requests this
	 * servlet for the query frame with that event. For every other event it is emptied.
	 */
	private static void compileOpenQueryFormScript(UserAdminData data, Replacement templatePR)
	{
		UserAdminEvent currEvent = data.getCurrentEvent();
		if ( currEvent != UserAdminEvent.INSERT_SUCCESS) {
			templatePR.addChildReplacement("#openQueryForm#", "");
			return;
		}
		
		String qFrameId = UserAdminServlet.QUERY_FRAME.getId();
   	ServletHiddenElement tdEle = new ServletHiddenElement(data, null, qFrameId);
   	String url = tdEle.toURL(UserAdminServlet.REL_URL, currEvent.toString(), "");

		Replacement openWinPR = templatePR.registerChildReplacement("#openQueryForm#");
		openWinPR.addChildReplacement("#openQueryFormURL#", url);
		openWinPR.addChildReplacement("#queryFrameId#", qFrameId);
	}
	
	
	private static void removeUserElementValues(UserAdminData data)
	{
		data.removeElementValue(UserDataField._USER_DBID_.toString());
		data.removeElementValue(UserDataField._FIRST_NAME_.toString());
		data.removeElementValue(UserDataField._LAST_NAME_.toString());
		data.removeElementValue(UserDataField._USERNAME_.toString());
		data.removeElementValue(UserDataField._EMAIL_.toString());
      data.removeElementValue(UserDataField._LEAVING_DATE_.toString());
		data.removeElementValue(UserDataField._PRIVILEGE_.toString());
	}

	
	/**
	 * Replaces the five HTML-special characters with entities and returns null for null, so a<b &
	 * "c" becomes a&lt;b &amp; &quot;c&quot;. It is package-visible so PasswordUpdate can use it
	 * too.
	 */
	static String escapeHtml(String s)
	{
		if ( s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Returns one red line per message filed under the given reference, or an empty string when
	 * there are none. It deletes those messages from the data so the general message panel does
	 * not show them again.
	 */
	private static String compileElementMessage(UserAdminData data, Object messageReference)
	{
		String msgText = "";
		List<Message> mList = data.getMessages(messageReference);

		if ( mList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(int i=0; i < mList.size(); i++)
				sb.append("<tt><font color=red>").append(mList.get(i).getText()).append("</font></tt><br />&nbsp;\n");
			msgText = sb.toString();
			data.deleteMessages(messageReference);
		}
		
		return msgText;
	}
}
