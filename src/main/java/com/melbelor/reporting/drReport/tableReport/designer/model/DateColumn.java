/*
 * Column for DATE fields; the constructor applies the default format after the superclass setup,
 * while the copy constructor does not reapply it.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;

public class DateColumn extends AlphanumericColumn{

    private static final long serialVersionUID = 1L;

    protected DateColumn(DBField treeField){
        super(treeField, TDModelConstants.ColumnType.DATE);
        setDefaultFormat();
    }
    private DateColumn(DateColumn source){
        super(source);
    }
    @Override
    public DateColumn getClone(User user){
        return new DateColumn(this);
    }   
    @Override
    public String getSortColumn(){
        // Sorting uses the first name returned with grouping applied; removing hits uses the first
        // name without grouping.
        return this.getDBTableColumnNames(true)[0];
    }
    @Override
    public String getRemoveHitsColumn(){
        return this.getDBTableColumnNames(false)[0];
    }
}
