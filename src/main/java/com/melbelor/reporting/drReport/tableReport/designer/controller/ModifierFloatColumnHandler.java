/*
 * Handler for modifier float columns that adds nothing to ColumnHandler; the factory picks it for
 * MODIFIERFLOAT.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.reporting.drReport.tableReport.designer.model.ModifierFloatColumn;

public class ModifierFloatColumnHandler extends ColumnHandler
{
private static final long  serialVersionUID = 1L;

public ModifierFloatColumnHandler(ModifierFloatColumn input, int posIndex)
	{ super(input, posIndex); }
	
}
