/*
 * Holds the shared state of an input bound to one tree field: the field itself, its input type and
 * a name-to-value map of attributes. Identity and naming queries delegate to the field, and titles
 * join the node and field names as 'node::field'. The copy constructor keeps the same field and
 * type but gives the copy its own attribute map, so later attribute changes on either object do
 * not reach the other.
 */
package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Input receivable via fields.
 */
public abstract class FieldInput extends Input implements FieldInputInterface, Serializable
{
    private static final long serialVersionUID = 1L;

    protected final FieldInterface treeField;
    protected final QBModelConstants.InputType inputType;

    protected Map<String,String> attributeInput;

    protected FieldInput(FieldInterface field, QBModelConstants.InputType fieldInputType)
    {
        this.treeField= field;
        this.inputType= fieldInputType;
        this.attributeInput= new HashMap<String,String>();
    }

    protected FieldInput(FieldInput source)
    {
        super(source);
        this.treeField= source.treeField;
        this.inputType= source.inputType;
        this.attributeInput= source.copyAttributeMap();
    }

    public String getFormatInstruction()
    {
        return null;
    }

    public boolean isNodeInput()
    {
        return false;
    }

    public QBModelConstants.InputType getFieldInputType() {
        return inputType;
    }


    public boolean sameTreeField(FieldInterface field)
    {
        // Compares by reference, so an equal but distinct field object does not match.
        if( treeField == field )
            return true;
        else
            return false;
    }


    public boolean sameFieldId(String fieldId)
    {
        // A null or empty id never matches, whatever the field's own id is.
        if( fieldId == null || fieldId.length() == 0 )
            return false;
        else
            return getFieldId().equals(fieldId);
    }


    public FieldInterface getField() {
        return treeField;
    }

    public String getExtendedFieldName() {
        return treeField.getMyTreeNodeName()+"::"+treeField.getFieldName();
    }

    public String getFieldName() {
        return treeField.getFieldName();
    }

    public String getFieldId() {
        return treeField.getFieldId();
    }

    public FieldInterface getTreeField() {
        return treeField;
    }


    public String getNodeName() {
        return treeField.getMyTreeNodeName();
    }

    public String getNodeId() {
        return treeField.getMyTreeNodeId();
    }

    public boolean sameNodeId(String nodeId) {
        return getNodeId().equals(nodeId);
    }


    public String[] getAttributeNames() {
        // Returns a new array of the current keys, in no fixed order.
        return attributeInput.keySet().toArray(new String[attributeInput.size()]);
    }


    public String getAttributeValue(String attributeName) {
        return attributeInput.get(attributeName);
    }


    protected Map<String, String> copyAttributeMap()
    {
        // Copies each entry into a new HashMap; keys and values are strings, which cannot change,
        // so only the map itself needs copying.
        Map<String, String> copy= new HashMap<String, String>();
        Iterator<Map.Entry<String, String>> aiSet= attributeInput.entrySet().iterator();
        while (aiSet.hasNext()) {
            Map.Entry<String, String> aiEntry= aiSet.next();
            copy.put(aiEntry.getKey(), aiEntry.getValue());
        }
        return copy;
    }

    public String getSummaryTitle()
    {
        return treeField.getMyTreeNodeName()+"::"+treeField.getFieldName();
    }


    public String getFormTitle()
    {
        return getExtendedFieldName()+" Search Condition";
    }
}
