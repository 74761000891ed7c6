package com.melbelor.reporting.drReport.tableReport.designer.model;

import static com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.isTextAlignValue;
import static com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.isTextBreakValue;

import com.melbelor.Settings;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.ColumnType;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.FormatItem;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.GroupingId;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.Message.Level;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;

public abstract class TextColumn extends Column {
	private static final long serialVersionUID = 1L;
	/** Ends each linked value of a concatenation: chr(0), which PostgreSQL refuses, there chr(1). */
	public static final char LINKValueEnd = "postgres".equals(Settings.DB_TYPE) ? (char) 1 : (char) 0;

	/**
	 * Constructor. Initializes the Column with the DBField.
	 */
	protected TextColumn(DBField treeField, ColumnType type) {
		super(treeField, type);
	}
	
	protected TextColumn(TextColumn source) {
		super(source);
	}
	
	/**
	 * Sets the format settings in Column#formatInputs to their default values.
	 * This is for Text column only or for column without special requirement.
	 * For numerical column with special format, this method should be
	 * overwritten.
	 */
	@Override
	public void setDefaultFormat() {
		// Clearing first means any setting not put back here, such as NUMBERFORMAT or the
		// conditional colours, is dropped on reset.
		formatInputs.clear();
		formatInputs.put(FormatItem.TEXTBREAK, "normal");
		formatInputs.put(FormatItem.TEXTALIGNMENT, "left");
		formatInputs.put(FormatItem.FONTSIZE, "10");
		formatInputs.put(FormatItem.FONTCOLOR, "#000000");
		formatInputs.put(FormatItem.BGCOLOR, "#FFFFFF");
		formatInputs.put(FormatItem.GROUPFUNCTION, GroupingId.ALL.toString());
		defaultAggregation = GroupingId.MIN;
		// When the field has no link resource, DISPLAYASLINK stays absent rather than being set to
		// another value.
		if (field.hasLinkResource()) {
			formatInputs.put(FormatItem.DISPLAYASLINK, "y");
		}
	}

	/**
	 * Returns a list of SQL colunm expressions corresponding to this Column.
	 * Since Text column does not have special format requirement, this method
	 * is implemented. For Column with special format, override this method.
	 */
	@Override
	public String[] getDBTableColumnNames(boolean applyGrouping) {
		GroupingId grouping = GroupingId.getGrouping(formatInputs.get(FormatItem.GROUPFUNCTION));
		// A GROUPFUNCTION that is missing or not recognised gives a null grouping and falls
		// through to the plain column names, the same as ALL. The result always has one entry per
		// field column.
		if (applyGrouping && grouping != null && GroupingId.ALL != grouping) {
			String[] dbCols = getField().getDBTableColumnNames();
			String[] grpCols = new String[dbCols.length];
			for (int i=0; i<dbCols.length; i++) {
				if (getField().hasLinkResource() && 
						GroupingId.getGrouping(getFormatSetting(FormatItem.GROUPFUNCTION)) == GroupingId.CONCATENATE) {
					// Each value gets the end marker appended before the grouping SQL wraps it, so
					// every value inside the concatenation ends with LINKValueEnd. For column a on
					// a non-postgres database the inner expression is a||chr(0).
					grpCols[i] = grouping.getSQL(dbCols[i] + "||chr(" + (int) LINKValueEnd + ")");
				} else {
					grpCols[i] = grouping.getSQL(dbCols[i]);
				}
			}
			return grpCols;
		} else {
			return getField().getDBTableColumnNames();
		}
	}

	/**
	 * Validate all the format inputs for this TextColumn.
	 */
	@Override
	public boolean validate() throws IncorrectInputException {
		// All errors are collected before anything is thrown, so the user sees every problem at
		// once. This method never returns false. A null break, alignment or font size passes; only
		// a missing or empty heading fails on absence.
		List<Message> mList = new ArrayList<Message>();
		
		String val = getLabel();
		if (val == null || val.length() == 0) {
			String s = "Missing column heading.";
			// The field name matches the heading element name that ColumnForm maps to #_COLHead_#.
			mList.add(new Message(s, Level.ERROR, "designObjectLabel"));
		}
		
		val = getFormatSetting(FormatItem.TEXTBREAK);
		if (val != null && !isTextBreakValue(val)) {
			String s = val + ": Unknow text break format.";
			mList.add(new Message(s, Level.ERROR, FormatItem.TEXTBREAK.toString()));
		}
		
		val = getFormatSetting(FormatItem.TEXTALIGNMENT);
		if (val != null && !isTextAlignValue(val)) {
			String s = val + ": Unknown text alignment format.";
			mList.add(new Message(s, Level.ERROR, FormatItem.TEXTALIGNMENT.toString()));
		}
		
		val = getFormatSetting(FormatItem.FONTSIZE);
		if (val != null && !DataFormat.isInteger(val)) {
			String s = val + ": Font size requires an integer input.";
			mList.add(new Message(s, Level.ERROR, FormatItem.FONTSIZE.toString()));
		}
		
		if (mList.size() == 0) {
			return true;
		} else {
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
		}
	}

	/**
	 * Returns true if a grouping function other than ALL is selected.
	 */
	@Override
	public boolean enabledAggregation() {
		String gid = formatInputs.get(FormatItem.GROUPFUNCTION);
		// The assert only runs with assertions enabled. Without them, a null setting counts as
		// aggregation enabled, because ALL.toString().equals(null) is false.
		assert gid != null;
		return !GroupingId.ALL.toString().equals(gid);
	}
	
	@Override
	public boolean isSortable() {
		return getField().isSortable();
	}
	
	/**
	 * Returns a formal summary of this Column to be displayed in the Summary
	 * Report.
	 */
	@Override
	public String getSummaryText(boolean forDesignForm) {
		GroupingId gid = GroupingId.getGrouping(formatInputs.get(FormatItem.GROUPFUNCTION));

		StringBuilder sb = new StringBuilder(100);
		if (forDesignForm) {
			sb.append(getNodeName()).append("::");
		}
		
		sb.append("<b>").append(escapeHtml(getLabel())).append("</b>");
		if (GroupingId.ALL != gid) {
			sb.append(" (").append(gid.getLabel()).append(")");
		}
		
		// The field name is shown in braces only when it differs from the heading.
		if (!getFieldName().equals(getLabel())) {
			sb.append(" {").append(getFieldName()).append("}");
		}
		
		return sb.toString();
	}

	/**
	 * Returns null for null input and replaces only these five characters. For example, a<b
	 * becomes a&lt;b.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
