/*
 * Handler for float columns that adds nothing to ColumnHandler; the factory picks it for the FLOAT
 * type.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.reporting.drReport.tableReport.designer.model.FloatColumn;

public class FloatColumnHandler extends ColumnHandler
{
private static final long  serialVersionUID = 1L;

public FloatColumnHandler(FloatColumn input, int posIndex)
	{ super(input, posIndex); }
	
}
