/*
 * Holds the query builder's per-session state on top of DRReportData: the query and saving
 * handlers, the last open command and a successor reporting data object. The constructor sets
 * usage to SEARCH and registers the frame set, JS tree and editor handlers under the servlet's
 * frame ids, so each incoming event reaches the handler of its frame. Search SQL and filters are
 * not stored but rebuilt on every call from the query handler, using the current tree, hit level
 * index and user. The hit level index itself is kept as the string element value "hitLevelIndex".
 */
package com.melbelor.reporting.drReport.queryBuilder;

import com.melbelor.general.User;
import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.applicationTree.JSTreeHandler;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.queryBuilder.controller.QueryHandler;
import com.melbelor.reporting.drReport.queryBuilder.controller.QuerySavingHandler;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.reporting.navigator.ReportGenerator;
import com.melbelor.reporting.navigator.ReportManager;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.utility.Message;

import javax.servlet.http.HttpSession;

// ---------------------------------------------------------------------------
/**
 * Application data of the query builder, including the hit level index.
 */
// ---------------------------------------------------------------------------
public class QueryBuilderData extends DRReportData {

  private static final long serialVersionUID = 1L;

  private QueryHandler queryHandler;

  private QuerySavingHandler qSaveHandler;

  /**
   * Package-private; EditorFrameHandler overwrites it on every editor event, with null when the
   * event is not a query-builder event.
   */
  QueryBuilderServlet.QBEvent openCommand = null;

  private ReportingDataInterface reportData;

  public QueryBuilderData(final HttpSession session, final String dataId,
      final String serverUrl, final User user) {
    super(session, dataId, serverUrl, user);

    this.usage = XMLConstants.Usage.SEARCH;
    FrameSetHandler frameSetHandler = new FrameSetHandler();
    EditorFrameHandler editorHandler = new EditorFrameHandler();

    // The transaction sequence is captured as a string once, at construction.
    JSTreeHandler treeHandler = new JSTreeHandler(getId(),
        Long.toString(getTransationSequence()),
        "com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet",
        QBControlConstants.InputAction.OPEN_FORM.toString(), QueryBuilderServlet.TREE_FRAME.getId(),
        QueryBuilderServlet.EDITOR_FRAME.getId(), QueryBuilderServlet.EDITOR_FRAME.getName());

    addEventHandler(QueryBuilderServlet.MAIN_FRAME, frameSetHandler);
    addEventHandler(QueryBuilderServlet.TREE_FRAME, treeHandler);
    addEventHandler(QueryBuilderServlet.EDITOR_FRAME, editorHandler);

    // Built with the tree held at construction time; getSearchSQL and getFilters still pass the
    // current tree explicitly on each call.
    this.queryHandler = new QueryHandler(this.tree);
    this.qSaveHandler = new QuerySavingHandler();

  }

  public ReportingDataInterface getSucessorReportingData() {
    return reportData;
  }

  public void setSucessorReportData(final ReportingDataInterface reportData) {
    this.reportData = reportData;
  }

  /**
   * Creates the output data for the current report id through ReportManager, then copies its
   * definition, access flag and privilege id back into this object.
   */
  public ReportOutputDataInterface createReportOutputData() {

    ReportOutputDataInterface rData = ReportManager.MANAGER
        .createReportOutputData(this, getReportId());

    setApplicationDataValue(rData.getReportDefinition(),
        rData.getAccessLevelFlag(), rData.getAccessPrivilegeIdAsLong());

    return rData;
  }

  /**
   * Returns the name of the report.
   */
  public String getReportFormatName() {

    // Returns "n/a" when no definition is set or the report id is empty; getReportId must not be
    // null here because its length is read.
    if (getReportDefinition() == null) {
      return "n/a";
    }

    String reportFormatId = getReportId();
    if (reportFormatId.length() == 0) {
      return "n/a";
    }

    return getReportDefinition().getReportName();
  }

  public QueryHandler getQueryHandler() {
    return queryHandler;
  }

  public QuerySavingHandler getQuerySavingHandler() {
    return qSaveHandler;
  }

  protected void setSearchFieldTree(final Tree tree) {
    setTree(tree);
  }

  public Tree getSearchFieldTree() {
    return this.tree;
  }

  public void setReportDefinition(final String generatorId,
      final String definitionId, final Long privilegePk) {

    ReportGenerator<? extends ReportOutputDataInterface> rGenerator = ReportManager.MANAGER
        .getReportGenerator(generatorId);

    // An unknown or null generator id prints a message and returns, leaving the current definition
    // unchanged.
    if (generatorId == null || rGenerator == null) {
      System.err.println("Invalid generator id: " + generatorId);
      return;
    }

    ReportDefinition repDef = rGenerator.getReportDefinition(definitionId);

    setApplicationDataValue(repDef, repDef.getAccessLevel().getFlag(),
        privilegePk);
  }

  /**
   * Sets the hit level by node Id.
   */
  public void setHitLevelIndex(final String hitNodeId) {

    // An unknown node id only adds a warning, and the previously stored index stays in place.
    Integer levelIndex = tree.getHitLevelIndex(hitNodeId);

    if (levelIndex == null) {
      String s = hitNodeId + ": Unknown hit node id. Skip this information. ";

      addMessage(new Message(s, Message.Level.WARNING, null));
      return;
    }
    
    setElementValue("hitLevelIndex", String.valueOf(levelIndex));
  }

  
  /**
   * Returns the text of the hit level index.
   */
  public String getHitLevelIndexText() {
    String val = getElementValue("hitLevelIndex");
    // An empty stored value means no index was set, so the tree's default hit level text is used.
    if (val.length() == 0) {
      return tree.getDefaultHitLevelIndexText();
    } else {
      return val;
    }
  }

  public String getHitListSearchDomain() {
    String hitListId = getSearchDomain();
    // The domain "Database" means the whole database and maps to null. Any other value is passed
    // on as a hit list id that restricts the search.
    if ("Database".equals(hitListId)) {
      return null;
    }
    return hitListId;
  }

  public String getSearchSQL() {
    String hitListId = getHitListSearchDomain();
    return queryHandler.getSearchSQL(tree, getHitLevelIndex(), hitListId, getUser());
  }

  public Filter[] getFilters() {
    return queryHandler.getFilters(tree, getHitLevelIndex(), getUser());
  }

  public QueryBuilderServlet.QBEvent getOpenCommand() {
    return openCommand;
  }
  
  public void setOpenCommand(QueryBuilderServlet.QBEvent command) {
    openCommand = command;
  }

  public boolean hasIncludedInputs() {
    return queryHandler.hasIncludedInputs();
  }

  @Override
  public boolean hasHits() {
    // True only when a current hit list exists and its known hit number is above zero.
    if (getCurrentHitList() != null && getCurrentHitList().getKnownHitNumber() > 0) {
      return true;
    }
    return false;
  }

}
