package com.melbelor.reporting.drReport.queryBuilder;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.TableGenerator;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.OldServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.TimeoutException;

import javax.servlet.http.HttpSession;

/**
 * The Query Builder servlet.
 */
public class QueryBuilderServlet extends OldServletBase {

   private static final long serialVersionUID = 1L;

   /**
    * Holds the TableGenerator found in TableGenerator.TBLGenerator when this servlet instance is
    * constructed.
    */
   TableGenerator TBLGenerator = TableGenerator.TBLGenerator;

   /**
    * The relative servlet URL
    */
   public static final String REL_URL = "com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet";
   /**
    * The servlet URL.
    */
   public static final String URL = Settings.SERVLET_BASE + '/' + QueryBuilderServlet.class.getName();
   /**
    * The frame set HTML file name.
    */
   public static final String FRAME_SET_FNAM = "QueryBuilder.FRAMES.ahtml";

   /**
    * The tree frame id
    */
   private static final String TREE_FRAME_NAM = "qbTreeFrame";
   /**
    * The editor frame id
    */
   private static final String EDIT_FRAME_NAM = "qbEitorFrame";

   /**
    * The frame set placeholder for the tree frame name.
    */
   static final String PARAM_TREE_NAM = "#treeFrameName#";
   /**
    * The frame set placeholder for the tree frame source.
    */
   static final String PARAM_TREE_SRC = "#treeFrameSource#";
   /**
    * The frame set placeholder for the editor frame name.
    */
   static final String PARAM_EDIT_NAM = "#editorFrameName#";
   /**
    * The frame set placeholder for the editor frame source.
    */
   static final String PARAM_EDIT_SRC = "#editorFrameSource#";

   /**
    * The main frame.
    */
   public static final Frame MAIN_FRAME = ServletData.createDefaultFrame("_top");
   /**
    * The tree frame.
    */
   public static final Frame TREE_FRAME = ServletData.createFrame(TREE_FRAME_NAM, TREE_FRAME_NAM);
   /**
    * The editor frame.
    */
   public static final Frame EDITOR_FRAME= ServletData.createFrame(EDIT_FRAME_NAM, EDIT_FRAME_NAM);

   /**
    * After upper-casing, "init" matches no QBEvent constant, so toQBEvent returns null for it and
    * it has to be compared as a plain string.
    */
   public static final String QBInitEvent = "init";



  /**
    * Enumerates possible events set in user form input.
    */
   public enum QBEvent {
      /**
       * The constant names are the event strings that toQBEvent accepts, so renaming one changes
       * which request values match.
       */
      OPEN_REPORT,
      OPEN_DESIGNER;


      /**
       * Converts the specified event string to an Event.
       *
       * @param evtStr  Event string.
       * @return        Event.
       *                null if evtStr does not match any enumerated elements.
       */
      public static QBEvent toQBEvent(String evtStr) {
         // Matching ignores the case of the input, e.g. "open_designer" becomes OPEN_DESIGNER.
         // evtStr must not be null, because toUpperCase is called on it directly.
         String uc = evtStr.toUpperCase();
         try {
            return QBEvent.valueOf(uc);
         }
         catch (IllegalArgumentException ex) {
            // Unknown event strings give null instead of an exception, so callers must check for
            // null.
            return null;
         }
      }
   }

   /**
    * Neither "url" nor "urlOpen" upper-cases to a QBEvent name, so both are compared as plain
    * strings.
    */
   public static final String QBLoadUrlEvent = "url";
   public static final String QBOpenUrlEvent = "urlOpen";

   // ====================================================================
   //                   --- SERVLET PROCESSING ---
   // ====================================================================


   /**
    * Initialize the servlet data.
    * Factory method of ServletData.
    *
    * @param session    Http servlet session.
    * @param sessionId  Data id.
    * @param relUrl     Servlet relative URL (can be used to distinguish between several functions of
    *                   same servlet).
    * @param user       The user
    * @return           Data object.
    */
   @Override
   protected QueryBuilderData initServletData(HttpSession session, String sessionId, String relUrl, User user) throws TimeoutException {

      // Each call creates a new QueryBuilderData for the given session, id, URL and user.
      return new QueryBuilderData(session, sessionId, relUrl, user);
   }
}
