/*
 * Chooses the HTMLColumn subclass from the design column's type: DATE, FLOAT, MODIFIERFLOAT, GRAPH
 * and STRUCTURE each get a dedicated class, and every other type, STRING and INTEGER included,
 * falls back to TextHtmlCol. The private constructor leaves the static create method as the only
 * entry point.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.TableOutputData;

import java.io.Serializable;

public class HTMLColumnFactory implements Serializable {
	private static final long serialVersionUID = 1L;

	private HTMLColumnFactory() {
	}

	public static HTMLColumn create(TableOutputData data, Integer engineNodeIndex, Integer designColumnIndex,
			ColumnInterface column, int id) {
		TDModelConstants.ColumnType colType = column.getColumnType();

		if (colType == TDModelConstants.ColumnType.DATE)
			return new DateHtmlCol(data, engineNodeIndex, designColumnIndex, column, id);
		if (colType == TDModelConstants.ColumnType.FLOAT)
			return new FloatHtmlCol(data, engineNodeIndex, designColumnIndex, column, id);
		if (colType == TDModelConstants.ColumnType.MODIFIERFLOAT)
			return new ModifierFloatHtmlCol(data, engineNodeIndex, designColumnIndex, column, id);
		if (colType == TDModelConstants.ColumnType.GRAPH)
			return new GraphHtmlCol(data, engineNodeIndex, designColumnIndex, column, id);
		if (colType == TDModelConstants.ColumnType.STRUCTURE)
			return new StructureHtmlCol(data, engineNodeIndex, designColumnIndex, column, id);
		return new TextHtmlCol(data, engineNodeIndex, designColumnIndex, column, id);
	}
}
