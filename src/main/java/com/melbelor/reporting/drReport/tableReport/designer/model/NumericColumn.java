/*
 * Base class for numeric columns: it makes AVG the default aggregation and offers the numerical
 * grouping list.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.reporting.drReport.dataRelationship.DBField;

public abstract class NumericColumn extends TextColumn  {
	private static final long serialVersionUID = 1L;

	protected NumericColumn(DBField treeField, TDModelConstants.ColumnType type) {
		super(treeField,type);
		this.defaultAggregation = TDModelConstants.GroupingId.AVG;
	}
	
	protected NumericColumn(NumericColumn source){
		super(source);
		this.defaultAggregation = TDModelConstants.GroupingId.AVG;
		String agg = formatInputs.get(TDModelConstants.FormatItem.GROUPFUNCTION);
		// A copy takes the source's group function as its default, unless that function is ALL, in
		// which case AVG is kept.
		TDModelConstants.GroupingId aggregation = TDModelConstants.GroupingId.getGrouping(agg);
		if(TDModelConstants.GroupingId.ALL != aggregation)
			defaultAggregation = aggregation;
	}
	
	@Override
	public TDModelConstants.GroupingId[] getValidAggregations(){
		return TDModelConstants.NUMERICAL_GROUPING;
	}
}
