/*
 * Drives the single password-change page. On the "init" event handleEvent prefills the username
 * field; on any other event it runs updatePassword, which feeds the form fields as one record
 * through a LoadEngine configured from DLPasswordUpdate.xml and then commits or rolls back the
 * connection. Either way the page is then rendered through outputDefaultPage. Messages from the
 * loader or from exceptions are added to the session data so that the rendered page can show them.
 */
package com.melbelor.registration.user;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.LoadEngine;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.registration.user.view.PasswordUpdate;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Handles the nontrivial events for a user who would like to change password in the system, i.e. the events that
 *  is not caught inside the other handlers.
 */

class PasswordUpdateHandler implements EventHandler<PasswordUpdateData>
{
	private static final long serialVersionUID = 1L;

	@Override
	public boolean handleEvent(PasswordUpdateData data, HttpServletRequest req,
                HttpServletResponse res, String event) throws IOException
	{
		if( "init".equals(event) )
    {
    	// On "init" the USERNAME form element is prefilled with the logged-in user's login id, and
    	// no database work is done.
    	String pname = PasswordUpdateServlet. Field. USERNAME. toString();
    	data. setElementValue(pname, data. getUser(). getLoginUserid());
    }
		else
    {
    	// The returned event, EVENT_SUCCESS or EVENT_UPD, is stored so the view can choose what to
    	// show.
    	data. setCurrentEvent(updatePassword(data));
    }
    
		outputDefaultPage(data, res);
		return true;
	}
	
	@Override
	public void outputDefaultPage(PasswordUpdateData data, HttpServletResponse res) 
												throws IOException
	{
		ServletBase. setNoCache(res);
		try
		{
			PrintWriter out = res. getWriter();
			out. println(PasswordUpdate.toHTML(data));
			out. close();
			// Messages are cleared only after the page is written, so each message appears on one
			// rendered page; any failure while writing becomes an unchecked Error.
			data. clearMessageList();
    }
    catch (Throwable e)
    {
        throw new Error(e);
    }
	}

	private static String DL_CONFIG_DIR = "/com/melbelor/registration/user/";
	private static String DL_CONFIG_FILE = "DLPasswordUpdate.xml";

	/** Takes the user data and updates the password in the database.
    * 
	 *  @param 	data 	Holds the data for this servlet
	 *	@return	The current event
	 */

	private String updatePassword(PasswordUpdateData data)
	{
		ConnectionWrapper con = ConnectionFactory. getDefaultConnection();
		LoadEngine engine = null;
		try
		{
			engine = new LoadEngine(con);
			engine.setPrintStackTrace(true);

			engine. setLoadMode(DLConfigConstants.DLLoadMode. UPDATE);
			Map<String,String> map = new HashMap<String,String>(); 
			map.put("LOGIN_USER", data.getUser().getLoginUserid());
			map.put("LOGIN_PASSWORD","");
			engine. executeConfiguration(DL_CONFIG_DIR  + DL_CONFIG_FILE, map);

			DataRecord rec = new DataRecord(null);
			PasswordUpdateServlet.Field[] dataFields = PasswordUpdateServlet.Field.values();
			for( int i=0; i<dataFields.length; i++ )
			{
				String tag = dataFields[i].toString();
				String val = data. getElementValue(tag);
				// Each Field constant is read from the form under its own name and stored under
				// the lowercased name, e.g. NEW_PASSWORD2 is read from element "NEW_PASSWORD2" and
				// set as input "new_password2".
				rec. setInput(tag.toLowerCase(), val);
			}
			// Preparation and loading are checked separately. A false from either rolls back the
			// connection, copies the record's messages into the session data and returns EVENT_UPD
			// so that the form is shown again.
			if( !engine.prepareOneRecord(rec) )
			{
				con.rollback();
				Message[] mList = rec.getMessages();
				for( int i=0; i<mList.length; i++ )
				  data.addMessage(mList[i]);
				return PasswordUpdateServlet.EVENT_UPD;
			}
            if( !engine.loadOneRecord(rec) )
            {
                con.rollback();
                Message[] mList = rec.getMessages();
                for( int i=0; i<mList.length; i++ )
                  data.addMessage(mList[i]);
                return PasswordUpdateServlet.EVENT_UPD;
            }
            // Commit is reached only when both prepareOneRecord and loadOneRecord returned true.
            con.commit();
			String s = "Successfully updated the password.";
			data. addMessage( new Message( s, Message. Level. COMMENT, null ));
			return PasswordUpdateServlet.EVENT_SUCCESS;
		}
		catch (SQLException e)
		{
			data.addMessage(
					new Message(e.getMessage(),
							Message. Level. ERROR, "Engine instantiation"));
			// The SQL message is added to the session data, but the Error still propagates out of
			// handleEvent.
			throw new Error(e);
		}
		catch (IncorrectInputException e)
		{
			Message[] mList = e.getMessages();
			for( int i=0; i<mList.length; i++ )
			  data.addMessage(mList[i]);
			e.printStackTrace();
			return PasswordUpdateServlet.EVENT_UPD;
        }
        finally
        {
          // Runs after the early returns and after exceptions too, so the engine and the
          // connection are released on those paths as well.
          if(engine != null)
            engine.close();
          ConnectionFactory.closeConnection(con);
        }
	}
}
