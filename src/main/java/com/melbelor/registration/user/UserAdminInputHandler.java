/*
 * Handles the user-administration input frame. handleEvent records the current event and, for the
 * insert and update buttons, calls updateData before rendering the frame through
 * outputDefaultPage. updateData copies every UserDataField from the form into one DataRecord and
 * runs it through a LoadEngine in NEW or UPDATE mode. It commits only when preparation, loading
 * and, for inserts, the activation mail all succeed. Errors become messages in the session data,
 * which the next rendered page shows.
 */
package com.melbelor.registration.user;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.LoadEngine;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.registration.user.view.UserAdminINPUT;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Mail;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *	Handles the nontrivial events for admin user in the system, i.e. the events that
 *	is not caught inside the other handlers.
 */

public class UserAdminInputHandler implements EventHandler<UserAdminData>
{
	private static final long serialVersionUID = 1L;
	
	/** Identifies the data elements in this class */
	
	public static enum UserDataField
	{	
		/**
		 * Each constant pairs a form element name, which is the constant's own name such as
		 * _EMAIL_, with the tag the data loader uses for the same value, such as email.
		 */
		_USER_DBID_ ("userDBId"), 
		_USERNAME_ ("username"), 
		_FIRST_NAME_ ("firstName"), 
		_LAST_NAME_ ("lastName"), 
		_PRIVILEGE_ ("privilege"), 
		_EMAIL_("email"),
		_LEAVING_DATE_ ("leavingDate"), 
		_IS_INACTIVE_ ("isInactive"), 
		_PASSWORD_ ("password");
		
		private String dataLoaderTag;
		
		UserDataField (String dl_externalTag)
		{
			this.dataLoaderTag = dl_externalTag;
		}
		
		public String getDataLoaderExternalTag()
		{
			return this.dataLoaderTag;
		}
		
		public static UserDataField toUserDataField(String str)
		{
			// The input is uppercased before valueOf, so "_email_" gives _EMAIL_; a string that
			// matches no constant returns null.
			String s = str.toUpperCase();
			try
			{
				return UserDataField.valueOf(s);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}
	}

	private static String DL_CONFIG_DIR = Settings.DATALOADER_ConfigDir + '/';
	private static String DL_CONFIG_FILE = "DLUserRegistration.xml";

	private static final StringTemplate MAILTemplate;
	// static initializer for the activation mail template
	static
	{
		// Runs once, when the class loads. The mail template is read as a resource next to this
		// class and given a map that binds #SERVLETBase# to Settings.SERVLET_BASE; the per-user
		// placeholders are filled later, in sendPasswordNotification.
		String str = IOUtil.getResource(UserAdminInputHandler.class, "AccountActivationMail.html");

		Map<String,String> m = new HashMap<String,String>();
		m. put("#SERVLETBase#", Settings. SERVLET_BASE);
		MAILTemplate = new StringTemplate( str, m);
	}

	@Override
	public boolean handleEvent(UserAdminData data, HttpServletRequest req,
                HttpServletResponse res, String event) throws IOException
	{
		UserAdminServlet.UserAdminEvent uae = UserAdminServlet.UserAdminEvent.toUserAdminEvent(event);
		// The event is stored before the button check, so every event, not only insert and update,
		// is visible to the view.
		data. setCurrentEvent(uae);
		
		// handle buttons

		if( uae == UserAdminServlet.UserAdminEvent.INSERT_DATA ||
				uae == UserAdminServlet. UserAdminEvent. UPDATE_DATA )
		{
			// On success the button event is replaced with INSERT_SUCCESS or UPDATE_SUCCESS; on
			// failure the button event is kept.
			data. setCurrentEvent(updateData(uae, data));
		}

		outputDefaultPage(data, res);
		return true;
	}
	
	@Override
	public void outputDefaultPage(UserAdminData data, HttpServletResponse res) 
												throws IOException
	{
		ServletBase. setNoCache(res);
		try
		{
			PrintWriter out = res. getWriter();
			out. println(UserAdminINPUT.toHTML(data));
			out. close();
			// Messages are cleared after the page is written, so each one is shown once; any
			// failure here is rethrown as an unchecked Error.
			data. clearMessageList();
        }
        catch (Throwable e)
        {
            throw new Error(e);
        }
	}

	/** Takes one user data map and either updates the database with the new
    *     user data, or inserts a new user.
    * 
	 *  @param 	event 	one of INSERT or UPDATE
	 *  @param 	data 	Holds the data for this servlet
	 *	@return	Returns the success event corresponding to the input
	 * 			or if error returns the input event
	 */

