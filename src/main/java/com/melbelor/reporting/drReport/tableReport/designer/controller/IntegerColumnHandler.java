/*
 * Handler for integer columns that adds nothing to ColumnHandler; the factory picks it for
 * INTEGER.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.reporting.drReport.tableReport.designer.model.IntegerColumn;

public class IntegerColumnHandler extends ColumnHandler
{
	
private static final long  serialVersionUID = 1L;

public IntegerColumnHandler(IntegerColumn input, int posIndex)
	{ super(input, posIndex); }

}
