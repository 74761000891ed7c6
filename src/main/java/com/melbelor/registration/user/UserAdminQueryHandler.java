/*
 * Handles requests to the user-admin query frame. It stores the requested event on the shared
 * UserAdminData. For an UPDATE event it also loads the chosen user's fields and privileges from
 * the database into that data. It then renders the query page, which reads the current event to
 * decide whether to open the input frame, so a failed load clears the event and only the error
 * messages are shown.
 */
package com.melbelor.registration.user;

import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.registration.user.UserAdminInputHandler.UserDataField;
import com.melbelor.registration.user.UserAdminServlet.UserAdminEvent;
import com.melbelor.registration.user.view.UserAdminINPUT;
import com.melbelor.registration.user.view.UserAdminQUERY;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class UserAdminQueryHandler implements EventHandler<UserAdminData> {
   private static final long serialVersionUID = 1L;

   @Override
   public boolean handleEvent(UserAdminData data, HttpServletRequest req, HttpServletResponse res, String event) throws IOException
   {
      UserAdminEvent uaEvent = UserAdminEvent.toUserAdminEvent(event);
      data.setCurrentEvent(uaEvent);
      // The event is stored before loading so the rendered page can see it. If loading fails, the
      // event is reset to null, and UserAdminQUERY then leaves out the script that opens the input
      // frame.
      if ( UserAdminEvent.UPDATE == uaEvent && !retrieveData(data, req))
         data.setCurrentEvent(null);
      outputDefaultPage(data, res);
      // Reports the event as handled even when loading failed.
      return true;
   }
   
   
   @Override
   public void outputDefaultPage(UserAdminData data, HttpServletResponse res) throws IOException
   {
      ServletBase.setNoCache(res);
      try {
         PrintWriter out = res.getWriter();
         out.println(UserAdminQUERY.toHTML(data));
         out.close();
         // Messages are cleared only after the page text has been written, so each message is
         // shown once. Any failure, including an IOException from the writer, is rethrown as an
         // Error.
         data.clearMessageList();
      } catch(Throwable e) {
         throw new Error(e);
      }
   }

   
   
   static final SQLStatement GETUserDataSQL = SQLStatement.createFromLocal(UserAdminINPUT.class, "getUserData");
   static final SQLStatement GETUserPrivilegesSQL = SQLStatement.createFromLocal(UserAdminINPUT.class, "getUserPrivileges");

   /**
    * Returns false with an error message when the id parameter is missing, is not an integer, or
    * matches no user row. Otherwise it copies the first five columns of the user row into the data
    * in query order, then the privilege ids, and returns true.
    */
   private boolean retrieveData(UserAdminData data, HttpServletRequest req)
   {
      String userDBId = req.getParameter(UserDataField._USER_DBID_.toString());
      if ( userDBId == null || userDBId.length() == 0) {
         String text = "Missing user's database id.";
         data.addMessage(new Message(text, Message.Level.ERROR, null));
         return false;
      } else if ( !DataFormat.isInteger(userDBId)) {
         String text = userDBId + ": User's database id is not an integer.";
         String paramName = UserDataField._USER_DBID_.toString();
         data.addMessage(new Message(text, Message.Level.ERROR, paramName));
         return false;
      }
      
      // The id string is the query parameter. The selecter is closed both on the not-found path
      // and right after the single row is read.
      Selecter sel = Selecter.factory(GETUserDataSQL);
      boolean hasRecord = sel.select(userDBId);
      if ( hasRecord == false) {
         String text = "Unknown user database id.";
         data.addMessage(new Message(text, Message.Level.ERROR, null));
         sel.close();
         return false;
      }
      Record rec = sel.next();
      sel.close();
      data.setElementValue(UserDataField._FIRST_NAME_.toString(), rec.getStrg(0));
      data.setElementValue(UserDataField._LAST_NAME_.toString(), rec.getStrg(1));
      data.setElementValue(UserDataField._USERNAME_.toString(), rec.getStrg(2));
      data.setElementValue(UserDataField._EMAIL_.toString(), rec.getStrg(3));
      data.setElementValue(UserDataField._LEAVING_DATE_.toString(), rec.getStrg(4));
      
      List<String> pIdList = new ArrayList<>();
      sel = Selecter.factory(GETUserPrivilegesSQL);
      hasRecord = sel.select(userDBId);
      // Privilege values are set only when the query returns at least one row, so for a user
      // without privileges this method leaves any earlier privilege value unchanged.
      if ( hasRecord) {
         while (sel.hasNext()) {
            rec = sel.next();
            pIdList.add(rec.getString(0));
         }
         String[] pIds = pIdList.toArray(new String[pIdList.size()]);
         data.setElementValues(UserDataField._PRIVILEGE_.toString(), pIds);
      }
      sel.close();
      
      return true;
   }
}
