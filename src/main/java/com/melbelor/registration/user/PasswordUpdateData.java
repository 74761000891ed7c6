package com.melbelor.registration.user;

import com.melbelor.general.User;
import com.melbelor.servlet.ServletData;

import javax.servlet.http.HttpSession;

/**
 *	Contains the data for a password update session.  We have one servlet
 *	and one data object for all web transactions associated with
 *  users changing their password.
 */

public class PasswordUpdateData extends ServletData
{
	private static final long serialVersionUID = 1L;
	
  /**
   * This is null until an update has run, then holds EVENT_UPD or EVENT_SUCCESS.
   */
  private String currentEvent = null;

  /**
	 *  See superclass for parameter definition.
	 */

  public PasswordUpdateData ( HttpSession session, String dataId,
      String servletUrl, User user )
  {
    super( session, dataId, servletUrl, user );

    // Set the event handler for each possible event.

    PasswordUpdateHandler handler = new PasswordUpdateHandler();

    // One handler serves the single main frame, so every event of this session goes through it.
    addEventHandler( PasswordUpdateServlet.MAIN_FRAME, handler );
  }

  /** Getter and setter */

  public String getCurrentEvent()
  {
    return currentEvent;
  }

  public void setCurrentEvent( String event )
  {
    currentEvent = event;
  }
}
