/*
 * An image-based column for structure fields that only fixes its column type and gives a copy
 * constructor for cloning.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;

public class StructureColumn extends ImageColumn {
	private static final long serialVersionUID = 1L;

	protected StructureColumn(DBField treeField) {
		super(treeField,TDModelConstants.ColumnType.STRUCTURE);
		// Applies the default format right after the column type is set.
		this.setDefaultFormat();
	}
	
	private StructureColumn(StructureColumn source) {
		super(source);
	}

	@Override
	public StructureColumn getClone(User user){
			return new StructureColumn(this);	
	}
}
