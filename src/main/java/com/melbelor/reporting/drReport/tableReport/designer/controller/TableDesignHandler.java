package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRHandlerInterface;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants.Usage;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants.InputAction;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TDControlConstants.DesignAction;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSet;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSetRestriction;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectFactory;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TableDesign;
import com.melbelor.reporting.drReport.tableReport.designer.view.TableDesignForm;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A TableDesignHandler is managing the design of tables, i.e. ColumnSets and aggregated or unaggregated columns.
 *
 *
 */
public class TableDesignHandler implements DRHandlerInterface {


private static final long serialVersionUID = 1L;

	/** The Table design to be maintained by this handler. **/
	private TableDesign design;



	/** This variable is only of a value different from null, if either, a new column set is
	 * to be created or an existing one is to be edited  via a ColumnSetHandler.**/
	private DesignObjectHandlerInterface currentHandler;

    /**
     * True when assertions are disabled for this class. Every "!assertionsOff &&" check below is
     * then skipped and only the following code runs.
     */
    static private final boolean assertionsOff = !TableDesignHandler.class.desiredAssertionStatus();


	/**
	* This constructor creates an empty TableDesign.
	* */
	public TableDesignHandler(Tree tree){

		design = new TableDesign(tree);
		currentHandler = null;
	}




	/** This method is not to be used outside the package. */
	protected TableDesign getDesign(){

		return design;

	}




  /** Replaces the design maintained by this handler. **/
   public void replaceDesign(TableDesign newDesign){

	   design = newDesign;

   }









  /**
   * Returns a clone of the current design.
   *
   */
  public TableDesign getTableDesignClone(User user) throws  IncorrectInputException {

	  return design.getClone(user);

  }









	/**
	 * This method returns the ID of the current design.
	 */
	public long getDesignId(){

		return design.getDesignId();
	}








  /**
	 * This method suppresses any null return value.
	 * @return Returns an empty string instead of null.
	 */
	public String getDesignNameString(){

		String name = design.getDesignName();
		if (name == null)
		   return "";
		else
		   return name;

	}




	/**
	 * This method returns the design's access level flag.
	 */
	public String getDesignAccessLevelFlag(){

		return design.getAccessLevelFlag();
	}





	/**
	 * @return The design's access level name, or null if no access level flag is set.
	 */
	public String getDesignAccessLevelName(){

		String f = design.getAccessLevelFlag();
		if (f == null)
			return null;

		return ReportDefinition.AccessLevel.toAccessLevel(f).toString();
	}




	/**
	 * This method returns the design's access privilege ID.
	 */
	public Long getDesignAccessPrivilegeId(){

		return design.getAccessPrivilegeId();

	}



	/**
	 * This method returns design.hasChanges(). No delegation of changes to currentHandler is done.
	 */
	public boolean designHasChanges(){

		return design.hasChanges();

	}


	/**
	 * Returns the my design attribute of the design.
	 */
	public boolean isMyDesign(){

		return design.isMyDesign();
	}




	/**
	 * Returns the number of design objects in the current TableDesign object.
	 */
	public int getDesignObjectCounts(){

		return design.getDesignObjectCount();

	}


	/**
	 * Returns true if at least one, plain column or column set, is included.
	 */
	public boolean hasIncludedDesignObjects(){

		return design.hasIncludedDesignObjects();

	}


	/**
	 * Checks the referred DesignObject whether it is a column set or something else,
	 * e.g. plain column.
	 */
	public boolean designObjectIsColumnSet(int positionIndex){

		return design.getDesignObject(positionIndex).isColumnSet();

	}




	/**
	 * Checks the referred DesignObject whether it is included in the design.
	 */
	public boolean designObjectIsIncluded(int positionIndex){

		return design.getDesignObject(positionIndex).isIncluded();

	}



	/**
	 * Returns the label of the referred DesignObject.
	 */
	public String getDesignObjectLabel(int positionIndex){

		return design.getDesignObject(positionIndex).getLabel();

	}


	/**
	 * Returns the node ID for the referred DesignObject.
	 */
	public String getDesignObjectNodeId(int positionIndex){

		return design.getDesignObject(positionIndex).getNodeId();

	}





   /**
	 * Returns the field ID for the referred DesignObject.
	 */
	public String getDesignObjectFieldId(int positionIndex){

		return design.getDesignObject(positionIndex).getFieldId();

	}



