/*
 * Entry point for self-registration and account activation: it creates a UserRegistrationData for
 * each data id and reports the empty user for every request.
 */
package com.melbelor.pub.login;

import com.melbelor.general.User;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.ServletDataInterface;
import com.melbelor.servlet.TimeoutException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UserRegistrationServlet extends ServletBase
{
   private static final long serialVersionUID = 1;

   /**
    * Package-visible so UserRegistrationData can register its handler on it and
    * UserRegistrationHandler can put its id into the form's hidden element; one instance is shared
    * by all sessions.
    */
   final static Frame DEFAULTFrame = ServletData.createDefaultFrame( "urMain" );

   /**
    *
    * @see com.melbelor.servlet.ServletBase
    * @return ServletDataInterface
    */
   @Override
   protected ServletDataInterface initServletData( HttpSession session, String dataId,
                                                   String serverUrl, User user )throws
         TimeoutException
   {
      return new UserRegistrationData( session, dataId, serverUrl, user );
   }

   @Override
   protected User getUser( HttpServletRequest req, HttpServletResponse res )
         throws ServletException
   {
      return User.getEmptyUser();
   }
}
