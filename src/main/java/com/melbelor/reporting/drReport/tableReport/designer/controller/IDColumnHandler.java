/*
 * Handler for ID columns that adds nothing to ColumnHandler; the factory picks it for the ID type.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.reporting.drReport.tableReport.designer.model.IDColumn;

public class IDColumnHandler extends ColumnHandler
{
private static final long  serialVersionUID = 1L;

public IDColumnHandler(IDColumn input, int posIndex)
	{ super(input, posIndex); }

}
