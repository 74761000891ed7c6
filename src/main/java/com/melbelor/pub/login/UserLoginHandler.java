/*
 * Handles login page events. A "loginError" event first adds an explanatory error message, and
 * every event then renders the login template with any pending messages. The template is built
 * once at class load with the servlet context token preset.
 */
package com.melbelor.pub.login;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.SingleValue;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class UserLoginHandler implements EventHandler<LoginServletData>
{
   private static final long serialVersionUID = 1;

   private static final StringTemplate LOGINTemplate;

   static
   {
      String str = IOUtil.getResource( UserLoginHandler.class, "Login.html" );

      Map<String,String> m = new HashMap<String,String>();
      m.put( "#SERVLETContext#", Settings.SERVLET_CONTEXT );
      LOGINTemplate = new StringTemplate( str, m );
   }

   /**
    *
    * @param data        LoginServletData
    * @param req            HttpServletRequest
    * @param res            HttpServletResponse
    * @param event          String
    * @throws IOException
    * @throws ServletException
    * @return boolean
    */
   @Override
   public boolean handleEvent(LoginServletData data, HttpServletRequest req,
                              HttpServletResponse res, String event) throws
         IOException, ServletException
   {
      if ( "loginError".equals( event ) )
      {
         SQLStatement stmt = SQLStatement.createFromLocal( this.getClass(), "userData" );
         // The "userData" statement is looked up relative to this class and run with the submitted
         // j_username. If a row is found, the name exists, so the failure is put down to an
         // inactive or expired password rather than wrong credentials.
         SingleValue val = stmt.selectSingleValue( data.getElementValue( "j_username" ) );
         String msg = "Login failed, please make sure your username and password are correct.";
         if ( val.rowsFound() )
            msg = "Your password was not activated or has expired. \n"+
               "If your password has expiered you may register again to continue using AEREA.";
         data.addMessage( new Message( msg, Message.Level.ERROR, null ) );
      }

      outputDefaultPage( data, res );
      // Returns true for every event, unknown ones included, once the page is written.
      return true;
   }

   /**
    *
    * @param data LoginServletData
    * @param res            HttpServletResponse
    * @throws IOException
    * @exception ServletException
    */
   @Override
   public void outputDefaultPage(LoginServletData data, HttpServletResponse res) throws
         IOException, ServletException
   {
      Replacement templatePR = LOGINTemplate.createTemplateReplacement();

      String msgs = "";
      // Messages are rendered once and then cleared, so they do not reappear on the next view;
      // with none, #messages# becomes empty.
      if ( data.getMessages().size() > 0 )
      {
         ServletMessageElement msgEle = new ServletMessageElement( data );
         msgs = msgEle.toString();
         data.clearMessageList();
      }
      templatePR.addChildReplacement( "#messages#", msgs );

      // No-cache headers are set before the writer is obtained and the body written.
      ServletBase.setNoCache( res );

      try
      {
         res.getWriter().println( LOGINTemplate.generateString( templatePR ) );
      }
      catch ( IncorrectInputException e )
      {
         // A template failure is rethrown unchecked as an Error.
         throw new Error( e );
      }
   }
}
