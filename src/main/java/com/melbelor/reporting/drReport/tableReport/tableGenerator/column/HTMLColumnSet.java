/*
 * Groups HTML columns under an optional design ColumnSet and renders their shared heading and
 * per-row cells. With no set, the heading is the first column's head spanning both header rows. A
 * horizontal set writes a colspan heading and, through getAllColumnHeadHTML, one heading per
 * column in the second row. A vertical set writes a single heading with a sort menu and renders
 * each row as one nested table with a label/value row per column.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSet;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.ColumnMenuScripts;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;

public class HTMLColumnSet {
	private final ColumnSet colSet;
	private final HTMLColumn[] htmlCols;

	public HTMLColumnSet(ColumnSet columnSet, HTMLColumn[] htmlColumns) {
		assert htmlColumns != null && htmlColumns.length > 0 : "htmlColumns must be specified.";
		this.colSet = columnSet;
		this.htmlCols = htmlColumns;
	}

	public String getColumnSetHead() throws IncorrectInputException {
		if (this.colSet == null) {
			String label = this.htmlCols[0].getColumnHead();
			return "<th class='" + HTMLColumn.HEAD_CSS_NAM + "' rowspan='2'>" + label + "</th>";
		}
		if (this.colSet.displayVertical()) {
			return "<th class='" + HTMLColumn.HEAD_CSS_NAM + "' rowspan='2'>" + getColSetLabelWithMenu() + "</th>";
		}
		return "<th class='" + HTMLColumn.HEAD_CSS_NAM + "' colspan='" + this.htmlCols.length + "'>"
				+ this.colSet.getLabel() + "</th>";
	}

	/**
	 * The menu lists only sortable columns; its design and engine indexes come from the last
	 * sortable one. If none is sortable, the plain set label is returned.
	 */
	private String getColSetLabelWithMenu() {
		String label = this.colSet.getLabel();
		List<String> colLabels = new ArrayList<String>(this.htmlCols.length);
		List<String> colFldIds = new ArrayList<String>(this.htmlCols.length);
		List<ColumnMenuScripts.POPUPMenuType> colPopupTypes = new ArrayList<ColumnMenuScripts.POPUPMenuType>(
				this.htmlCols.length);
		HTMLColumn lastCol = null;
		for (HTMLColumn col : this.htmlCols) {
			if (col.designColumn.isSortable()) {
				colLabels.add(col.getColumnLabel());
				colFldIds.add(col.designColumn.getFieldId());
				colPopupTypes.add(col.getSortPopupType());
				lastCol = col;
			}
		}
		if (colLabels.size() == 0)
			return label;
		return ColumnMenuScripts.getMenuPopUpVColumnSetHead(lastCol.designColumnIndex.intValue(), label,
				lastCol.engineNodeIndex.intValue(), colLabels, colFldIds, colPopupTypes);
	}

	/**
	 * Duplicate scripts are removed within each set only, so two sets can repeat a script.
	 */
	public static String getPageJavaScripts(HTMLColumnSet[] htmlColSets) {
		StringBuilder sb = new StringBuilder(2000);
		for (HTMLColumnSet htmlColSet : htmlColSets)
			sb.append(HTMLColumn.getPageJavaScripts(htmlColSet.getHTMLColumns()));
		return sb.toString();
	}

	public String getColumnSetLabel() {
		if (this.colSet == null)
			return "";
		return this.colSet.getLabel();
	}

	public String getAllColumnHeadHTML() throws IncorrectInputException {
		if (this.colSet == null || this.colSet.displayVertical())
			return "";
		StringBuilder sb = new StringBuilder(this.htmlCols.length * 200);
		for (HTMLColumn col : this.htmlCols)
			sb.append("<th class='").append(HTMLColumn.HEAD_CSS_NAM).append("'>").append(col.getColumnHead())
					.append("</th>\n");
		return sb.toString();
	}

	public void deleteAllColumnData() {
		for (HTMLColumn col : this.htmlCols)
			col.deleteData();
	}

	/**
	 * In vertical mode a cell is written only on rows where the first column holds a node, because
	 * covered rows lie under the earlier rowspan. A row without a record renders as a blank cell.
	 */
	public String getAllColumnCellHTML(int rowIndex) {
		StringBuilder sb = new StringBuilder(2000);
		if (this.colSet == null || !this.colSet.displayVertical()) {
			for (HTMLColumn col : this.htmlCols)
				sb.append(col.getCellHTML(rowIndex)).append('\n');
		} else {

			StringBuilder tblContent = new StringBuilder(1000);
			if (this.htmlCols[0].hasDataNode(rowIndex)) {
				tblContent.append("<td rowspan=").append(this.htmlCols[0].getRowSpan(rowIndex)).append(">\n");
				if (!this.htmlCols[0].hasDataRecord(rowIndex)) {
					tblContent.append("&nbsp;");
				} else {
					tblContent.append("<table>\n");
					for (HTMLColumnInterface col : this.htmlCols)
						tblContent.append("<tr>").append(col.getVerticalCellHTML(rowIndex, true)).append("\n</tr>");
					tblContent.append("</table>\n");
				}
				tblContent.append("</td>\n");
			}
			sb.append(tblContent.toString());
		}
		return sb.toString();
	}

	public HTMLColumn[] getHTMLColumns() {
		return this.htmlCols;
	}
}
