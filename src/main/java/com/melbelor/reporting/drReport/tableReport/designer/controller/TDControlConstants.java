package com.melbelor.reporting.drReport.tableReport.designer.controller;

/**
 *  Constants defining the set of input actions for the TableDesigner.
 *
 *
 */
public final class TDControlConstants  {


  /**
   * The actions of the table design form are tracked via this ENUMERATION.
   */
  public static enum DesignAction {
    SWITCH_AGGREGATION,
    SWITCH_COL_DISPLAY,
    DUPLICATE_OBJECT,
    CHECK_BOX,
    MOVETO_POSIDX,
    OPEN_DESIGN,
    SUBMIT_DESIGN,
    DELETE_DESIGN,
    CANCEL_DESIGN,
    RESET_DESIGN;

	  /**
	   * Getting the related DesignAction for the given string, case-insensitive.
	   * Returns null if the string names no DesignAction.
	   */
	  public static DesignAction toDesignAction(String actionName) {
	    // Matching ignores case, so "open_design" gives OPEN_DESIGN. A null actionName throws
	    // NullPointerException here instead of returning null.
	    String name = actionName.toUpperCase();
	    try {
	      return DesignAction.valueOf(name);
	    } catch (IllegalArgumentException e) {
	      // unknown action name: fall through and return null
	    }
	    return null;
	  }
	  
  }
  
  public static final String PNAM_TDesignID = "designId";
   
  public static final String PNAM_AddToCurrent= "addToCurrent";


/**
 * Utility class, not meant for instantiation.
 */
private TDControlConstants(){

 }

}
