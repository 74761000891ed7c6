/*
 * Numeric column for FLOAT fields whose defaults average values and take a number format from a
 * field attribute.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;

public class FloatColumn extends NumericColumn{
    private static final long serialVersionUID = 1L;

    protected FloatColumn(DBField treeField){
        super(treeField, TDModelConstants.ColumnType.FLOAT);
        this.setDefaultFormat();
    }
    private FloatColumn(FloatColumn source){
        super(source);
    }
    @Override
    public FloatColumn getClone(User user){
        return new FloatColumn(this);
    }
    
    /*
     * Sets the default format from one of the field attributes
     */
    @Override
    public void setDefaultFormat(){
        // The inherited defaults run first so the aggregation and number format set below take
        // precedence over them.
        super.setDefaultFormat();
        this.defaultAggregation = TDModelConstants.GroupingId.AVG;

        String val = this.field.getFirstAttributeValue(XMLConstants.Attribute.defaultNumberFormat);
        // An absent or empty defaultNumberFormat attribute leaves the NUMBERFORMAT entry as the
        // inherited defaults left it.
        if (val != null && val.length() > 0){
            formatInputs.put(TDModelConstants.FormatItem.NUMBERFORMAT, val);
        }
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
