package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderData;
import com.melbelor.reporting.drReport.queryBuilder.model.FieldInputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.InputFactory;
import com.melbelor.reporting.drReport.queryBuilder.model.NodeInput;
import com.melbelor.reporting.drReport.queryBuilder.model.Query;
import com.melbelor.reporting.drReport.queryBuilder.view.QueryForm;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds one query and at most one open input handler. While a handler is open, box clicks and form
 * actions go to it instead of acting on the query directly.
 */
public class QueryHandler implements HandlerInterface, Serializable {

  private static final long serialVersionUID = 1L;
  
  /**
   * create a new query.
   * 
   * @param tree tree 
   */
  public QueryHandler(Tree tree){
    query      = new Query(tree);
    currentHandler = null;
  }
  
  
  /**
   * replace the query. Use it for loading a new query.
   * 
   * @param newQuery query
   */
  protected void replaceQuery(Query newQuery){
    query = newQuery;
  }

  protected Query getQuery(){
    return query;
  }
  
  public HandlerInterface getCurrentHandler(){
    // Follows nested handlers down and returns the innermost one. Returns this handler when no
    // input form is open.
    if (currentHandler == null)
      return this;
    else
      return currentHandler.getCurrentHandler();
  }
  
  /**
   * create the query form html
   * 
   * @param data report data
   * @return html of the query form
   * @throws IncorrectInputException if there is a grave input error
   */
  public String getFormHTML(DRReportData data) throws IncorrectInputException{
    return new QueryForm((QueryBuilderData)data, this).toHTML();
  }

  /**
   * see if there is a query name set
   * @return query name. It will be an empty string if there is no query name.
   */
  public String getQueryNameString(){
    String qName = query.getQueryName();
    if (qName == null)
      return "";
    else
      return qName;
  }

  /**
   * see if there is an access level flag
   * @return access level name or null if there is no flag
   */
  public String getQueryAccessLevelName(){
    String f = query.getAccessLevelFlag();
    if (f == null)
      return null;
    else
      return ReportDefinition.AccessLevel.toAccessLevel(f).toString();
  }

  public boolean queryHasChanges(){
    return query.hasChanges();
  }

  /**
   * @return isMyQuery
   */
  public boolean isMyQuery(){
    return query.isMyQuery();
  }

  /**
   * get the count of query inputs
   * @return query input count
   */
  public int getQueryInputCount(){
    return query.getInputCount();
  }

  /**
   * check if the query has included inputs
   * @return has included inputs
   */
  public boolean hasIncludedInputs(){
    return query.hasIncludedInputs();
  }

  /**
   * get the inputs node id
   * @param positionIndex position index
   * @return node id
   */
  public String getQueryInputNodeId(int positionIndex){
    return query.getInput(positionIndex).getNodeId();
  }

  /**
   * get the inputs field id
   * @param positionIndex position index
   * @return field id
   */
  public String getQueryInputFieldId(int positionIndex){
    return query.getInput(positionIndex).getFieldId();
  }

  /**
   * check for the inputs included field
   * @param positionIndex position index
   * @return is included
   */
  public boolean queryInputIsIncluded(int positionIndex){
    return query.getInput(positionIndex).isIncluded();
  }
  
  /**
   * get the summary title for the input
   * @param positionIndex position index
   * @return summaryTitle
   */
  public String getQuerySummaryTitle(int positionIndex){
    return query.getInput(positionIndex).getSummaryTitle();
  }
  
  /**
   * get the constraint summary text for the input
   * @param positionIndex position index
   * @return summary
   */
  public String[] getQueryConstraintSummary(int positionIndex){
    return query.getInput(positionIndex).getConstraintSummary();
  }
  
  /**
   * handle the input for tree box click event
   * 
   * @param req request
   * @param res response
   * @throws IOException if writing to the response is incorrect
   */
  public void handleBoxClick(HttpServletRequest req, HttpServletResponse res) throws IOException{
    // A box click changes the query here only when no input handler is open. Otherwise the click
    // is forwarded to the open handler.
    if (currentHandler == null){
      String box = req.getParameter("boxId");
      // Assertions run only when enabled. Without them, a non-integer boxId reaches parseInt and
      // throws NumberFormatException.
      assert DataFormat.isInteger(box);

      String val = req.getParameter("boxChecked");
      assert ("true".equals(val) || "false".equals(val));

      boolean checked = true;
      // Any value other than "true", including a missing one, excludes the input and is echoed
      // back as 'n'.
      if ("true".equals(val)){
        query.includeInput(Integer.parseInt(box));
      }
      else{
        query.excludeInput(Integer.parseInt(box));
        checked = false;
      }
      res.setContentType("text/xml");
      // For box 3 checked, the reply is <box><boxId>3</boxId><boxChecked>y</boxChecked></box>.
      res.getWriter().println(new StringBuilder(150).append("<box")
                                                    .append('>')
                                                    .append('<').append("boxId").append('>').append(box)
                                                                .append('<').append('/').append("boxId").append('>')
                                                    .append('<').append("boxChecked").append('>')
                                                    .append(checked ? 'y':'n')
                                                                .append('<').append('/').append("boxChecked").append('>')
                                                    .append('<').append('/').append("box").append('>')
                                                    .toString());
      return;
    }
    else
      currentHandler.handleBoxClick(req, res);
  }

