/*
 * Chooses the designer handler for a design object. A column set gets a ColumnSetHandler; any
 * other object is treated as a Column and matched by its column type to the handler subclass for
 * that type. The user is passed only to ColumnSetHandler, which needs it for getClone.
 * ColumnSetHandler.openForm calls create for single columns, so a new column type needs a branch
 * here before its form can open.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.tableReport.designer.model.Column;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSet;
import com.melbelor.reporting.drReport.tableReport.designer.model.DateColumn;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.FloatColumn;
import com.melbelor.reporting.drReport.tableReport.designer.model.GraphColumn;
import com.melbelor.reporting.drReport.tableReport.designer.model.IDColumn;
import com.melbelor.reporting.drReport.tableReport.designer.model.IntegerColumn;
import com.melbelor.reporting.drReport.tableReport.designer.model.ModifierFloatColumn;
import com.melbelor.reporting.drReport.tableReport.designer.model.StringColumn;
import com.melbelor.reporting.drReport.tableReport.designer.model.StructureColumn;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.utility.exception.IncorrectInputException;

public final class DesignObjectHandlerFactory
{

private DesignObjectHandlerFactory () {}

public static DesignObjectHandlerInterface create(DesignObjectInterface input, int positionIndex, User user) throws IncorrectInputException
	{
	if (input.isColumnSet())
		return new ColumnSetHandler((ColumnSet) input, positionIndex, user);
		
	// Each branch downcasts, so an object's class must match its reported type; for example, a
	// DATE column must be a DateColumn.
	Column fc = (Column) input;
	TDModelConstants.ColumnType type = fc.getColumnType();
	if  (type == TDModelConstants.ColumnType.DATE)
		return new DateColumnHandler((DateColumn) input, positionIndex);
	
	if  (type == TDModelConstants.ColumnType.FLOAT)
		return new FloatColumnHandler((FloatColumn) input, positionIndex);
	
	if  (type == TDModelConstants.ColumnType.MODIFIERFLOAT)
		return new ModifierFloatColumnHandler((ModifierFloatColumn) input, positionIndex);

	if  (type == TDModelConstants.ColumnType.INTEGER)
		return new IntegerColumnHandler((IntegerColumn) input, positionIndex);
	
	if  (type == TDModelConstants.ColumnType.ID)
		return new IDColumnHandler((IDColumn) input, positionIndex);

	if  (type == TDModelConstants.ColumnType.STRING)
		return new StringColumnHandler((StringColumn) input, positionIndex);

	if  (type == TDModelConstants.ColumnType.STRUCTURE)
		return new StructureColumnHandler((StructureColumn) input, positionIndex);
		
	if  (type == TDModelConstants.ColumnType.GRAPH)
		return new GraphColumnHandler((GraphColumn) input, positionIndex);
		
	// An unmatched column type yields null instead of an exception; ColumnSetHandler.openForm then
	// stores null, so the column set form stays active.
	return null;
	}

}
