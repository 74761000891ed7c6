/*
 * Renders one report design column as HTML table cells, keeping per-row cell state in four
 * parallel lists: cell node, repeated node, row span and border class. addData fills these lists
 * and deleteData clears them together. The constructor resolves optional box-resource data once,
 * plus background and font conditional-color parsers. getCellHTML(int, String) wraps content that
 * subclasses produce in a td carrying the column's CSS class, border suffix, row span and
 * conditional style. Value text comes from getDataValueText, which renders box and link HTML or
 * joins plain values. getPageJavaScripts merges the box head scripts of many columns.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.BoxResource;
import com.melbelor.reporting.drReport.dataRelationship.LinkResource;
import com.melbelor.reporting.drReport.reportEngine.DataNode;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.reporting.drReport.tableReport.designer.model.TextColumn;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.element.conditionalFormatting.CondFormatElement;
import com.melbelor.servlet.element.conditionalFormatting.CondFormatParserInterface;
import com.melbelor.servlet.utility.ExportInformation;

import java.util.ArrayList;
import java.util.List;

public abstract class HTMLColumn implements HTMLColumnInterface {

	/**
	 * Null when the column type is neither numeric nor string, when FONTCONDCOLOR is unset or
	 * empty, or when the parsed setting has zero conditions.
	 */
	protected final CondFormatParserInterface fontCondFormatParser;

	/**
	 * Follows the same null rules as the font parser, but reads the BGCONDCOLOR setting.
	 */
	protected final CondFormatParserInterface bgCondFormatParser;

	/**
	 * Suffix added to a cell's class attribute to mark its position in a border group; NONE's
	 * empty value makes compileBorderClassDefinition add nothing.
	 */
	public static enum TDBorderCss {
		NONE(""), FIRST("first"), LAST("last"), MIDDLE("mid");
		private final String cssClass;

		private TDBorderCss(String css) {
			this.cssClass = css;
		}

		public String getCssClass() {
			return this.cssClass;
		}
	}

	/**
	 * Keeps scripts in first-seen order and drops exact string duplicates across all columns.
	 * Columns without box data add nothing. Returns "" when nothing is found, otherwise each
	 * script followed by a newline.
	 */
	public static String getPageJavaScripts(HTMLColumn[] htmlCols) {
		List<String> scripts = new ArrayList<String>();
		for (HTMLColumn htmlCol : htmlCols) {
			String[] ss = getResourceJavaScripts(htmlCol);
			if (ss != null)
				for (String s : ss)
					if (!scriptExists(s, scripts))
						scripts.add(s);
		}
		if (scripts.size() == 0)
			return "";
		StringBuilder sb = new StringBuilder(2000);
		for (String s : scripts) {
			sb.append(s).append('\n');
		}
		return sb.toString();
	}

	private static String[] getResourceJavaScripts(HTMLColumn htmlCol) {
		if (htmlCol.boxData != null)
			return htmlCol.boxData.getHeadSectionJavaScripts();
		return null;
	}

	/**
	 * Linear search by equals, so merging n scripts costs O(n²) comparisons.
	 */
	private static boolean scriptExists(String script, List<String> collection) {
		assert collection != null;
		for (String c : collection)
			if (c.equals(script))
				return true;
		return false;
	}

	/**
	 * "cf" plus the id, e.g. id 3 gives "cf3"; every td of this column carries it as its class.
	 */
	final String myCssLabel;

	final Integer engineNodeIndex;

	/**
	 * Offset of this column's first value inside a DataNode's values; it is passed to
	 * getDataValues.
	 */
	final Integer designColumnIndex;

	final ColumnInterface designColumn;

	/**
	 * Null means interactive output; compileBorderClassDefinition emits border classes only while
	 * it is null.
	 */
	ExportInformation exportInfo;

	/**
	 * One entry per output row: the node on the first row of a span, and null on the rows that
	 * span covers.
	 */
	List<DataNode> cellValues;

	/**
	 * Unlike cellValues, repeats the spanning node on every covered row.
	 */
	List<DataNode> multiCellValues;

	/**
	 * Holds the span on a span's first row and null on covered rows.
	 */
	List<Integer> rowSpans;

	List<TDBorderCss> tdBorders;

	final BoxManagerData boxData;

	HTMLColumn(ServletData sourceData, Integer engineNodeIndex,
			Integer designColumnIndex, ColumnInterface column, int id) {
		this.engineNodeIndex = engineNodeIndex;
		this.designColumnIndex = designColumnIndex;
		this.designColumn = column;
		this.myCssLabel = "cf" + id;
		this.exportInfo = null;
		this.cellValues = new ArrayList<DataNode>();
		this.multiCellValues = new ArrayList<DataNode>();
		this.rowSpans = new ArrayList<Integer>();
		this.tdBorders = new ArrayList<TDBorderCss>();
		BoxResource box = this.designColumn.getBoxResource();
		if (box == null)
			this.boxData = null;
		else
			this.boxData = BoxManagerData.createBoxManagerData(sourceData, box);
		CondFormatParserInterface parser;
		TDModelConstants.ColumnType cType = this.designColumn.getColumnType();
		CondFormatElement.ValueType type;
		// INTEGER, FLOAT and MODIFIERFLOAT compare numerically and STRING compares as text. Every
		// other type, e.g. DATE, gets no parsers and returns early, after both final fields are
		// set.
		switch (cType) {
		case INTEGER:
		case FLOAT:
		case MODIFIERFLOAT:
			type = CondFormatElement.ValueType.NUMERIC;
			break;
		case STRING:
			type = CondFormatElement.ValueType.STRING;
			break;
		default:
			this.bgCondFormatParser = null;
			this.fontCondFormatParser = null;
			return;
		}
		parser = null;
		String frmt = this.designColumn
				.getFormatSetting(TDModelConstants.FormatItem.BGCONDCOLOR);
		if (frmt != null && frmt.length() > 0) {
			parser = CondFormatElement.createParser(type, frmt);
			// A parser without conditions is dropped so addConditionalColors can skip the column
			// with a null check.
			if (parser.getNConditions() == 0)
				parser = null;
		}
		this.bgCondFormatParser = parser;
		// Reset so the font parser never inherits the background parser when FONTCONDCOLOR is
		// empty.
		parser = null;
		frmt = this.designColumn
				.getFormatSetting(TDModelConstants.FormatItem.FONTCONDCOLOR);
		if (frmt != null && frmt.length() > 0) {
			parser = CondFormatElement.createParser(type, frmt);
			if (parser.getNConditions() == 0)
				parser = null;
		}
		this.fontCondFormatParser = parser;
	}

	@Override
	public void setExportInformation(ExportInformation information) {
		this.exportInfo = information;
	}

	public static final String HEAD_CSS_NAM = "head";

	public static final String HEAD_CSS_DEF = "th."
			+ HEAD_CSS_NAM
			+ " { border-left: 1px solid black; border-bottom: 2px solid black;\n"
			+ "          empty-cells: show; background-color: #6297ff; color: #000000;\n"
			+ "          padding: 0px 2px 0px 2px; vertical-align: middle;\n"
			+ "          font-size: 10pt; }";

	/**
	 * rowspan 2 lets a standalone column's head fill both header rows that column sets use.
	 */
	public static String compileColumnHead(String label) {
		return "<th class='" + HEAD_CSS_NAM + "' rowspan='2'>" + label + "</th>";
	}

	/**
	 * A box column's checkout icon goes on its own line above the head text.
	 */
	protected String addResourceHeadHTML(String columnHead) {
		if (this.boxData != null)
			return this.boxData.getHeaderCheckoutIcon() + '\n' + columnHead;
		return columnHead;
	}

	/**
	 * Returns the suffix with a leading space so it appends directly after myCssLabel, e.g. "cf3
	 * last"; in export mode it returns "".
	 */
	String compileBorderClassDefinition(int rowIndex) {
		if (this.exportInfo == null) {
			String cssBorder = this.tdBorders.get(rowIndex).getCssClass();
			if (cssBorder.length() > 0)
				return ' ' + cssBorder;
		}
		return "";
	}

	@Override
	public String getColumnLabel() {
		return this.designColumn.getLabel();
	}

	@Override
	public String[] getColumnLabels() {
		return new String[] { this.designColumn.getLabel() };
	}

	/**
	 * False on rows covered by an earlier row's span, since addData stores null there.
	 */
	protected boolean hasDataNode(int rowIndex) {
		DataNode dataNode = this.cellValues.get(rowIndex);
		if (dataNode == null)
			return false;
		return true;
	}

	protected boolean hasDataRecord(int rowIndex) {
		DataNode dataNode = this.cellValues.get(rowIndex);
		if (dataNode == null || dataNode.getRecord() == null)
			return false;
		return true;
	}

	/**
	 * The assert runs only with assertions enabled; otherwise an out-of-range index fails in
	 * List.get.
	 */
	protected int getRowSpan(int rowIndex) {
		assert rowIndex < this.rowSpans.size() : this.designColumn.getLabel() + " does not have " + (rowIndex + 1)
				+ "rows.";
		return this.rowSpans.get(rowIndex).intValue();
	}

	@Override
	public String[] getMultiValueCellTextContent(int rowIndex, boolean doMultiplex) {
		return new String[] { getCellTextContent(rowIndex, doMultiplex) };
	}

	/**
	 * Fetches getDBColumnCount values starting at designColumnIndex. For a link column grouped by
	 * CONCATENATE, each value holds several entries. These are split and transposed so the i-th
	 * entry of every value forms one row, and each row is rendered and joined with "; ". With end
	 * marker E, "aE; bE" and "xE; yE" become [a,b] and [x,y], giving text(a,x); text(b,y).
	 */
	protected String getDataValueText(DataNode dataNode) {
		String primaryKeyValue = dataNode.getPrimaryKeyValue();
		int dbColCount = this.designColumn.getDBColumnCount();
		String[] values = dataNode.getDataValues(this.designColumnIndex.intValue(), dbColCount);
		if (this.designColumn.hasLinkFeature()
				&& TDModelConstants.GroupingId.getGrouping(this.designColumn
						.getFormatSetting(TDModelConstants.FormatItem.GROUPFUNCTION)) == TDModelConstants.GroupingId.CONCATENATE) {
			String[][] singleValueList = new String[values.length][];
			int minNValues = Integer.MAX_VALUE;
			int maxNValues = 0;
			boolean hasDotDotDot = false;
			for (int i = 0; i < values.length; i++) {
				String v = values[i];
				// Strips the trailing end marker so the last split entry does not keep it.
				if (v.length() > 0 && v.charAt(v.length() - 1) == TextColumn.LINKValueEnd)
					v = v.substring(0, v.length() - 1);
				// concatenated values are joined with a LINKValueEnd-prefixed "; " separator
				singleValueList[i] = v.split(TextColumn.LINKValueEnd + "; ");
				if (singleValueList[i].length < minNValues)
					minNValues = singleValueList[i].length;
				if (singleValueList[i].length > maxNValues)
					maxNValues = singleValueList[i].length;
				// A trailing "..." marks a truncated concatenation, the one case where the lists
				// may differ in length.
				if (v.endsWith("..."))
					hasDotDotDot = true;
			}
			assert minNValues == maxNValues
					|| hasDotDotDot : "This should not happen only an stringjoin overflow should cause differing singleValueList length";
			StringBuilder sb = new StringBuilder(2000);
			String[] rowValues = new String[values.length];
			// When truncated, the last entry of the shortest list may be cut, so it is skipped and
			// "..." follows; minNValues 4 renders 3 entries.
			int nComplete = hasDotDotDot ? minNValues - 1 : minNValues;
			for (int i = 0; i < nComplete; i++) {
				for (int j = 0; j < rowValues.length; j++)
					rowValues[j] = singleValueList[j][i];
				sb.append(getSingleDataValueText(primaryKeyValue, rowValues)).append("; ");
			}
			if (hasDotDotDot)
				sb.append("...; ");
			// Removes the final "; " separator; a result with no entries stays empty.
			if (sb.length() > 0)
				sb.setLength(sb.length() - 2);
			return sb.toString();
		}
		return getSingleDataValueText(primaryKeyValue, values);
	}

	/**
	 * Box HTML comes first, then links: the first link plain and each later one in brackets. Only
	 * without either are the values joined with spaces, which then needs at least one value.
	 */
	private String getSingleDataValueText(String primaryKeyValue, String[] values) {
		final String separator = " ";
		boolean hasResource = false;
		StringBuilder sb = new StringBuilder(100);
		if (this.boxData != null) {
			sb.append(this.boxData.getBoxHtml(values, primaryKeyValue));
			hasResource = true;
		}
		LinkResource[] links = this.designColumn.getLinkResources();
		if (links != null && links.length > 0) {
			for (int i = 0; i < links.length; i++) {
				String html = getLinkHtml(links[i], values, primaryKeyValue);
				if (i == 0)
					sb.append(html);
				else
					sb.append(" [").append(html).append(']');
			}
			hasResource = true;
		}
		if (!hasResource) {
			sb.append(values[0]);
			for (int i = 1; i < values.length; i++)
				sb.append(separator).append(values[i]);
		}
		return sb.toString();
	}

	@Override
	public String getCellHTML(int rowIndex) {
		return getCellHTML(rowIndex, false);
	}

	/**
	 * Conditional colors use the row's cell node at value index 0. The span attribute is written
	 * only for spans above 1, since 1 is the HTML default.
	 */
	String getCellHTML(int rowIndex, String cellContent) {
		assert rowIndex < this.cellValues.size() : this.designColumn.getLabel() + " does not have "
				+ (rowIndex + 1) + "rows.";
		StringBuilder sb = new StringBuilder(200);
		sb.append("<td");
		sb.append(" class='").append(this.myCssLabel).append(compileBorderClassDefinition(rowIndex)).append("' ");
		if (this.rowSpans.get(rowIndex).intValue() > 1)
			sb.append(" rowSpan='").append(this.rowSpans.get(rowIndex)).append("'");
		addConditionalColors(this.cellValues.get(rowIndex), 0, sb);
		sb.append(">\n").append(cellContent).append("\n</td>\n");
		return sb.toString();
	}

	/**
	 * Spaces in the label become &nbsp; so it stays on one line. The label cell comes first, then
	 * the subclass's vertical value cell; HTMLColumnSet places the pair in one row of a nested
	 * table.
	 */
	@Override
	public String getVerticalCellHTML(int rowIndex, boolean doMultiplex) {
		String label = getColumnLabel().replaceAll(" ", "&nbsp;");
		StringBuilder sb = new StringBuilder(200);
		sb.append("<td class='").append(this.myCssLabel).append("'>\n").append(label).append("\n</td>\n")
				.append(getCellHTML(rowIndex, true)).append("\n");
		return sb.toString();
	}

	/**
	 * Returns "" when there is no primary key or the link content is empty, so no empty anchor is
	 * written.
	 */
	private static String getLinkHtml(LinkResource link, String[] values, String primaryKeyValue) {
		if (primaryKeyValue == null || primaryKeyValue.length() == 0)
			return "";
		StringBuilder sb = new StringBuilder(1000);
		String url = link.getHref(values);
		String txt = link.getContent(values);
		assert txt != null : "link in HTML column needs content: " + url;
		if (txt.length() == 0)
			return "";
		sb.append("<a href='").append(url).append("' target='").append(link.getTarget()).append("'>").append(txt)
				.append("</a>");
		return sb.toString();
	}

	/**
	 * Concatenated groupings hold many entries per value, so they get no colors. Requests
	 * valColIdx+1 values so that index valColIdx exists, and writes only the colors that matched,
	 * e.g. bg "red" alone gives " style='background-color:red;'".
	 */
	protected void addConditionalColors(DataNode dataNode, int valColIdx, StringBuilder sb) {
		TDModelConstants.GroupingId grpFunc = TDModelConstants.GroupingId
				.getGrouping(this.designColumn.getFormatSetting(TDModelConstants.FormatItem.GROUPFUNCTION));
		if (TDModelConstants.GroupingId.CONCATENATE == grpFunc
				|| TDModelConstants.GroupingId.CONCATENATE_DISTINCT == grpFunc)
			return;
		if (this.bgCondFormatParser == null && this.fontCondFormatParser == null)
			return;
		String[] vals = dataNode.getDataValues(this.designColumnIndex.intValue(), valColIdx + 1);
		if (vals.length <= valColIdx)
			return;
		String val = vals[valColIdx];
		String bgColor = null;
		String fontColor = null;
		if (this.bgCondFormatParser != null)
			bgColor = this.bgCondFormatParser.getColor(val);
		if (this.fontCondFormatParser != null)
			fontColor = this.fontCondFormatParser.getColor(val);
		if (bgColor == null && fontColor == null)
			return;
		sb.append(" style='");
		if (bgColor != null)
			sb.append("background-color:").append(bgColor).append(';');
		if (fontColor != null)
			sb.append("color:").append(fontColor).append(';');
		sb.append("'");
	}

	/**
	 * Clears all four lists together so their indexes stay aligned.
	 */
	@Override
	public void deleteData() {
		this.cellValues.clear();
		this.multiCellValues.clear();
		this.rowSpans.clear();
		this.tdBorders.clear();
	}

	/**
	 * Inserts at rowIndex, then appends rowSpan-1 padding entries at the end. The padding follows
	 * rowIndex only when rows are added in order: addData(2, n, 3, b) on lists of size 2 fills
	 * indexes 2–4, and the next call should use 5. rowSpan must be non-null and at least 1.
	 */
	@Override
	public void addData(int rowIndex, DataNode dataNode, Integer rowSpan, TDBorderCss border) {
		this.cellValues.add(rowIndex, dataNode);
		this.multiCellValues.add(rowIndex, dataNode);
		this.rowSpans.add(rowIndex, rowSpan);
		this.tdBorders.add(rowIndex, border);
		for (int i = rowIndex + 1; i < rowIndex + rowSpan.intValue(); i++) {
			this.cellValues.add(null);
			this.multiCellValues.add(dataNode);
			this.rowSpans.add(null);
			this.tdBorders.add(null);
		}
	}
}
