package com.melbelor.registration.user;

import com.melbelor.general.User;
import com.melbelor.servlet.ServletData;

import javax.servlet.http.HttpSession;

/**
 * Contains the data for a registration session.  We have one servlet
 * and one data object for all web transactions associated with the
 * users registering with the system.
 */

public class UserAdminData extends ServletData
{
	private static final long serialVersionUID = 1L;
  /**
   * This is null until the first event has been handled.
   */
  private UserAdminServlet.UserAdminEvent currentEvent = null;

  /**
	 * See superclass for parameter definition.
	 */

  public UserAdminData(HttpSession session, String dataId,
					String servletUrl, User user)
  {
    super(session, dataId, servletUrl, user);

    // Set the event handler for each possible event.

    FrameSetHandler frameSetHandler = new FrameSetHandler();
    // The frame set, the query frame and the input frame each get their own handler. Events are
    // dispatched by frame.
    addEventHandler( UserAdminServlet.MAIN_FRAME, frameSetHandler );

    UserAdminQueryHandler qdlHandler = new UserAdminQueryHandler();
    addEventHandler( UserAdminServlet.QUERY_FRAME, qdlHandler );

    UserAdminInputHandler idlHandler = new UserAdminInputHandler();
    addEventHandler( UserAdminServlet.INPUT_FRAME, idlHandler );
  }

  /**
	 * Gets the current event. Useful for default handling. This is one of the
	 * enumerated events in {@link UserAdminServlet}.
	 *
	 * @return		The current event
	 */

  public UserAdminServlet.UserAdminEvent getCurrentEvent()
  {
    return currentEvent;
  }

  /**
	 * Sets the current event. Useful for default handling. This is one of the
	 * enumerated events in {@link UserAdminServlet}.
	 *
	 * @param		event	The current event
	 */

  public void setCurrentEvent(UserAdminServlet.UserAdminEvent event)
  {
    currentEvent = event;
  }

}
