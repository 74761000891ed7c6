/*
 * Drives self-registration and account activation. A "reg" event copies the trimmed form values,
 * the session id and the client address into a DataRecord and loads it through the
 * UserRegistration.xml configuration; on success it mails an activation message keyed by the
 * session id. An "act" event loads the submitted values through UserActivation.xml. Both use
 * updateData, which turns load-engine rejections into page messages. Each page writer shows
 * pending messages and then clears them, and failed or unknown events fall back to the
 * registration form.
 */
package com.melbelor.pub.login;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.LoadEngine;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Mail;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class UserRegistrationHandler implements EventHandler<UserRegistrationData>
{
   private static final long serialVersionUID = 1;

   /**
    * These are compared with the event string in handleEvent; "reg" is also the event raised by
    * the form's submit element.
    */
   private static final String EVENTRegister = "reg";
   private static final String EVENTActivate = "act";

   private static final StringTemplate MAILTemplate;
   private static final StringTemplate FORMTemplate;
   private static final StringTemplate ACTIVATIONTemplate;
   private static final StringTemplate SUCCESSRegistrationTemplate;

   /**
    * Only the mail template gets the servlet context token preset; the page templates are built
    * with an empty map through getTemplate.
    */
   static
   {
      String str = IOUtil.getResource( UserRegistrationHandler.class, "UserRegMail.html" );
      Map<String,String> m = new HashMap<String,String>();
      m.put( "#SERVLETContext#", Settings.SERVLET_CONTEXT );
      MAILTemplate = new StringTemplate( str, m );

      FORMTemplate = getTemplate( "UserRegistration.html");
      ACTIVATIONTemplate = getTemplate( "AccountActivation.html" );
      SUCCESSRegistrationTemplate = getTemplate( "SuccessRegistration.html" );
   }


   @Override
   public boolean handleEvent( UserRegistrationData data, HttpServletRequest req, HttpServletResponse res,
         String event ) throws IOException
   {
      if ( UserRegistrationHandler.EVENTRegister.equals( event ) )
      {
         String ipAddress = req.getRemoteAddr();
         // The client address comes from the request here because handleRegistrationEvent sees
         // only the servlet data.
         if ( handleRegistrationEvent( data, ipAddress ) )
         {
            outputSuccessRegistrationPage( data, res );
            return true;
         }
      }
      else if ( UserRegistrationHandler.EVENTActivate.equals( event ) )
      {
          boolean success = handleActivationEvent( data );
          // The activation page is written whether or not activation succeeded; the outcome
          // selects its content.
          outputActivationPage( data, res, success );
          return true;
      }
      // Reached for unknown events and for failed registrations, so the form is redrawn with any
      // messages the failed attempt added.
      outputDefaultPage( data, res );
      return true;
   }

   private boolean handleActivationEvent( UserRegistrationData data )
   {
      ConnectionWrapper con = ConnectionFactory.getDefaultConnection( );
      boolean success = false;

      try
      {
         // Values are copied untrimmed here, unlike in registration.
         DataRecord rec = new DataRecord( null );

         for ( Map.Entry<String, String> entry : data.getElementValues().entrySet() )
         {
            rec.setInput( entry.getKey(), entry.getValue() );
         }

         if ( updateData( con, data, "UserActivation.xml", rec ) )
         {
            data.addMessage( new Message( "Your account has been activated. Thank you for your interest in AEREA.",
                                       Message.Level.COMMENT, null ) );
            success = true;
         }
      }
      finally
      {
         // closeConnection receives the outcome, so a run rejected by the loader is closed as
         // unsuccessful.
         ConnectionFactory.closeConnection( con, success );
      }
      return success;
   }

   /**
    *
    * @param data UserRegistrationData
    * @return boolean
    */
   private boolean handleRegistrationEvent( UserRegistrationData data, String ipAddress )
   {
      ConnectionWrapper con = ConnectionFactory.getDefaultConnection(  );
      boolean success = false;
      try
      {
         DataRecord rec = new DataRecord( null );

         for ( Map.Entry<String, String> entry : data.getElementValues().entrySet() )
         {
            // Values are trimmed before loading. sessionId and ipAddress are set after the copy,
            // so they override form fields of the same names.
            rec.setInput( entry.getKey(), entry.getValue().trim() );
         }

         rec.setInput( "sessionId", data.getSession().getId() );
         rec.setInput( "ipAddress", ipAddress );

         if ( updateData( con, data, "UserRegistration.xml", rec ) )
         {
            Replacement mailRepl = UserRegistrationHandler.MAILTemplate.createTemplateReplacement();
            mailRepl.addChildReplacement( "#MELBELORServer#", data.getServerUrl() );
            mailRepl.addChildReplacement( "#userName#", data.getElementValue( "userName" ) );
            mailRepl.addChildReplacement( "#password#", data.getElementValue( "password" ) );
            // The session id is used as the activation id; it is the same value stored as
            // sessionId in the record just loaded.
            mailRepl.addChildReplacement( "#activationId#", data.getSession().getId() );
            mailRepl.addChildReplacement( "#firstName#", data.getElementValue( "firstName" ) );
            mailRepl.addChildReplacement( "#lastName#", data.getElementValue( "lastName" ) );
            // The mail is sent only after a successful load, and success is set only after
            // sending. A mail failure therefore reports the attempt as failed, and closeConnection
            // receives false.
            Mail.sendMail( data.getElementValue( "eMail" ), "AEREA user account activation", UserRegistrationHandler.MAILTemplate.generateString( mailRepl ), "text/html" );
            success = true;
         }
      }
      catch( AddressException e )
      {
         LogHelper.severe( e );
         data.addMessage( new Message( "Your e-mail address seems invalid!", Message.Level.ERROR, "email" ) );
      }
      catch ( IncorrectInputException e )    //Should never happen
      {
         // An IncorrectInputException from generating the mail is rethrown unchecked as an Error.
         throw new Error( e );
      }
      catch( MessagingException e )
      {
         LogHelper.severe( e );
         data.addMessage( new Message( "There is a problem with our e-mail server.  Please try agian later. " +
                                       "We appologize for your inconvinience.",  Message.Level.ERROR,  null ) );
      }
      finally{ ConnectionFactory.closeConnection( con, success ); }

      return success;
   }

   /**
    *
    * @param data UserRegistrationData
    * @param res HttpServletResponse
    * @exception IOException
    */
   @Override
   public void outputDefaultPage( UserRegistrationData data, HttpServletResponse res ) throws IOException
   {
      // The submit button raises the "reg" event, which handleEvent routes to registration.
      ServletSubmitElement subEle = new ServletSubmitElement( data, "Submit", UserRegistrationHandler.EVENTRegister );
      ServletHiddenElement hidden = new ServletHiddenElement( data, "reg",
                                                    UserRegistrationServlet.DEFAULTFrame.getId() );

      String msg =  "";
      if ( data.getMessages().size() > 0 )
      {
         ServletMessageElement msgEle = new ServletMessageElement( data );
         msg = msgEle.toString();
      }

      Replacement formRepl = FORMTemplate.createTemplateReplacement();
      formRepl.addChildReplacement( "#msg#", msg );

      // Entered values are put back so that a failed attempt keeps them; the password is not put
      // back.
      formRepl.addChildReplacement( "#userName#", data.getElementValue( "userName" ) );
      formRepl.addChildReplacement( "#firstName#", data.getElementValue( "firstName" ) );
      formRepl.addChildReplacement( "#lastName#", data.getElementValue( "lastName" ) );
      formRepl.addChildReplacement( "#submit#", subEle.toString() );
      formRepl.addChildReplacement( "#hidden#", hidden.toString() );
      formRepl.addChildReplacement( "#eMail#", data.getElementValue( "eMail" ) );

      ServletBase.setNoCache( res );

      try
      {
         PrintWriter out = res.getWriter();
         out.println( FORMTemplate.generateString( formRepl ) );
         out.close();
         // Messages are cleared only after the page is written; any failure, including an
         // IOException from the writer, surfaces as an Error.
         data.clearMessageList();
      }
      catch (Throwable e)
      {
         throw new Error( e );
      }
   }

   public void outputActivationPage( UserRegistrationData data, HttpServletResponse res,
         boolean success ) throws IOException
   {
      String msg =  "";
      if ( data.getMessages().size() > 0 )
      {
         ServletMessageElement msgEle = new ServletMessageElement( data );
         msg = msgEle.toString();
      }

      Replacement actRepl = ACTIVATIONTemplate.createTemplateReplacement();
      actRepl.addChildReplacement( "#msg#", msg );

      if ( success )
      {
         // On success the #problem# section is emptied. On failure #success# is emptied and
         // #problem# gets a nested replacement, so only one of the two shows.
         actRepl.addChildReplacement( "#problem#", "" );
      }
      else
      {
         // The diagnostic text holds the submitted _u and _aId values and the text of every
         // pending message. It is logged as a warning before the instruction prefix is added.
         msg = "User: "+data.getElementValue( "_u" );
         msg += "\nactId: "+data.getElementValue(  "_aId");
         for ( Message message : data.getMessages() )
         {
            msg += "\n"+message.getText();
         }
         LogHelper.LOG.warning( "Error in User activation: "+msg );
         msg = "\n\nPlease do not change the following lines:\n"+msg;

         // URLEncoder writes spaces as '+'; turning them into %20 keeps them as spaces where only
         // percent escapes are decoded. For example, "User: abc" becomes "User%3A%20abc".
         String body = URLEncoder.encode( msg, "UTF-8" ).replaceAll( "\\+", "%20" );
         actRepl.addChildReplacement( "#success#", "" );
         Replacement pRpl = actRepl.registerChildReplacement( "#problem#" );
         pRpl.addChildReplacement( "#body#", body );
      }

      ServletBase.setNoCache( res );

      try
      {
         PrintWriter out = res.getWriter();
         out.println( ACTIVATIONTemplate.generateString( actRepl ) );
         out.close();
         data.clearMessageList();
      }
      catch (Throwable e)
      {
         throw new Error( e );
      }
      data.clearMessageList();
   }

   public void outputSuccessRegistrationPage( UserRegistrationData data, HttpServletResponse res)
   {
      String msg =  "";
      if ( data.getMessages().size() > 0 )
      {
         ServletMessageElement msgEle = new ServletMessageElement( data );
         msg = msgEle.toString();
      }

      Replacement succRepl = SUCCESSRegistrationTemplate.createTemplateReplacement();
      succRepl.addChildReplacement( "#msg#", msg );

      ServletBase.setNoCache( res );

      try
      {
         PrintWriter out = res.getWriter();
         out.println( SUCCESSRegistrationTemplate.generateString( succRepl ) );
         out.close();
         data.clearMessageList();
      }
      catch (Throwable e)
      {
         throw new Error( e );
      }
      data.clearMessageList();
   }

   /**
    *
    * @param con
    * @param data UserRegistrationData
    * @param xmlFile String
    * @param rec DataRecord
    * @return boolean
    */
   private boolean updateData( ConnectionWrapper con, UserRegistrationData data,
                               String xmlFile, DataRecord rec)
   {
      // Runs one record through a LoadEngine in NEW load mode, configured from a classpath XML
      // under /com/melbelor/pub/login/. The parameters are the current user's login id and an
      // empty password. If prepare or load fails, the record's messages are copied into the page
      // data and false is returned. An IncorrectInputException copies its own messages the same
      // way, and an SQLException adds a message and is rethrown as an Error. The engine is closed
      // in every case, while the connection stays with the caller.
      boolean updSuccess = false;
      LoadEngine engine = null;
      try
      {
         engine = new LoadEngine( con );
         engine.setLoadMode( DLConfigConstants.DLLoadMode.NEW );

         Map<String, String> map = new HashMap<String, String>();
         map.put( "LOGIN_USER", data.getUser().getLoginUserid() );
         map.put( "LOGIN_PASSWORD", "" );

         engine.executeConfiguration( "/com/melbelor/pub/login/"+xmlFile, map );

         if ( ! engine.prepareOneRecord( rec ) )
         {
            Message[] mList = rec.getMessages();
            for ( int i = 0; i < mList.length; i++ )
            {
               Message msg = mList[i];
               // The text between "password:" and "does" is cut, so "password: abc123 does not
               // match" becomes "password: does not match" and the entered value is not shown on
               // the page.
               if ( msg.getText().indexOf( "password" ) >= 0 )
                  msg = new Message( msg.getText().replaceAll( "(password:) .*(does)", "$1 $2" ), msg.getLevel(), msg.getReference() );
               data.addMessage( msg );
            }
            // Loading is skipped when preparation rejects the record.
            return false;
         }

         if ( ! engine.loadOneRecord( rec ) )
         {
            Message[] mList = rec.getMessages();
            for ( int i = 0; i < mList.length; i++ )
            {
               data.addMessage( mList[i] );
            }
            return false;
         }

         updSuccess = true;
      }
      catch ( SQLException e )
      {
         data.addMessage( new Message( e.getMessage(), Message.Level.ERROR, "Engine instantiation" ) );
         // The Error propagates out of handleEvent before any page is written for this request.
         throw new Error( e );
      }
      catch ( IncorrectInputException e )
      {
         LogHelper.LOG.severe( "Error in "+xmlFile );
         LogHelper.severe( e );
         Message[] mList = e.getMessages();
         for ( int i = 0; i < mList.length; i++ )
         {
            data.addMessage( mList[i] );
         }
      }
      finally
      {
         // The engine is null here only if its constructor threw.
         if ( engine != null )
         {
            engine.close();
         }
      }
      return updSuccess;
   }

   /**
    * Loads a page template from next to this class with no preset replacements.
    */
   private static StringTemplate getTemplate( String fileName )
   {
      String str = IOUtil.getResource( UserRegistrationHandler.class, fileName );
      Map<String,String> m = new HashMap<String,String>();
      return new StringTemplate( str, m );
   }
}