	/**
	 * For showing the summary of settings on the design input form.
	 */
	public String getDesingOjectSummary(int positionIndex){

		return design.getDesignObject(positionIndex).getSummaryText(true);

	}








  /**
   * This method returns itself if currentHandler is null and delegates, if not null, to the current handler.
   */
  @Override
  public DRHandlerInterface getCurrentDRHandler(){

	  // Delegation recurses, so a column set handler with its own current handler hands back the
	  // innermost handler, not itself.
	  if (currentHandler == null)
         return this;

      //a 2nd level current handler, e.g. ColumnSet?
      return currentHandler.getCurrentDRHandler();

   }






  /**
   * The TableDesignForm is to be build and the HTML is retrieved through toHTML().
   */
  @Override
  public String getFormHTML(DRReportData data, String additionalFormElementsHTML) throws IncorrectInputException {

	  TableDesignForm form = new TableDesignForm((TableDesignerData)data, this);

	  return form.toHTML();

  }







  /**
   * A box in the design input form is clicked. This includes or excludes the referred design object
   * and answers the new state as XML.
   */
  @Override
  public void handleBoxClick(HttpServletRequest req, HttpServletResponse res) throws IOException {

  	if (currentHandler == null) {

  		String boxId = req.getParameter("boxId");

  		// boxId is parsed with Integer.parseInt below. With assertions off, a non-integer value
  		// throws NumberFormatException there.
  		if (!assertionsOff && (!DataFormat.isInteger(boxId)))
  			throw new AssertionError();

		String boxChecked = req.getParameter("boxChecked");

  		if (!assertionsOff && !("true".equals(boxChecked) || "false".equals(boxChecked)))
  		    throw new AssertionError();

  		// The reply carries 'y' or 'n', not the request's "true"/"false". Any boxChecked other
  		// than "true" counts as unchecked.
  		char currentState = 'n';
  		if ("true".equals(boxChecked)){

  			design.includeDesignObject(Integer.parseInt(boxId), true);
  			currentState = 'y';

  		}else{

  			design.includeDesignObject(Integer.parseInt(boxId), false);
  			currentState = 'n';
  		}

  		//set the outcome as string
		res.setContentType("text/xml");

	    // For box 3 checked, the reply is <box><boxId>3</boxId><boxChecked>y</boxChecked></box>.
	    res.getWriter().println(new StringBuilder(150).append("<box>")
                                                       .append("<").append("boxId").append(">").append(boxId).append("</").append("boxId").append(">")
                                                       .append("<").append("boxChecked").append(">").append(currentState).append("</").append("boxChecked").append(">")
                                                       .append("</box>").toString());

	   return;
  	}


    //so currentHandler is not null, delegating further for handling the pressed box...
  	currentHandler.handleBoxClick(req, res);

  }









  /**
   * An aggregation change is valid, only if the current handler is a ColumnSetHandler.
   */
  public void handleAggregationChange(HttpServletRequest req, HttpServletResponse res) throws IOException {

	 // The cast and call below rely on this check. With assertions off and no current handler, the
	 // call fails with NullPointerException.
	 if (!assertionsOff && (currentHandler == null || !currentHandler.isColumSetHandler()))
		throw new AssertionError("The request for enabling/disabling summary of data has to be initiated from the column set form.");

	 ColumnSetHandler handler = (ColumnSetHandler)currentHandler;

	 handler.handleAggregationChange(req, res);

	 return;
  }








	/**
	 * A column display change is valid, only if the current handler is a ColumnSetHandler.
	 */
	public void handleColumnDisplayChange(HttpServletRequest req, HttpServletResponse res) throws IOException {

	   if (!assertionsOff && (currentHandler == null || !currentHandler.isColumSetHandler()))
  		throw new AssertionError("The request for changing the column display has to be initiated from the column set form.");

	   ColumnSetHandler handler = (ColumnSetHandler)currentHandler;

	   handler.handleColumnDisplayChange(req, res);

	   return;
	}









