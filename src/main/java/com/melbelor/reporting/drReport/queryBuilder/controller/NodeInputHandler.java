package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRHandlerInterface;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.model.FieldInputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.InputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.NodeInput;
import com.melbelor.reporting.drReport.queryBuilder.view.NodeInputForm;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Edits a copy of a node input and has at most one open field handler. While currentHandler is
 * set, submit and cancel go to that field, and box clicks are ignored.
 */
public class NodeInputHandler extends InputHandler {

   private static final long serialVersionUID = 1L;

   private NodeInput nodeInput;
   private FieldInputHandler currentHandler;


   /**
    * Constructor.
    * Creates a clone of the specified node input.
    *
    * @param nInput    Node input
    * @param posIndex  Position index
    * @param user      The user
    */
   public NodeInputHandler(NodeInput nInput, int posIndex, User user) {
      super(posIndex);
      // All edits go to the object returned by getClone. Callers read the result back through
      // getUpdatedNodeInput.
      nodeInput = nInput.getClone(user);
  }


   @Override
   public InputInterface getInput() {
      return nodeInput;
   }

   // ====================================================================
   //                   --- HANDLER ATTRIBUTE ACCESS ---
   // ====================================================================

   /**
    * @return  true  (invariant)
    */
   @Override
   public boolean isNodeInputHandler() {

      return true;
   }


   @Override
   public DRHandlerInterface getCurrentDRHandler() {

      // A null currentHandler means no field form is open, so the node handler acts for itself.
      if (currentHandler == null) {
         return this;
      }
      return currentHandler;
   }

   /**
    * For node input handlers this method returns the node input handler itself or
    * one of the current field input handler: If the current handler is not null, then
    * it is returned; otherwise this node input handler is returned.
    *
    * @see com.melbelor.reporting.drReport.queryBuilder.controller.HandlerInterface#getCurrentHandler()
    */
   @Override
   public HandlerInterface getCurrentHandler() {

      if (currentHandler == null) {
         return this;
      }
      return currentHandler;
   }


   /**
    * Checks or unchecks the box of the specified field input index.
    * The field input is included or excluded accordingly.
    *
    * @param req  Http request.
    * @param res  Http response. The response XML reports the resulting check state of the box.
    * @throws IOException  If an I/O error occurs.
    */
   @Override
   public void handleBoxClick(HttpServletRequest req, HttpServletResponse res) throws IOException {

      // While a field form is open the click is ignored and no response is written.
      if (currentHandler == null) {
         // check access parameters
         String box = req.getParameter("boxId");
         // Asserts run only with -ea. Without them, a non-integer boxId throws
         // NumberFormatException in parseInt, and any boxChecked value other than "true" is
         // treated as unchecked.
         assert DataFormat.isInteger(box);

         String val = req.getParameter("boxChecked");
         assert "true".equals(val) || "false".equals(val);

         FieldInputInterface fldInput = nodeInput.getFieldInput(Integer.parseInt(box));

         //check box left value
        char checked;
        if ("true".equals(val)) {
           fldInput.includeInput();
           // Including a field may not take effect, so 'y' is reported only if the field is
           // actually included afterwards.
           checked = fldInput.isIncluded() ? 'y' : 'n';
        }
        else {
           fldInput.excludeInput();
           checked = 'n';
        }

        // build reponse XML
        res.setContentType("text/xml");
        PrintWriter out = res.getWriter();

        // The response has the form <box><boxId>3</boxId><boxChecked>y</boxChecked></box>. The
        // boxId is echoed exactly as it was received.
        StringBuilder buf = new StringBuilder(150);
        buf.append('<').append("box").append('>');

        buf.append('<').append("boxId").append('>');
        buf.append(box);
        buf.append("</").append("boxId").append('>');

        buf.append('<').append("boxChecked").append('>');
        buf.append( checked);
        buf.append("</").append("boxChecked").append('>');
        buf.append("</").append("box").append('>');

        out.println(buf.toString());
      }
   }


   @Override
   public void openForm(int positionIndex, User user) {
      FieldInputInterface input = nodeInput.getFieldInput(positionIndex);
      // Without -ea a missing field reaches the factory as null and fails there with
      // NullPointerException.
      assert input != null : "Error open input form. No search field input at position " + (positionIndex+1) + ".";
      InputHandlerInterface handler = InputHandlerFactory.create(input, positionIndex, user);
      // A null result from the factory leaves the node handler current. A node input at this
      // position would throw ClassCastException here.
      currentHandler = (FieldInputHandler)handler;
   }


