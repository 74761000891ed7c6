/*
 * Alphanumeric column for ID fields, given its default format on creation but not again when
 * cloned.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;

public class IDColumn extends AlphanumericColumn{
    private static final long serialVersionUID = 1L;
    protected IDColumn(DBField treeField){
        super(treeField, TDModelConstants.ColumnType.ID);
        this.setDefaultFormat();
    }
    private IDColumn(IDColumn source){
        super(source);
    }
    @Override
    public IDColumn getClone(User user){
        return new IDColumn(this);
    }   
    @Override
    public String getSortColumn(){
        // Sorting uses the first grouped column name; removing hits uses the first ungrouped one.
        return this.getDBTableColumnNames(true)[0];
    }
    @Override
    public String getRemoveHitsColumn(){
        return this.getDBTableColumnNames(false)[0];
    }    
}
