/*
 * Builds the query builder's outer frame set and switches the session to a requested tree.
 * handleEvent reads the "_tree" parameter and looks up that tree for the user's privilege names.
 * When it gets a different tree object, it replaces the whole QueryBuilderData with a fresh one.
 * The "url" and "urlOpen" events then load a query from the request, and a successful "urlOpen"
 * writes a script page that opens the report output instead of the frame set. In every other case
 * any current hit list is closed and dropped, and the frame set is written from a template loaded
 * once.
 */
package com.melbelor.reporting.drReport.queryBuilder;

import com.melbelor.io.IOUtil;
import com.melbelor.reporting.HitList;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.queryBuilder.controller.QueryURLHandler;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates the frame set of the query builder.
 *
 *
 */
class FrameSetHandler implements EventHandler<QueryBuilderData> {

  private static final long serialVersionUID = 1L;

  /**
   * Read once when the class loads; outputFrameSet fills its four #...# placeholders with frame
   * names and source URLs.
   */
  private static final String fFrameTemplate = IOUtil.getResource(QueryBuilderServlet.class, "QueryBuilder.FRAMES.ahtml");

  @Override
  public boolean handleEvent(QueryBuilderData data, final HttpServletRequest req,
                             final HttpServletResponse res, final String event) throws IOException {
    Tree oldTree = data.getTree();
    Tree tree = oldTree;
    String treeId = req.getParameter("_tree");
    if (treeId != null) {

      // set right tree here

      String[] userPrivileges = data.getUser().getPrivilegeNames();
      tree = DRTreeKeeper.getDRTree(treeId, userPrivileges);

      // Compares by identity: if DRTreeKeeper returns the same instance, the existing data is
      // kept. Any other instance discards all earlier state. Reassigning the parameter only
      // affects this method, so the new object must be registered through setNewApplicationData.
      if (tree != oldTree) { // recreate whole data if tree has changed

        data = new QueryBuilderData(data.getSession(), data.getId(),
                                    data.getServerUrl(), data.getUser());

        ServletBase.setNewApplicationData(data);
      }
      data.setTree(tree);
      // Loading a query from the URL still ends in the normal frame set output below.
      if ("url".equals(event)) { // load a query from URL
        new QueryURLHandler().openURLQuery(req, data);
      }

      if ("urlOpen".equals(event)) { // directly open result view
        QueryURLHandler oh = new QueryURLHandler();
        // If the query cannot be opened, control falls through and the frame set is shown instead
        // of the report.
        if (oh.openURLQuery(req, data)) {
          openReportOutput(data, req, res);
          return true;
        }
      }
    }

    // Checked only when assertions are enabled.
    assert data.getTree() != null : "No tree set. Should not happened.";

    // generate frameset
    HitList hl = data.getCurrentHitList();
    // Closing and dropping the hit list means a freshly shown frame set always starts without
    // results.
    if (hl != null) {
      hl.close();
      data.setCurrentHitlist(null);
    }

    outputFrameSet(data, res);
    return true;
  }

  private static void openReportOutput(final QueryBuilderData data,
                                       final HttpServletRequest req,
                                       final HttpServletResponse res) throws IOException {
    // The script renames the current window to the editor frame's name and then opens the
    // OPEN_REPORT URL under that same name, so the report loads in the current window.
    String url = '?'
            + ServletBase.getURLPostfix(data, QueryBuilderServlet.QBEvent.OPEN_REPORT.toString(),
                                        QueryBuilderServlet.EDITOR_FRAME.getId());

    // JavaScript used to open another window with the same name as the
    // frame.
    String html = new StringBuilder(
            "<html><script language='Javascript' type='text/javascript'>window.name='")
                    .append(QueryBuilderServlet.EDITOR_FRAME.getName())
                    .append("';\n")
                    .append("window.open('")
                    .append(url)
                    .append("','")
                    .append(QueryBuilderServlet.EDITOR_FRAME.getName())
                    .append("');</script>")
                    .append("</html>")
                    .toString();
    ServletBase.setNoCache(res);
    res.getWriter().println(html);
  }

  @Override
  public void outputDefaultPage(final QueryBuilderData data,
                                final HttpServletResponse res) throws IOException {
    outputFrameSet(data, res);
  }

  private static void outputFrameSet(final QueryBuilderData sData,
                                     final HttpServletResponse res) throws IOException {

    Tree qbTree = sData.getTree();
    // The tree frame's usrTree value joins login id, tree id, modification time and tree id again,
    // so the URL changes whenever the user or the tree's modification time changes. The editor
    // frame starts with the OPEN_FORM action.
    String html = fFrameTemplate.replace("#treeFrameName#", QueryBuilderServlet.TREE_FRAME.getName())
            .replace("#treeFrameSource#",
                     '?' + ServletBase.getURLPostfix(sData, null, QueryBuilderServlet.TREE_FRAME.getId(), false, false) +
                             "&usrTree=" + sData.getUser().getLoginUserid() +
                             qbTree.getTreeId() + qbTree.getModificationTime()
                             + qbTree.getTreeId())
            .replace("#editorFrameName#", QueryBuilderServlet.EDITOR_FRAME.getName())
            .replace("#editorFrameSource#",
                     '?' + ServletBase.getURLPostfix(sData, QBControlConstants.InputAction.OPEN_FORM.toString(),
                                                       QueryBuilderServlet.EDITOR_FRAME.getId()
                             ));
    ServletBase.setNoCache(res);
    res.getWriter().println(html);
  }
}