	private UserAdminServlet.UserAdminEvent updateData(UserAdminServlet.UserAdminEvent event, UserAdminData data)
	{
		UserAdminServlet.UserAdminEvent successEvent = event;
		ConnectionWrapper con = ConnectionFactory. getDefaultConnection();
		LoadEngine engine = null;
		try
		{
			engine = new LoadEngine(con);
			engine.setPrintStackTrace(true);

			// INSERT_DATA selects NEW load mode and INSERT_SUCCESS. Any other event, which from
			// handleEvent can only be UPDATE_DATA, selects UPDATE mode and UPDATE_SUCCESS.
			if( event == UserAdminServlet.UserAdminEvent. INSERT_DATA )
			{
				successEvent = UserAdminServlet.UserAdminEvent.INSERT_SUCCESS;
				engine. setLoadMode(DLConfigConstants.DLLoadMode. NEW);
			}
			else
			{
				successEvent = UserAdminServlet.UserAdminEvent.UPDATE_SUCCESS;
				engine.setLoadMode(DLConfigConstants.DLLoadMode. UPDATE);
			}
			Map<String,String> map = new HashMap<String,String>(); 
			map.put("LOGIN_USER", data.getUser().getLoginUserid());
			map.put("LOGIN_PASSWORD","");
			engine. executeConfiguration(DL_CONFIG_DIR  + DL_CONFIG_FILE, map);

			DataRecord rec = new DataRecord(null);
			UserDataField[] dataFields = UserDataField.values();
			for( int i=0; i<dataFields.length; i++ )
			{
				String tag = dataFields[i]. getDataLoaderExternalTag();
				// Multi-valued form elements are joined with commas, e.g. the values a and b of
				// _PRIVILEGE_ become input "a,b" under the tag privilege.
				String val = String.join(",", data. getElementValues(dataFields[i].toString()));
				rec. setInput(tag, val);
			}
			// A false from prepare or load rolls back, copies the record's messages into the
			// session data and returns the input event, so the form stays in insert or update
			// state.
			if( !engine.prepareOneRecord(rec) )
			{
				con.rollback();
				Message[] mList = rec.getMessages();
				for( int i=0; i<mList.length; i++ )
				  data.addMessage(mList[i]);
				return event;
			}
            if( !engine.loadOneRecord(rec) )
            {
                con.rollback();
                Message[] mList = rec.getMessages();
                for( int i=0; i<mList.length; i++ )
                  data.addMessage(mList[i]);
                return event;
            }
			// For inserts the activation mail is sent before commit. If sending fails, the insert
			// is rolled back, so a new user is committed only when sendMail returned without an
			// exception.
			if( event==UserAdminServlet.UserAdminEvent.INSERT_DATA &&
					!sendPasswordNotification(data, rec) )
			{
				con.rollback();
				return event;
			}
            con.commit();
		}
		catch (SQLException e)
		{
			data.addMessage(
					new Message(e.getMessage(),
							Message. Level. ERROR, "Engine instantiation"));
			// The SQL message is recorded in the session data, yet the Error still escapes to the
			// caller.
			throw new Error(e);
		}
		catch (IncorrectInputException e)
		{
			Message[] mList = e.getMessages();
			for( int i=0; i<mList.length; i++ )
			  data.addMessage(mList[i]);
			e.printStackTrace();
			return event;
        }
        finally
        {
          // The engine and the connection are released after the early returns as well, and before
          // successEvent is returned.
          if(engine != null)
            engine.close();
          ConnectionFactory.closeConnection(con);
        }
		return successEvent;
		}

	/** Sends the account activation mail, including the password, to one user
    * 
	 *  @param 	data 	The data object
	 *  @param 	userRecord 	The user data object
	 *	@return	True if the email was sent, false if the email address
	 *			was incorrect or there was a problem with the mail server.
	 */

	private static boolean sendPasswordNotification(UserAdminData data,
			DataRecord userRecord)
	{
		String address = userRecord.getValue(
			UserDataField._EMAIL_. getDataLoaderExternalTag());
			String subject = "Your AEREA user account is activated.";
			String fName = userRecord.getValue(
				UserDataField._FIRST_NAME_. getDataLoaderExternalTag());
			String lName = userRecord.getValue(
				UserDataField._LAST_NAME_. getDataLoaderExternalTag());
			String uName = userRecord.getValue(
				UserDataField._USERNAME_. getDataLoaderExternalTag());
			String pw = userRecord.getValue(
				UserDataField._PASSWORD_. getDataLoaderExternalTag());
			try
			{
				// A fresh replacement is built for each mail from the shared template, and each
				// placeholder is bound to one of the user's values before the text is generated.
				Replacement mailRepl = MAILTemplate.createTemplateReplacement();
				mailRepl.addChildReplacement("#server#", data.getServerUrl());
				mailRepl.addChildReplacement("#userName#", uName);
				mailRepl.addChildReplacement("#password#", pw);
				mailRepl.addChildReplacement("#firstName#", fName);
				mailRepl.addChildReplacement("#lastName#", lName);
				String mailText = MAILTemplate. generateString(mailRepl);
				Mail. sendMail(address, subject, mailText, "text/html");
				return true;
			}
			catch (IncorrectInputException e)
			{
				// should never occur...
				throw new Error (e);
			}
			catch (AddressException e)
			{
				// AddressException is caught before MessagingException because it is a subclass of
				// it. Both handlers log the error, add a message for the user and return false, so
				// that updateData rolls back the insert.
				LogHelper.severe(e);
				data. addMessage( new Message(
					"The e-mail address is invalid! Please, correct the address.", 
					Message. Level. ERROR, "email" ));
				return false;
			}
			catch (MessagingException e)
			{
				LogHelper.severe(e);
				data. addMessage( new Message(
					"There is a problem with the e-mail server. "+
					"Try to register the user when the mail server is up again.", 
					Message. Level. ERROR, null ));
				return false;
			}
	}
}
