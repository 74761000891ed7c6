package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.reporting.drReport.queryBuilder.model.DateInput;

/**
 * Date inputs use the text field handling unchanged. The constructor is protected, so instances
 * come from this package, for example InputHandlerFactory, or from subclasses.
 */
public class DateInputHandler extends TextFieldInputHandler {

   private static final long serialVersionUID = 1L;

   // ====================================================================
   //                   --- CONSTRUCTOR AND SETUP ---
   // ====================================================================

   /**
    * Constructor.
    *
    * @param dInput    Date field input
    * @param posIndex  Position index
    */
   protected DateInputHandler(DateInput dInput, int posIndex) {
      super(dInput, posIndex);
   }
}
