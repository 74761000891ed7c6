/*
 * Defines the user-administration servlet: the three frames its pages render into, the relative
 * URL used as the form action, and the events that the handlers and views switch on. Each session
 * gets its own UserAdminData.
 */
package com.melbelor.registration.user;

import com.melbelor.general.User;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.TimeoutException;

import javax.servlet.http.HttpSession;

public class UserAdminServlet extends ServletBase {
	private static final long serialVersionUID = 1L;

   public static final Frame MAIN_FRAME = ServletData.createDefaultFrame("_top");
   public static final Frame QUERY_FRAME = ServletData.createFrame("uaqp", "qMFrame");
   public static final Frame INPUT_FRAME = ServletData.createFrame("uaip", "ipFrame");
   
   public static final String REL_URL = "com.melbelor.registration.user.UserAdminServlet";

   public static enum UserAdminEvent {
      REGISTRATION,
      UPDATE,
      
      INSERT_DATA,
      INSERT_SUCCESS,
      
      UPDATE_DATA,
      UPDATE_SUCCESS,

      SEND_PWNOTE;
      
      /**
       * Matches the value against the constant names without regard to case, so "update" becomes
       * UPDATE. It returns null for an unknown name instead of throwing, so callers treat null as
       * no event.
       */
      public static UserAdminEvent toUserAdminEvent(String value)
      {
      	String upper = value.toUpperCase();
         try {
            return valueOf(upper);
         } catch(IllegalArgumentException e) {
            return null;
         }
      }
   }

   @Override
   protected UserAdminData initServletData(HttpSession session, String dataId, String serverUrl, User user) throws TimeoutException
   {
      return new UserAdminData(session, dataId, serverUrl, user);
   }
}
