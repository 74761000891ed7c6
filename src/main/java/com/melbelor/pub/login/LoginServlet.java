/*
 * Serves the login page: each servlet data object it creates is a LoginServletData, and the user
 * it reports is always the empty user.
 */
package com.melbelor.pub.login;

import com.melbelor.general.User;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletDataInterface;
import com.melbelor.servlet.TimeoutException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends ServletBase
{
   private static final long serialVersionUID = 1;

   @Override
   protected ServletDataInterface initServletData( HttpSession session, String dataId,
         String serverUrl, User user )throws TimeoutException
   {
      return new LoginServletData( session, dataId, serverUrl, user );
   }

   @Override
   protected User getUser( HttpServletRequest req, HttpServletResponse res )
         throws ServletException
   {
      // The result does not depend on the request or response.
      return User.getEmptyUser();
   }
}