  /**
   * handle input and possible errors if necessary.
   * 
   * @param data report data
   * @param req request
   * @param event QBControlConstants.InputAction name
   */
  public void handleInput(QueryBuilderData data, HttpServletRequest req, final String event){
    final QBControlConstants.InputAction action = QBControlConstants.InputAction.toInputAction(event);
    assert action != null : event + " is a invalid input action. See OutputConstants.";

    String nodeId = req.getParameter("nodeId");
    String fieldId = req.getParameter("fieldId");
    String posIdx = req.getParameter("positionIndex");
    // An empty nodeId or fieldId is treated the same as a missing one.
    if (nodeId != null && nodeId.length() == 0)
      nodeId = null;

    if (fieldId != null && fieldId.length() == 0)
      fieldId = null;

    // -1 means no position was given. An empty positionIndex also leaves it at -1.
    int positionIndex = -1;
    if (posIdx != null){
      if (posIdx.length() > 0){
        assert DataFormat.isInteger(posIdx) : "Position index " + posIdx + " is not a number.";
        positionIndex = Integer.parseInt(posIdx);
      }
    }

    TreeNode node = null;
    if (nodeId == null){
      // This checks the raw parameter, so an empty positionIndex does not count as absent here.
      // OPEN_FORM with no node, no field and no position does nothing.
      if (fieldId == null && posIdx == null && action == QBControlConstants.InputAction.OPEN_FORM){
        return;
      }else{
        // Without a node, the only valid action is DELETE_INPUT with no field, which removes all
        // inputs.
        assert fieldId == null && action == QBControlConstants.InputAction.DELETE_INPUT : "Missing node id. " + action.toString() + " action required one.";
      }
    }
    else{
      // An unknown node is reported as an error message and the request ends with the query
      // unchanged.
      node = data.getSearchFieldTree().getNode(nodeId);
      if (node == null){
        final String s = "No node " + nodeId + " found in the search field tree " + data.getSearchFieldTree().getTreeName();
        data.addMessage(new Message (s, Message.Level.ERROR, data));
        return;
      }
    }

    FieldInterface field = null;
    if (fieldId != null){
      field = node.getField(fieldId, XMLConstants.Usage.SEARCH);
      if (field == null){
        final String s = "No search field " + fieldId + " found in the node " + nodeId + ".";
        data.addMessage(new Message (s, Message.Level.ERROR, data));
        return;
      }
      // When no position was sent, the position of this field's existing input is looked up. It
      // stays -1 if the field has no input yet.
      if (positionIndex == -1){
        positionIndex = query.getFieldInputIndex(field);
        if (positionIndex > -1){
          // Dropping the open handler makes openForm build a new handler for the existing input at
          // the found position.
          if (action == QBControlConstants.InputAction.OPEN_FORM)
            currentHandler = null; // open the existing field input in a new handler
        }
      }
    }

    // Input errors are not rethrown. Their messages are added to the report data instead.
    try {
      if (action == QBControlConstants.InputAction.SUBMIT_INPUT){
        submitInput(field, req);
      }
      else if (action == QBControlConstants.InputAction.OPEN_FORM){
        openForm(node, field, positionIndex, data.getUser());
      }
      else if (action == QBControlConstants.InputAction.DELETE_INPUT){
        deleteInput(node, field, positionIndex, data.getUser());
        // Once the last input is gone, both query name elements are cleared.
        if (query.getInputCount() == 0){
          data.setElementValue("old_queryName", "");
          data.setElementValue("new_queryName", "");
        }
      }
      else{
        cancelInput(field);
      }
    } catch (IncorrectInputException e) {
      final Message[] messages = e.getMessages();
      for (int i = 0; i < messages.length; i++)
        data.addMessage(messages[i]);
    }
  }

