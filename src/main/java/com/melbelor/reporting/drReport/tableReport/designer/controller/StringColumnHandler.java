/*
 * Handler for string columns that adds nothing to ColumnHandler; the factory picks it for the
 * STRING type.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.reporting.drReport.tableReport.designer.model.StringColumn;

public class StringColumnHandler extends ColumnHandler
{
private static final long  serialVersionUID = 1L;

public StringColumnHandler(StringColumn input, int posIndex)
	{ super(input, posIndex); }

}