   @Override
   public void submitInput(HttpServletRequest req) throws IncorrectInputException {

      if (currentHandler != null) {
         // This runs first so that an IncorrectInputException leaves the form open and the field
         // not included.
         currentHandler.submitInput(req);
         currentHandler.getInput().includeInput();
         currentHandler = null;
         return;
      }

      //       exclude all input
      for (int i = 0; i < nodeInput.getFieldCount(); i++) {
         FieldInputInterface fInput = nodeInput.getFieldInput(i);
         // Every field is excluded first, so only the fields listed in the request end up
         // included.
         fInput.excludeInput();
      }

      String[] keepFields = req.getParameterValues("includeInput");
      // This is thrown after all fields have already been excluded.
      if (keepFields == null) {
         String message = "No search conditions checked.";
         throw new IncorrectInputException(new Message(message, Message.Level.ERROR, null));
      }
      for (int i = 0; i < keepFields.length; i++) {
         // Values are 0-based field positions. A non-integer value throws NumberFormatException.
         int posIndex = Integer.parseInt(keepFields[i]);
         FieldInputInterface fInput = nodeInput.getFieldInput(posIndex);
         fInput.includeInput();
      }
      // Validation runs only after inclusion has been set from the request.
      nodeInput.validateSearchInput();
   }


   public NodeInput getUpdatedNodeInput() {
      return nodeInput;
   }


   @Override
   public void deleteInput(int positionIndex, User user) {
      FieldInputInterface input = nodeInput.getFieldInput(positionIndex);
      // A new handler is made for the deletion, so an open field form in currentHandler is left
      // alone.
      InputHandlerInterface handler = InputHandlerFactory.create(input, positionIndex, user);
      handler.deleteInput(positionIndex, user);
   }


   @Override
   public void cancelInput() {
      if (currentHandler == null) {
         // With no field form open, cancelling excludes the whole node if none of its fields has
         // query input left.
         if (! nodeInput.hasQueryInput()) {
            nodeInput.excludeInput();
         }
      }
      else {
         // The field restores its own values, and then the form is closed.
         currentHandler.cancelInput();
         currentHandler = null;
      }
   }


   @Override
   public String getFormHTML(DRReportData data, String title) throws IncorrectInputException {

      return new NodeInputForm(data, this).toHTML(title);
   }


   @Override
   public String getFormHTML(DRReportData data) throws IncorrectInputException {

      return new NodeInputForm(data, this).toHTML();
   }


   /**
    * @return The node id of the associated node input.
    */
   @Override
   public String getInputNodeId() {
      return nodeInput.getNodeId();
   }

   /**
    * @return The name of the associated node.
    */
   public String getInputNodeName() {
      return nodeInput.getNodeName();
   }

   /**
    * @return true if the input is included
    */
   @Override
   public boolean inputIsIncluded() {
      return nodeInput.isIncluded();
   }

   /**
    * @return true if the node input has search (query) input.
    */
   @Override
   public boolean hasSearchInput() {
      return nodeInput.hasQueryInput();
   }


   /**
    * @return The number of field input for this node input.
    */
   public int getInputFieldCount() {
      return nodeInput.getFieldCount();
   }


   /**
    * @param pos  Field input  position index (0-based)
    * @return     The id of the the associated field of the specified field input.
    */
   public String getInputFieldId(int pos) {
      // pos runs from 0 to getInputFieldCount() minus one, the same for the accessors that follow.
      return nodeInput.getFieldInput(pos).getFieldId();
   }

   /**
    * @param pos  Field input index (0-based)
    * @return     The name of the the associated field of the specified field input.
    */
   public String getInputFieldName(int pos) {

      return nodeInput.getFieldInput(pos).getFieldName();
   }


   /**
    * @param pos Field input index (0-based)
    * @return true iff the field input at pos is included
    */
   public boolean fieldInputIsIncluded(int pos) {
      return nodeInput.getFieldInput(pos).isIncluded();
   }


   /**
    * @param pos   Field input index (0-based)
    * @return      The search constraint summary of the field input at the specified position.
    */
   public String[] getFieldInputSearchConditions(int pos) {
      return nodeInput.getFieldInput(pos).getConstraintSummary();
   }
}