  /**
   * create the currentHandler
   * 
   * @param node selected node
   * @param field selected field
   * @param index position index 
   * @param user user
   * @throws IncorrectInputException if the index is incorrect
   */
  private void setCurrentHandler(TreeNode node, FieldInterface field, int index, User user) throws IncorrectInputException{
    // The index must be below the input count. A negative index means a new input is created from
    // the node or the field.
    assert index < query.getInputCount() : "Position index is out of range.";
    if (field == null){
      NodeInput nodeInput;
      if (index < 0){
        nodeInput = InputFactory.create(node, user);
      }
      else{
        nodeInput = query.getNodeInput(index);
        if (nodeInput == null){
          // The message shows a 1-based position, so index 0 appears as "position 1".
          final String s = "The is no NodeInput at position " + (index+1) + ".";
          throw new IncorrectInputException(new Message(s, Message.Level.ERROR, this));
        }
      }
      currentHandler = InputHandlerFactory.create(nodeInput, index, user);
    }
    else{
      FieldInputInterface fieldInput;
      if (index < 0){
        fieldInput = InputFactory.create(field);
      }
      else{
        fieldInput = query.getFieldInput(index);
        if (fieldInput == null){
          final String s = "The is no FieldInput at position " + (index+1) + ".";
          throw new IncorrectInputException(new Message(s, Message.Level.ERROR, this));
        }
      }
      currentHandler = InputHandlerFactory.create(fieldInput, index, user);
    }
  }

  private void openForm(TreeNode node, FieldInterface field, int posIndex, User user) throws IncorrectInputException{
    // A new handler is built when no position is given or no handler is open. Otherwise the open
    // handler reopens the form at that position.
    if (posIndex < 0 || currentHandler == null)
      // create a new input handler
      setCurrentHandler(node, field, posIndex, user);
    else
      currentHandler.openForm(posIndex, user);
  }

  private void submitInput(FieldInterface field, HttpServletRequest req) throws IncorrectInputException{
    assert (currentHandler != null) : "currentManager is null.";
    currentHandler.submitInput(req);
    // Submitting the node itself closes a node handler. If it has search input, that input is
    // stored at its position. If not, an existing input at its position is removed, and a new one
    // is simply dropped. Submitting a field inside an open node keeps the node handler open.
    if (currentHandler.isNodeInputHandler() && field == null){
      if (currentHandler.hasSearchInput()){
        query.setInput(currentHandler.getInput(), currentHandler.getPositionIndex());
      }
      else if (currentHandler.getPositionIndex() > -1){
        query.removeInput(currentHandler.getPositionIndex());
      }
      currentHandler = null;
    }
    else if (!currentHandler.isNodeInputHandler()){
      query.setInput(currentHandler.getInput(), currentHandler.getPositionIndex());
      currentHandler = null;
    }
  }

  private void deleteInput(TreeNode node, FieldInterface field, int posIdx, User user){
    // When neither a node nor a field is given, all inputs are removed.
    if (node == null && field == null)
      // delete all
      query.removeAllInputs();
    else if (currentHandler == null)
      query.removeInput(posIdx);
    else{
      // Only a node handler can be open when a delete arrives with a node or field. Deleting the
      // node removes its stored input, if it has a position, and closes the handler. Deleting a
      // field passes the delete to the node handler, which stays open.
      assert currentHandler.isNodeInputHandler() : "CurrentHandler must be a NodeInputHandler.";
      if (field == null){
        if (posIdx >= 0)
          query.removeInput(posIdx);
        currentHandler = null;
      }
      else{
        // delete the field from the open node
        currentHandler.deleteInput(posIdx, user);
      }
    }
  }

  private void cancelInput(FieldInterface field){
    assert currentHandler != null : "Cancel action requires an existing currentHandler.";
    currentHandler.cancelInput();
    // Cancel closes the handler, except when a field is cancelled inside an open node handler.
    if (field == null || !currentHandler.isNodeInputHandler())
      currentHandler = null;
  }

  /**
   * get the search sql string
   * 
   * @param tree tree 
   * @param hitLevelIndex hit list index
   * @param hitListId hit list id
   * @param user user
   * @return search sql
   */
  public String getSearchSQL(Tree tree, int hitLevelIndex, String hitListId, User user){
    return query.toSearchSQL(tree, hitLevelIndex, hitListId, user);
  }

  /**
   * get the array of filters
   * 
   * @param tree tree
   * @param hitLevelIndex hit list level index
   * @param user user
   * @return filter array
   */
  public Filter[] getFilters(Tree tree, int hitLevelIndex, User user){
    return query.getFilters(tree, hitLevelIndex, user);
  }

  /* container for all search and input fields */
  private Query query;
  /**
   * Null means no input form is open.
   */
  private InputHandlerInterface currentHandler;

}