  /**
   * Handels the input action set on the design input form.
   */
  public void handleInput(TableDesignerData data, HttpServletRequest req, String actionName){

	// A name is first matched against DesignAction. Only if that fails is it read as a query
	// builder InputAction, so a name found in both enums counts as a design action.
	DesignAction designActionName = DesignAction.toDesignAction(actionName);
	InputAction  editRestrictActionName = null;

	if (designActionName == null){

		editRestrictActionName = InputAction.toInputAction(actionName);

		if (!assertionsOff && (editRestrictActionName == null))
			throw new AssertionError(actionName + " is not an action. See TableOutputConstants.");

	}

	//Moving a design object is special as it does not refer to a node ID:
	if (designActionName == DesignAction.MOVETO_POSIDX){

	  // Moving returns before any nodeId or fieldId parsing. It reads moveFromPosIdx and
	  // moveToPosIdx instead.
	  moveDesignObject(req);
	  return;
	}



    String nodeId =  req.getParameter("nodeId");
    String fieldId =  req.getParameter("fieldId");
    String filterVal =  req.getParameter("filterVal");
    String posIdx = req.getParameter("positionIndex");

    //treat empty parameters as missing:
    if (nodeId != null && nodeId.length() == 0)
    	nodeId = null;

    if (fieldId != null && fieldId.length() == 0)
    	fieldId = null;

    if (filterVal != null && filterVal.length() == 0)
    	filterVal = null;

    if (posIdx != null && posIdx.length() == 0)
    	posIdx = null;


    TreeNode node = null;

    if (nodeId == null){

    	// OPEN_DESIGN with no node, field or position does nothing.
    	if (fieldId == null && posIdx == null && designActionName == DesignAction.OPEN_DESIGN){

    		//nothing to open yet
    		return;
    	}

        //no nodeId required for removing all design objects
        if (!assertionsOff && (fieldId != null || designActionName != DesignAction.DELETE_DESIGN))
       		throw new AssertionError("Missing node id. " + designActionName.toString() + " action required one.");

    }else{

      //now get the related tree node
      node = data.getTree().getNode(nodeId);

      // An unknown node id is reported as an ERROR message on data rather than thrown, and the
      // action is dropped.
      if (node == null){

        String msg = new StringBuilder(150).append("No node ")
    	                                   .append(nodeId)
    	                                   .append(" found in the report field tree ")
    	                                   .append(data.getTree().getTreeName()).toString();

    	data.addMessage(new Message(msg, Message.Level.ERROR, data));
        return;

      }
    }



    FieldInterface field = null;
    boolean hasError = false;

    if (fieldId != null){

       // Restriction actions look the field up among the node's SEARCH fields. Design actions look
       // it up among its REPORT fields.
       Usage currentUsage = Usage.REPORT;

       if (editRestrictActionName != null){

       	 currentUsage = Usage.SEARCH;

       }

       field = node.getField(fieldId, currentUsage);

       if (field == null){

         String msg = new StringBuilder(150).append("No ")
        	  								.append(currentUsage.toString())
        	                                .append(" field ")
	                                        .append(fieldId)
	                                        .append(" found in the node ")
	                                        .append(nodeId).append(".").toString();

	     data.addMessage(new Message(msg, Message.Level.ERROR, data));
	     // Errors are collected rather than returned at once, so a bad field and a bad position
	     // index are both reported before the return at hasError.
	     hasError = true;
       }

       //whenever this method is called, the ID points to a DBField:
       if (!assertionsOff && (field == null || field.isFilter()))
          throw new AssertionError(field.getFieldName() + ": Not a database field.");


    }

    //position index is relevant for updating the design or accessing an existing design object
    if (posIdx == null){

    	// -1 means no existing design object. setCurrentHandler then creates a new column or
    	// column set instead of loading one.
    	posIdx = "-1";

    } else if (posIdx != null && !DataFormat.isInteger(posIdx)){

    	String msg = new StringBuilder(150).append("Given position index ")
    	  								   .append(posIdx)
    	                                   .append(" is not a number.").toString();

    	data.addMessage(new Message(msg, Message.Level.ERROR, data));
    	hasError = true;

    }


    //Consistency check of the parameters:
    if (filterVal != null){

        //The filter value is only given when opening a new design object for a filter value,
    	//so all these coupled elements have to exist:
    	if (!assertionsOff && (designActionName != DesignAction.OPEN_DESIGN || field == null || node == null || !posIdx.equals("-1")))
            throw new AssertionError("filterVal given but parameter inconsistent!");
    }


	if (hasError){

		return;
	}


	// At this point posIdx is either "-1" or passed DataFormat.isInteger, because every failure
	// returned above.
	int positionIndex = Integer.parseInt(posIdx);

	// A null field stays null after the cast. deleteInput, submitInput and cancelInput read null
	// as the whole design or column set rather than a single column.
	DBField dbField = (DBField)field;

	try{

	      //1. Handling main input action:
	      if (designActionName == null){

	    	//a restriction action item:
			if (editRestrictActionName == InputAction.OPEN_FORM){

			   editRestriction(node, positionIndex, data.getUser());

			} else if (editRestrictActionName == InputAction.SUBMIT_INPUT){

			   submitRestriction(dbField, req);

			} else if (editRestrictActionName == InputAction.CANCEL_INPUT){

			   cancelRestriction(dbField);

			} else if (editRestrictActionName == InputAction.DELETE_INPUT){

			   deleteRestriction();

			}

		  } else{

			//a table design action item:
			if (designActionName == DesignAction.OPEN_DESIGN){

				openForm(node, dbField, filterVal, positionIndex, data.getUser());
			} else if (designActionName == DesignAction.RESET_DESIGN){

				resetFormat();
			} else if (designActionName == DesignAction.SUBMIT_DESIGN){

				submitInput(dbField, req);
			} else if (designActionName == DesignAction.DELETE_DESIGN){

				deleteInput(node, dbField, positionIndex);
			} else if (designActionName == DesignAction.CANCEL_DESIGN){

				cancelInput(dbField);
			} else if (designActionName == DesignAction.DUPLICATE_OBJECT){

				duplicateDesignObject(positionIndex, data.getUser());
			}
	      }

	 }
	 catch(IncorrectInputException e){

		 // Each message from the exception is shown on the form via data; nothing is rethrown.
		 Message[] messages = e.getMessages();

		 for (int i=0; i < messages.length; i++)
		    data.addMessage(messages[i]);
	 }



  }





  
  
