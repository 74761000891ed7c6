/*
 * Contract for rendering one report column: CSS and header HTML, per-row cell HTML in horizontal
 * or vertical layout, plain cell text, and the row data lifecycle of clearing with deleteData and
 * refilling with addData before rows are rendered.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.drReport.reportEngine.DataNode;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.ColumnMenuScripts;
import com.melbelor.servlet.utility.ExportInformation;
import com.melbelor.utility.exception.IncorrectInputException;

interface HTMLColumnInterface {
	public void setExportInformation(ExportInformation information);

	public String getColumnFormatCssDefinition();

	public String getHeaderCellHTML() throws IncorrectInputException;

	public String getColumnHead() throws IncorrectInputException;

	public String getColumnLabel();

	public String[] getColumnLabels();

	public String getCellHTML(int rowIndex);

	public String getCellHTML(int rowIndex, boolean vertical);

	public String getVerticalCellHTML(int rowIndex, boolean doMultiplex);

	public String getCellTextContent(int rowIndex, boolean doMultiplex);

	public String[] getMultiValueCellTextContent(int rowIndex, boolean doMultiplex);

	public void deleteData();

	/**
	 * rowSpan is the number of output rows the cell covers, counting its first row.
	 */
	public void addData(int rowIndex, DataNode dataNode, Integer rowSpan,
			HTMLColumn.TDBorderCss border);

	public ColumnMenuScripts.POPUPMenuType getSortPopupType();
}
