package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRHandlerInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.InputInterface;
import com.melbelor.utility.exception.IncorrectInputException;

import javax.servlet.http.HttpServletRequest;

/**
 * Combines handler lookup and form rendering with DRHandlerInterface. For a node handler the order
 * is openForm, then submitInput or cancelInput. Both of these close the open field form. While no
 * field form is open they act on the node itself. Position indexes are 0-based field positions
 * within the node.
 */
public interface InputHandlerInterface extends HandlerInterface, DRHandlerInterface {



   /**
    * @return  True if the input handler is a node input handler; false otherwise
    */
   boolean isNodeInputHandler();

   /**
    * @return The node id of the associated node input.
    */
   String getInputNodeId();

   /**
    * @return the position index
    */
   int getPositionIndex();

   /**
    * @return true if the input is included
    */
   boolean inputIsIncluded();


   /**
    * @return true if the input has search (query) input.
    */
   boolean hasSearchInput();


   /**
    * Initializes the submit form for the input at the specified index.
    *
    * @param positionIndex  Index of the input.
    * @param user           The user.
    */
   void openForm(int positionIndex, User user);


   /**
    * Handles the submission of the input.
    *
    * @param req       Http request of the form submission.
    * @throws IncorrectInputException  If the user input is incorrect.
    */
   void submitInput(HttpServletRequest req) throws IncorrectInputException;


   /**
    * Cancels the input by resetting the input parameters.
    * For node inputs, the input is set to excluded if there are no search
    * parameter set.
    */
   void cancelInput();


   /**
    * Deletes the input by resetting the input parameters of the specified index.
    *
    * @param positionIndex  Input position index in the query model.
    * @param user           The user.
    */
   void deleteInput(int positionIndex, User user);


   /**
    * @return The input of this handler.
    */
   InputInterface getInput();
}
