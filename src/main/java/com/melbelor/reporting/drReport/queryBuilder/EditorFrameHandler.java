/*
 * Serves requests for the query builder's editor frame and writes the search form. handleEvent
 * sorts each event string into one of three routes: a query-builder event runs the search, a
 * query-saving event goes to the saving handler, and any other input goes to the query handler.
 * After that it writes the form of the query handler's current handler. runQuery builds the hit
 * column from the tree's hit node at the current hit level. It takes SQL and filters from the data
 * object and stores the resulting hit list there, where later requests can read it.
 */
package com.melbelor.reporting.drReport.queryBuilder;

import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.reporting.HitList;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.queryBuilder.controller.HandlerInterface;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.queryBuilder.controller.QuerySavingHandler;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the events of the editor frame and outputs the search form.
 */
class EditorFrameHandler implements EventHandler<QueryBuilderData> {
  private static final long serialVersionUID = 1L;

  @Override
  public boolean handleEvent(final QueryBuilderData data, final HttpServletRequest req,
      final HttpServletResponse res, final String event) throws IOException {
    // A null result means the event is not a query-builder event and falls through to the other
    // routes; storing it anyway clears an earlier open command.
    QueryBuilderServlet.QBEvent qbEvent = QueryBuilderServlet.QBEvent.toQBEvent(event);
    data.setOpenCommand(qbEvent);
    if (qbEvent != null) {
      // run query
      runQuery(data, res);
    } else if (QuerySavingHandler.QSaveEvent.toQSaveEvent(event) != null) {
      // Saving events go to the saving handler first; a delete event is then also passed to the
      // query handler as DELETE_INPUT so that the current query's input is removed.
      data.getQuerySavingHandler().handleInput(data, event);
      // check if the current action comes from a delete event. In these
      // cases the current query should be deleted.
      if (QuerySavingHandler.QSaveEvent.QUERY_DEL.toString().equals(event)) {
       data.getQueryHandler().handleInput(data, req, QBControlConstants.InputAction.DELETE_INPUT.toString());
      }
    } else {
      QBControlConstants.InputAction action = QBControlConstants.InputAction.toInputAction(event);
      // A checkbox click is answered by handleBoxClick on the response, so the method returns
      // before the form is rendered.
      if (QBControlConstants.InputAction.CHECK_BOX == action) {
          data.getQueryHandler().handleBoxClick(req, res);
          return true;
      }
      // all interactions with the search form should pass over the
      // QueryHandler.
      data.getQueryHandler().handleInput(data, req, event);
    }
    // generate the HTML search field selection
    outputForm(data, res);
    return true;
  }

  @Override
  public void outputDefaultPage(final QueryBuilderData data, final HttpServletResponse res) {
    outputForm(data, res);
  }

  /**
   * The form comes from whatever handler the query handler currently points at. Messages are
   * cleared only after writing, so those added earlier in the request appear in this output. Any
   * failure, including an IOException, is rethrown as an Error.
   */
  private static void outputForm(final QueryBuilderData data, final HttpServletResponse res) {
    ServletBase.setNoCache(res);
    HandlerInterface handler = data.getQueryHandler().getCurrentHandler();
    try {
      PrintWriter out = res.getWriter();
      out.println(handler.getFormHTML(data));
      out.close();
      data.clearMessageList();
    } catch (Throwable e) { // catch all errors
      throw new Error(e);
    }
  }

  /**
   * Returns false when there is no search condition or no hits, and true once a hit list with hits
   * is stored on the data; handleEvent ignores this result.
   */
  private static boolean runQuery(final QueryBuilderData data,
      final HttpServletResponse res) {

    long start = System.currentTimeMillis();

    TreeNode hitNode = data.getTree().getHitNode(data.getHitLevelIndex());
    String tableName = hitNode.getPrimaryKeyTableName();
    String columnName = hitNode.getPrimaryKeyColumnName();
    // The hit column is qualified by table, so table T with key column ID gives "T.ID".
    String hitDBCol = tableName + '.' + columnName;
    String sqlText = data.getSearchSQL();
    
    if (sqlText == null) {
      String s = "No search condition is included.";
      data.addMessage(new Message(s, Message.Level.ERROR, null));
      return false;
    }
    SQLStatement sql = SQLStatement.createStatement(sqlText, null, null);
    Filter filters[] = data.getFilters();

    HitList hl = data.getCurrentHitList();
    if (hl == null) {
      hl = new HitList();
    }
    // The current hit list is detached before the query runs, so a run that finds nothing or
    // throws leaves no hit list on the data.
    data.setCurrentHitlist(null);

    try {
      if (!hl.executeQuery(hitDBCol, sql, null, filters)) {
        hl.close();
        data.addMessage(new Message("No hits found!", Message.Level.WARNING, null));
        outputForm(data, res);

        // The task is logged with the elapsed milliseconds on both the no-hit and the success
        // path.
        LogHelper.logTask(data.getUser().getUserDBId(), "AEREA",
            data.getTree().getTreeId(), "RunQuery", data.getReportId(),
            Long.valueOf(System.currentTimeMillis() - start));

        return false;
      }

      data.setCurrentHitlist(hl);

      LogHelper.logTask(data.getUser().getUserDBId(), "AEREA",
          data.getTree().getTreeId(), "RunQuery", data.getReportId(),
          Long.valueOf(System.currentTimeMillis() - start));
    } catch (IncorrectInputException e) {
      // IncorrectInputException is not passed on to callers but turned into an Error.
      throw new Error("Should not happen!", e);
    }
    return true;
  }
}
