/*
 * Describes a numeric report column whose field is stored as two database columns, an operator
 * first and a value second, and builds the SQL select expressions for it. Both constructors fill
 * three SQL templates with the field's column names, and getDBTableColumnNames combines them with
 * the chosen grouping function to give one expression per database column. The sort and
 * remove-hits lookups then take the second, value, expression.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;

import java.util.regex.Pattern;

public class ModifierFloatColumn extends NumericColumn {

	private static final long serialVersionUID = 1L;

	/**
	 * Passes the minimum and maximum operator and the count of rows whose operator is null or '='
	 * to a database function.
	 */
	private final String OP_AGGREGATION_TEMPLATE_BASE = "melbelor_reporting.GroupModifierValueMod( min(#op#), max(#op#), count(decode(#op#,null,#val#,'=',#val#,null)))";
	private final String VAL_AGGREGATION_TEMPLATE_BASE = "melbelor_reporting.GroupModifierValue( min(#op#), max(#op#), min(#val#), max(#val#),";
	/**
	 * Yields the value only when the operator is null or '=', and null otherwise, so the grouping
	 * functions see only plain values.
	 */
	private final String GET_PLAIN_VALUE_BASE = "decode(#op#,null,#val#,'=',#val#,null)";

	final Pattern REP_AGG = Pattern.compile("#agg#");

	/**
	 * Filled per instance because they hold the field's own column names.
	 */
	private final String OP_AGGREGATION_TEMPLATE;
	private final String VAL_AGGREGATION_TEMPLATE_START;
	private final String GET_PLAIN_VALUE;

	protected ModifierFloatColumn(DBField treeField) {
		super(treeField,TDModelConstants.ColumnType.MODIFIERFLOAT);
		this.setDefaultFormat();
		// Index 0 must be the operator column and index 1 the value column.
		assert(getField().getDBTableColumnNames().length>=2);
		String[] dbCols = getField().getDBTableColumnNames();
		OP_AGGREGATION_TEMPLATE = OP_AGGREGATION_TEMPLATE_BASE.replaceAll("#op#", dbCols[0]).replaceAll("#val#", dbCols[1]);
		VAL_AGGREGATION_TEMPLATE_START = VAL_AGGREGATION_TEMPLATE_BASE.replaceAll("#op#", dbCols[0]).replaceAll("#val#", dbCols[1]);
		GET_PLAIN_VALUE = GET_PLAIN_VALUE_BASE.replaceAll("#op#", dbCols[0]).replaceAll("#val#", dbCols[1]);
	}
	
	/**
	 * The templates are final instance fields, so the copy must fill them again from its field's
	 * columns.
	 */
	private ModifierFloatColumn(ModifierFloatColumn source){
		super(source);
		assert(getField().getDBTableColumnNames().length>=2);
		String[] dbCols = getField().getDBTableColumnNames();
		OP_AGGREGATION_TEMPLATE = OP_AGGREGATION_TEMPLATE_BASE.replaceAll("#op#", dbCols[0]).replaceAll("#val#", dbCols[1]);
		VAL_AGGREGATION_TEMPLATE_START = VAL_AGGREGATION_TEMPLATE_BASE.replaceAll("#op#", dbCols[0]).replaceAll("#val#", dbCols[1]);
		GET_PLAIN_VALUE = GET_PLAIN_VALUE_BASE.replaceAll("#op#", dbCols[0]).replaceAll("#val#", dbCols[1]);		
	}

	@Override
	public ModifierFloatColumn getClone(User user){
		return new ModifierFloatColumn(this);	
	}

	@Override
	public void setDefaultFormat() {
		super.setDefaultFormat();
		this.defaultAggregation = TDModelConstants.GroupingId.AVG;
		String val = field.getFirstAttributeValue(XMLConstants.Attribute.defaultNumberFormat);
		// An empty attribute leaves the number format set by the superclass.
		if(val!=null && val.length()>0)
			formatInputs.put(TDModelConstants.FormatItem.NUMBERFORMAT, val);
	}

	@Override
	public TDModelConstants.GroupingId[] getValidAggregations(){
		return TDModelConstants.MODIFIER_NUMERICAL_GROUPING;
	}

	@Override
	public String[] getDBTableColumnNames(boolean applyGrouping){
		String[] dbCols = getField().getDBTableColumnNames();

		String grouping = getFormatSetting(TDModelConstants.FormatItem.GROUPFUNCTION);
		TDModelConstants.GroupingId grpFunc = grouping==null ? null : TDModelConstants.GroupingId.getGrouping(grouping);
		if(! applyGrouping || grouping==null || grpFunc==TDModelConstants.GroupingId.ALL)
			return dbCols;
		
		assert(dbCols.length>=2);
		String opCol = dbCols[0];
		String valCol = dbCols[1];

		switch (grpFunc) {
		case COUNT:
		case COUNT_DISTINCT:
		case SUM:
			// Counts and sums use only the value column; the operator slot becomes the SQL literal
			// null.
			return new String[]{"null", grpFunc.getSQL(valCol)};
		case CONCATENATE:
		case CONCATENATE_DISTINCT:
			// Concatenation joins operator and value text, for example OP||VAL.
			return new String[]{null, grpFunc.getSQL(opCol+"||"+valCol)};
		default:
			// With AVG and columns OP, VAL, slot 1 becomes the start template followed by
			// avg(decode(OP,null,VAL,'=',VAL,null)),avg(VAL)).
			String[] grpCols = new String[dbCols.length];
			String valueSQL = VAL_AGGREGATION_TEMPLATE_START;
			String plainValueSQL = grpFunc.getSQL(GET_PLAIN_VALUE);
			String hasModifierSQL = grpFunc.getSQL(valCol);

			grpCols[0] = OP_AGGREGATION_TEMPLATE;
			grpCols[1] = valueSQL+plainValueSQL+","+hasModifierSQL+")";
			// Any columns after the first two are blanked so the expression count still matches.
			for(int i=2;i<dbCols.length; i++)
				grpCols[i] = "null";
			return grpCols;
		}
	}

	@Override
	public String getSortColumn(){
		// Sorts on the grouped value expression.
		String[] dbCols = getDBTableColumnNames(true);
		return dbCols[1];
	}

	@Override
	public String getRemoveHitsColumn(){
		// Uses the ungrouped value column.
		String[] dbCols = getDBTableColumnNames(false);
		return dbCols[1];
	}	
}
