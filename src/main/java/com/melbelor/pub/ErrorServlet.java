/*
 * Renders the error page that the servlet container forwards to, reading the exception, request
 * URI and servlet name from the standard javax.servlet.error request attributes. Two page
 * templates are loaded once at class initialization with the servlet context already filled in.
 * doGet uses the second template, which shows only the message, for MissingPrivilegeError and
 * NoSuchDRTreeError. Every other exception gets the default template, which can also show the
 * trace, URL and servlet. POST requests take the same path.
 */
package com.melbelor.pub;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.applicationTree.NoSuchDRTreeError;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.exception.MissingPrivilegeError;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorServlet extends HttpServlet
{
   private static final long serialVersionUID = 1L;

   public static final String EXCEPTION_ANAME = "javax.servlet.error.exception";
   public static final String URL_ANAME = "javax.servlet.error.request_uri";
   public static final String SERVLET_ANAME = "javax.servlet.error.servlet_name";

   public static final String TEMPL;
   static {
      String defaultText = IOUtil.getResource(ErrorServlet.class, "DEFAULTErrorTemplate.ahtml");
      // The context token is replaced once here, so each request only has to fill in the message,
      // trace, URL and servlet.
      TEMPL = defaultText.replaceAll("#SERVLETContext#", Settings.SERVLET_CONTEXT );

      String aereaText = IOUtil.getResource(ErrorServlet.class, "AEREAErrorTemplate.ahtml");
      // A static initializer may assign this blank final field even though its declaration appears
      // further down.
      AEREA_ERR_TEMPL = aereaText.replaceAll( "#SERVLETContext#", Settings.SERVLET_CONTEXT );
   }

   /**
    *
    * @param req HttpServletRequest
    * @param res HttpServletResponse
    * @throws ServletException
    */
   @Override
   protected void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException
   {
      doGet( req,res );
   }

   /**
    *
    * @param req HttpServletRequest
    * @param res HttpServletResponse
    * @throws ServletException
    */
   @Override
   protected void doGet( HttpServletRequest req, HttpServletResponse res) throws ServletException
   {
      try
      {
         Throwable throwable = (Throwable) req.getAttribute( EXCEPTION_ANAME );
         // With no exception attribute an Error is raised; the catch below logs it and wraps it in
         // a ServletException.
         if ( throwable == null )
            throw new Error("test");

         String pageText;
         if ( throwable instanceof MissingPrivilegeError ||
             throwable instanceof NoSuchDRTreeError )
            pageText = compileAereaErrorPage( throwable );
         else
            pageText = compileDefaultErrorPage( throwable, req );

         res.setContentType( "text/html" );
         res.getWriter().println( pageText );

         // The exception is logged only after the page is written; if writing fails, this line is
         // skipped and the catch logs that failure instead.
         LogHelper.severe( throwable );
      }
      catch ( Throwable e )
      {
         LogHelper.severe( e );
         throw new ServletException(e);
      }
   }

   private static String compileDefaultErrorPage( Throwable exception, HttpServletRequest req )
   {
      String st = "";
      String msg = "";
      if ( exception != null )
      {
         st = LogHelper.getStackTrace( exception );
         msg = exception.getMessage();
      }

      String url = (String) req.getAttribute( URL_ANAME );
      String servlet = (String) req.getAttribute( SERVLET_ANAME );

      if ( msg == null )
         msg = "";
      if ( url == null )
         url = "";
      if ( servlet == null )
         servlet = "";

      // In production only the message is shown. Trace, URL and servlet name are blanked after the
      // null checks, so every token still receives a string.
      if ( Settings.ISProduction )
         st = url = servlet = "";

      return TEMPL.replace("#msg#", msg ).
          replace("#TRACE#", st ).
          replace("#URL#", url ).
          replace("#SERVLET#", servlet );
   }

   private static final String AEREA_ERR_TEMPL;

   private static String compileAereaErrorPage( Throwable error )
   {
     String msg = error.getMessage();

     if( msg == null )
        msg = "";

     return AEREA_ERR_TEMPL.replace( "#SERVLETContext#", Settings.SERVLET_CONTEXT ).replace( "#msg#", msg );
   }
}
