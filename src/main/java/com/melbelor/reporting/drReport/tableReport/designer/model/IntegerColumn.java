/*
 * Numeric column for INTEGER fields; setDefaultFormat is not overridden here, so the constructor
 * applies the inherited defaults.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;

public class IntegerColumn extends NumericColumn{
    
    private static final long serialVersionUID = 1L;
    protected IntegerColumn(DBField treeField){
        super(treeField, TDModelConstants.ColumnType.INTEGER);
        this.setDefaultFormat();
    }
    private IntegerColumn(IntegerColumn source){
        super(source);
    }
    @Override
    public IntegerColumn getClone(User user){
        return new IntegerColumn(this);
    }
    @Override
    public String getSortColumn(){
        // Sort and remove-hits columns are the first grouped and the first ungrouped database
        // column names.
        return this.getDBTableColumnNames(true)[0];
    }
    @Override
    public String getRemoveHitsColumn(){
        return this.getDBTableColumnNames(false)[0];
    } 
}