  private void setCurrentHandler(TreeNode node, DBField field, String filterVal, int index, User user)throws IncorrectInputException{

	// index is -1 for a new object or an existing position below the design object count.
	if (!assertionsOff && index >= design.getDesignObjectCount())
	  throw new AssertionError("Position index is out of range.");

	//i) Single columns:
    if (field != null && filterVal == null){

    	ColumnInterface column;
    	
    	if (index < 0){
    		//Create a new FieldInput with default settings
    		column = DesignObjectFactory.create(field);

    	} else{
    		//we are to update an existing FieldInput
    		column = design.getColum(index);

    		if (column == null){

	   		   // The position is shown counting from 1, so index 2 reads "position 3".
	   		   String msg = new StringBuilder(150).append("The is no FieldInput at position ")
	   			                                  .append((index + 1))
	   			                                  .append(".").toString();

	   		   throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, this));
    		}
    	
    	}	    	
    	//Finally set a new currentHandler for this column
        currentHandler = DesignObjectHandlerFactory.create(column, index, user);
        
    } else {

    	//ii) Column sets
    	//Here, the handler is set to a column set handler.
    	ColumnSet colSet;
    	
    	if (index < 0){

    		//Create a simple column set design object, with all fields selected
    		colSet = DesignObjectFactory.create(node, user);

    		//let all secondary fields be excluded
    		excludeSecondaryColumns(colSet);

    		//...and add restriction to the column set
    		if (filterVal != null){

    			// An equality restriction on the filter field limits the set to rows holding
    			// filterVal.
    			ColumnSetRestriction csr = new ColumnSetRestriction(node, user);
    			csr.setEqualRestriction(field.getFieldId(), filterVal);

    			ColumnSet requestedColSet = colSet;

    			//..add the filter as restriction and set a label
    			requestedColSet.setRestriction(csr);
    			// For example, label "X" with filterVal "7" becomes "X (7)".
    			requestedColSet.setLabel(requestedColSet.getLabel() + " (" + filterVal + ')');

    			//exclude the (hidden) filter column
    			ColumnInterface filterCol = requestedColSet.getColumn(field.getFieldId());
    		    // Every row shares the filter value, so its column is left out of the set.
    		    filterCol.include(false);
        	}

    	}else{
    			
    			// An existing column set keeps its own restriction, so no filter value is applied
    			// to it.
    			if (!assertionsOff && filterVal != null)
    			   throw new AssertionError("FilterVal should not be passed for existing colSets");
    			
    			colSet = design.getColumnSet(index);

    			if (colSet == null){

    				String msg = new StringBuilder(100).append("The is no column set at position ")
    					                               .append((index + 1))
    					                               .append(".").toString();

    				throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, this));
    			}    		   		
    	}
    	
    	currentHandler = DesignObjectHandlerFactory.create(colSet, index, user);
    	
    }
  }
  
  
  
  
  /**
   * Static and public, so the same default can be applied to any column set. Columns with a
   * defaultActive field keep their current include state.
   */
  public static void excludeSecondaryColumns(ColumnSet colSet){

	//let all secondary fields be excluded
	for (int i=0; i < colSet.getColumnCount(); i++){

		ColumnInterface col = colSet.getColumn(i);

		FieldInterface f = col.getField();

	   //exclude only all non-default secondary internal fields:
	   if (!f.defaultActive()){
			col.include(false);
	   }
	}
  }




  
  /**
   * For opening an existing design item (field or column set)
   * OR a whole column set for a filter defined in a node to be built into the design.
   * In this case parameter field is not null and a filter to create a corresponding restriction to be preset in the form.
   */
  private void openForm(TreeNode node, DBField field, String filterVal, int posIndex, User user) throws IncorrectInputException{

	// An existing handler reopens its own form at posIndex. The node and field are not used in
	// that case.
	if (posIndex >= 0 && currentHandler != null){

		//an already existing handler, e.g. column set handler, will handle reopening the form by itself.
		//No need to deal with nodes and fields here!
	 	currentHandler.openForm(posIndex, user);

	}else {

		    //let the other method decide about what type of handler to be set:
			setCurrentHandler(node, field, filterVal, posIndex, user);

		    // A new object is put into the design and included at once, and the handler is
		    // dropped. Only existing objects keep a handler open for editing.
		    if (posIndex < 0){

		      //Finally include the design object in the design:
			  DesignObjectInterface dObj = currentHandler.getDesignObject();
			  design.setDesignObject(dObj, currentHandler.getPositionIndex());
			  dObj.include(true);

			  //reset in order to start with a clean new design item
			  currentHandler = null;


			}
		}
  }




  

  
  //Delegates to the current handler if there is one, otherwise moves a design object within the design.
  private void moveDesignObject(HttpServletRequest req){

	if (currentHandler != null){

		// While a handler is active, the move applies inside its object, for example the columns
		// of a set, not to the design.
		currentHandler.moveDesignObject(req);
		return;
	}

	String moveFrom = req.getParameter("moveFromPosIdx");

	String moveTo = req.getParameter("moveToPosIdx");

	if (!assertionsOff && moveFrom == null)
		throw new AssertionError("Don't know which column is to be moved.");

	if (!assertionsOff && moveTo == null)
		throw new AssertionError("Don't know where the column is to be moved.");


	// Both parameters must be integers, or parseInt throws NumberFormatException.
	int fromIndex = Integer.parseInt(moveFrom);
	int toIndex   = Integer.parseInt(moveTo);

	design.moveDesignObject(fromIndex, toIndex);

  }












  /**
   * Resets the design object of the current handler to its default format.
   */
  private void resetFormat(){

    // With assertions off and no current handler, the next call throws NullPointerException.
    if (!assertionsOff && currentHandler == null)
      throw new AssertionError("Current handler needed for resetting column format.");

    currentHandler.setDefaultFormat();


  }









  /**
   * Storing the design input from the form tracked by the subject request.
   */
  private void submitInput(DBField field, HttpServletRequest req) throws IncorrectInputException{

      if (!assertionsOff && currentHandler == null)
        throw new AssertionError("current handler is null.");

      //let the current handler handle submission of input.
      currentHandler.submitInput(req);

      
      //a whole column set is submitted:
      if (currentHandler.isColumSetHandler() && field == null){
      
        //Finally include the design object in the design:
	    design.setDesignObject(currentHandler.getDesignObject(), currentHandler.getPositionIndex());
	    currentHandler.getDesignObject().include(true);
    	currentHandler = null;
    
      //a single plain column is submitted:
      } else if (!currentHandler.isColumSetHandler()){
      
        //Finally include the inserted design object in the design:
	    design.setDesignObject(currentHandler.getDesignObject(), currentHandler.getPositionIndex());
	    currentHandler.getDesignObject().include(true);
    	currentHandler = null;
      }
   }









  /**
   *  Delete a design object, a column set or a single column, or all design objects.
   */
  private void deleteInput(TreeNode node, DBField field, int posIdx){


	 //Here: remove all items from the design:
	 if (node == null && field == null) {

		 // Both are null only for DELETE_DESIGN without a nodeId.
		 design.removeAllDesignObjects();

	 } else{

	 	 // Removal by position is only expected while no design form is open.
	 	 if (!assertionsOff && currentHandler != null)
	     throw new AssertionError("No current handler expected for removing design objects from design.");

	     design.removeDesignItem(posIdx);
	 }
  }





  /**
   * Canceling a design form. For a single column within a column set, the column set handler
   * tracks canceling; otherwise the current handler is reset.
   */
  private void cancelInput(DBField field){

    if(!assertionsOff && currentHandler == null)
      throw new AssertionError("Cancel action requires an existing currentHandler.");


      // For a column inside a column set, only that column's edit is cancelled and the set handler
      // stays. Otherwise the open form is dropped without writing anything to the design.
      if (field != null && currentHandler.isColumSetHandler()){
      	
    	  currentHandler.cancelInput();

      } else{

          //Cancel means to reset current handler
          currentHandler = null;
      }
  }






  

  /**
   * For editing the restriction of a column set.
   *
   */
  private void editRestriction(TreeNode node, int posIndex, User user) throws IncorrectInputException{

    //a restriction can only be edited for a column set
    if (currentHandler == null){

      // A null field and filter value always take the column set branch of setCurrentHandler. The
      // cast below relies on that.
      setCurrentHandler(node, null, null, posIndex, user);

    }

    ColumnSetHandler handler = (ColumnSetHandler)currentHandler;
    
    handler.editRestriction(posIndex, user);

   }









  
   /**
    * Submitting the restriction input form.
    *
    * @param field When null, the restriction as a whole has to be submitted.
    */
   private void submitRestriction(DBField field, HttpServletRequest req) throws IncorrectInputException{

    if(!assertionsOff && currentHandler == null)
        throw new AssertionError("Submit action requires a handler.");


        //delegate to the column set handler
        ColumnSetHandler handler = (ColumnSetHandler)currentHandler;
        // With a non-null field only that column's restriction input is submitted, and the handler
        // stays active.
        handler.submitRestriction(field, req);
        
        //when submitting the whole restriction:
        if (field == null){
        	
           //Finally include the design object in the design:
    	   design.setDesignObject(currentHandler.getDesignObject(), currentHandler.getPositionIndex());
           currentHandler.getDesignObject().include(true);
           currentHandler = null;
           
        }
        
   }








     /**
      * Cancel single column form or cancel the whole restriction.
      *
      * @param field when null, the whole restriction is to be canceled.
      */
     private void cancelRestriction(DBField field) {


      if (!assertionsOff && currentHandler == null)
         throw new AssertionError("Cancel action requires an existing currentHandler.");


      //delegate to the column set handler:
      ColumnSetHandler handler = (ColumnSetHandler) currentHandler;

      handler.cancelRestriction(field);

      // Cancelling one column keeps the column set handler. Cancelling the whole restriction drops
      // the form without writing to the design.
      if (field == null) {

      	//canceling the whole restriction requires a reset of the current handler.
            currentHandler = null;
      }
     }









     /**
      * Deletes the restriction of the current column set and puts the column set back into the design.
      *
      */
     private void deleteRestriction(){

		if (!assertionsOff && (currentHandler == null || !(currentHandler instanceof ColumnSetHandler)))
		   throw new AssertionError("Delete restriction action requires a ColumnSetHandler as currentHandler.");

		//delegate to the column set handler:
		ColumnSetHandler handler = (ColumnSetHandler) currentHandler;

		// The set without its restriction is written back to the design. Unlike submit,
		// include(true) is not called, so its include state stays as it was.
		handler.deleteRestriction();

   	   //Finally include the design object in the design:
   	   design.setDesignObject(currentHandler.getDesignObject(), currentHandler.getPositionIndex());
 	   currentHandler = null;

	}










     /**
      * A column set or a single column can be duplicated directly in the design.
      * Nothing happens for a negative position index.
      *
      */
     private void duplicateDesignObject(int posIndex, User user) throws IncorrectInputException{

      // -1 is the default when no position index was given, so nothing is duplicated then.
      if (posIndex > -1)
   	      design.duplicateDesignObject(posIndex, user);

     }

}
