package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRHandlerInterface;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Defines the functionality of an InputHandler of a field input.
 */
public abstract class FieldInputHandler extends InputHandler {

   private static final long serialVersionUID = 1L;

   // ====================================================================
   //                   --- CONSTRUCTOR AND SETUP ---
   // ====================================================================

   public FieldInputHandler() {
      // With no position given, the position index stays at -1, the default set by InputHandler.
      super();
   }


   /**
    * Constructor.
    *
    * @param positionIndex  Position index
    */
   public FieldInputHandler(int positionIndex) {
      super(positionIndex);
   }


   // ====================================================================
   //                   --- CHECK DATA HANDLING ---
   // ====================================================================



   /**
    * @return  false (invariant)
    */
   @Override
   public boolean isNodeInputHandler() {
      return false;
   }


   public abstract String getInputFieldId();

   public abstract String getInputExtendedFieldName();


   @Override
   public DRHandlerInterface getCurrentDRHandler() {
      // A field handler is its own current handler. A NodeInputHandler returns it while its form
      // is open.
      return this;
   }

   /**
    * For field input handlers this method returns the FieldInputHandler itself.
    *
    * @see com.melbelor.reporting.drReport.queryBuilder.controller.HandlerInterface#getCurrentHandler()
    */
   @Override
   public HandlerInterface getCurrentHandler() {
      return this;
   }


   /**
    * Only node handlers react to box clicks. A field handler writes no response here.
    */
   @Override
   public void handleBoxClick(HttpServletRequest req, HttpServletResponse res) throws IOException {
      // empty default implementation
   }


   /**
    * Field handlers need no preparation when their form opens.
    */
   @Override
   public void openForm(int inputIndex, User user) {
      // empty default implementation
   }
}
