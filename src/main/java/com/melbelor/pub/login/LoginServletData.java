/*
 * Per-session state for the login servlet, routing every event on the "mainFrame" frame to a
 * UserLoginHandler.
 */
package com.melbelor.pub.login;

import com.melbelor.general.User;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletData;

import javax.servlet.http.HttpSession;

@SuppressWarnings("DuplicateStringLiteralInspection")
public class LoginServletData extends ServletData
{
   private static final long serialVersionUID = 1L;
   /**
    * Static, so all instances register their handler on the same frame object.
    */
   private static final Frame MAIN_FRAME = ServletData.createDefaultFrame( "mainFrame" );

   /**
    *
    * @param session HttpSession
    */
   LoginServletData( HttpSession session, String dataId, String serverUrl, User user )
   {
      super( session, dataId, serverUrl, user );

      this.addEventHandler( MAIN_FRAME, new UserLoginHandler() );
   }
}
