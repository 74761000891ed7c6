/*
 * Declares what the query builder needs from an input bound to one tree field: field identity and
 * names, attributes, bulk setting of values, undoing the last change, and whether the input
 * contributes SQL or a filter. setAllValues may reject its values with IncorrectInputException.
 */
package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.Map;

public interface FieldInputInterface extends InputInterface {
    public QBModelConstants.InputType getFieldInputType();
    
    public boolean sameTreeField( FieldInterface field );
    
    public FieldInterface getField();
    public String getExtendedFieldName();
    public String getFieldName();
    public String getFieldId();
    public FieldInterface getTreeField();
    

    public void restore();
    
    
    public String[] getAttributeNames();
    public String getAttributeValue( String attributeName );
    public void setAttributeValue( String name, String value );

    public void setAllValues( Map<String,String[]> allValues ) throws IncorrectInputException;


    public boolean hasSQLInput();
    public boolean hasFilterInput();
    public FilterInputInterface getFilterInput();
}
