package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;

/**
 * Defines constants for Domain Reporting Query Builder controlling.
 */
public class QBControlConstants {

   // ID of the QB javascrip servlet form
   public static final String FORM_NAME = "inputForm";

   /**
    * Holds constants only, so no instances are made.
    */
   private QBControlConstants() {
      // empty private constructor
   }

   // ====================================================================
   //                         INPUT ACTIONS
   // ====================================================================
   /**
    * Enumerates possible input actions.
    */
   public static enum InputAction {
      /**
       * The constant names are the accepted action strings, so renaming one changes which requests
       * match.
       */
      CHECK_BOX,
      OPEN_FORM,
      SUBMIT_INPUT,
      DELETE_INPUT,
      CANCEL_INPUT;

      /**
       * Converts the specified InputAction string to an InputAction.
       *
       * @param actionStr   InputAction string.
       * @return      The InputAction matching actionStr;
       *              null if no InputAction enumerate matches the string.
       */
      public static InputAction toInputAction(String actionStr) {
          // Case is ignored, e.g. "submit_input" gives SUBMIT_INPUT, while "submitInput" becomes
          // "SUBMITINPUT" and gives null. actionStr must not be null.
          String uc = actionStr.toUpperCase();
          try {
             return InputAction.valueOf(uc);
          }
          catch (IllegalArgumentException ex) {
             // Unknown actions give null instead of an exception, so callers must check for null.
             return null;
          }
      }
   }


   // ====================================================================
   //                         HTTP REQUEST PARAMETER NAMES
   // ====================================================================
   /**
    * Case sensitivity indicator for search fields. String based search fields can be
    * case sensitive and non case sensitive.
    */
   public static final String PNAM_CASE_SENSITIVE = XMLConstants.Attribute.isCaseSensitive.toString();

   /**
    * For fields having predefined value lists, a query name, relative to the predefined query of the
    * user defined field group or object to which the field belongs, which is used to obtain the value
    * list from a drop down list has been defined.
    */
   public static final String PNAM_QNAME = "searchQueryName";


   // ====================================================================
   //                          QB MODES
   // ====================================================================
   /**
    * Name for search type parameter
    */
   public static final String _SEARCH_TYPE_ = "_searchType_";

   /**
    * Name for a query parameter indicating the value list of a search field: static, dynamic, regular
    */
   public static final String _LIST_OF_VAL_TYPE_ = "_lovType_";
}
