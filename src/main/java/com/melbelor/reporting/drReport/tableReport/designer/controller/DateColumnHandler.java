/*
 * Handler for date columns that adds nothing to ColumnHandler; the factory picks it for the DATE
 * type.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.reporting.drReport.tableReport.designer.model.DateColumn;

public class DateColumnHandler extends ColumnHandler 
{

private static final long  serialVersionUID = 1L;
	
protected DateColumnHandler(DateColumn input, int posIndex)
	{ super(input, posIndex); }

}
