package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.reporting.drReport.queryBuilder.model.NumberInput;

/**
 * Number inputs use the text field handling unchanged. The protected constructor limits creation
 * to this package and subclasses.
 */
public class NumberInputHandler extends TextFieldInputHandler {

   private static final long serialVersionUID = 1L;

   // ====================================================================
   //                   --- CONSTRUCTOR AND SETUP ---
   // ====================================================================

   /**
    * Constructor.
    *
    * @param nInput    Number field input
    * @param posIndex  Position index
    */
   protected NumberInputHandler(NumberInput nInput, int posIndex) {
      super(nInput, posIndex);
   }
}
