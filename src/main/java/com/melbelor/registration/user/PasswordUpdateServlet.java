/*
 * Servlet through which users change their own password. Each session gets a PasswordUpdateData
 * whose one handler serves the top-level frame, and the Field constants name the form elements
 * that this handler reads.
 */
package com.melbelor.registration.user;

import com.melbelor.general.User;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.ServletDataInterface;
import com.melbelor.servlet.TimeoutException;

import javax.servlet.http.HttpSession;

/**
 *  Handles the changing of the password by a user.
 */

public class PasswordUpdateServlet extends ServletBase
{
  private static final long serialVersionUID = 1L;

	/** Main frame for all query views and top-most frame */

	public static final Frame MAIN_FRAME =
              ServletData. createDefaultFrame("_top");

	/**
	 * Event strings returned by the handler: EVENT_UPD keeps the form in update state after a
	 * failure, and EVENT_SUCCESS marks a committed change.
	 */
	public static final String EVENT_UPD = "update";
	public static final String EVENT_SUCCESS = "success";
	
	public static enum Field
	{
		USERNAME,
		PASSWORD,
		NEW_PASSWORD,	
		NEW_PASSWORD2;
		
		public static UserAdminInputHandler.UserDataField toUserDataField(String str)
		{
			// The name is uppercased and looked up among the UserAdminInputHandler.UserDataField
			// constants; a name with no matching constant yields null instead of an exception.
			String s = str.toUpperCase();
			try
			{
				return UserAdminInputHandler.UserDataField.valueOf(s);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}
	}

  @Override
  protected ServletDataInterface initServletData( HttpSession session, String dataId,
      String serverUrl, User user ) throws TimeoutException
  {
    return new PasswordUpdateData(session, dataId, serverUrl, user);
  }
}
