/*
 * Per-session state for registration, routing every event on the servlet's shared DEFAULTFrame to
 * one UserRegistrationHandler.
 */
package com.melbelor.pub.login;

import com.melbelor.general.User;
import com.melbelor.servlet.ServletData;

import javax.servlet.http.HttpSession;

public class UserRegistrationData extends ServletData
{
   private static final long serialVersionUID = 1;

   protected UserRegistrationData( HttpSession session, String dataId, String serverUrl, User user )
   {
      super( session, dataId, serverUrl, user );

      UserRegistrationHandler mainHandler = new UserRegistrationHandler();

      this.addEventHandler( UserRegistrationServlet.DEFAULTFrame, mainHandler );
   }
}
