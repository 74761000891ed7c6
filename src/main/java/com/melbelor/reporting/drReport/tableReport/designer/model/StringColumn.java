/*
 * A plain text column whose sort and remove-hits lookups both use its first database column.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;

public class StringColumn extends AlphanumericColumn {
	private static final long serialVersionUID = 1L;

	protected StringColumn(DBField treeField) {
		super(treeField,TDModelConstants.ColumnType.STRING);
		this.setDefaultFormat();
	}
	
	private StringColumn(StringColumn source){
		super(source);
	}

	@Override
	public StringColumn getClone(User user){
		return new StringColumn(this);
	}

	@Override
	public String getSortColumn(){
		// Takes the grouped expression, so a sort follows the chosen aggregation.
		String[] dbCols = getDBTableColumnNames(true);
		return dbCols[0];
	}

	@Override
	public String getRemoveHitsColumn(){
		// Takes the raw column, with no grouping applied.
		String[] dbCols = getDBTableColumnNames(false);
		return dbCols[0];
	}
}
