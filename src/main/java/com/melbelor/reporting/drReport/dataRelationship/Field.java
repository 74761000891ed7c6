/*
 * Holds the state that report fields share: id, name, order, the default-active flag, database
 * columns, table aliases, attributes keyed by kind, required privileges and the tree node the
 * field belongs to. The constructor normalizes this input once, turning empty arrays and strings
 * into null or a shared empty array. The getters return copies of the column, alias and privilege
 * arrays. Subclasses read the package-private fields directly. The resource methods here return
 * defaults for fields without resources.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class Field implements FieldInterface, Serializable {

    private static final long serialVersionUID = 1L;
    final String id;
    final String name;
    final String fieldOrder;
    final boolean defaultActive;
    final String[] columns;
    final String[] tableAlias;
    final Map<XMLConstants.Attribute, FieldAttribute> attributeMap;
    final String[] privilegeRestricts;
    final String myTreeNodeId;
    final String myTreeNodeName;

    /**
     * Shared empty array for fields without privilege restrictions, so privilegeRestricts is never
     * null.
     */
    private static final String[] NO_STRINGS = new String[0];

    Field(String fieldId, String fieldName,
            String fieldOrder, String defaultActive,
            String[] columns, String[] tableAlias,
            FieldAttribute[] attributes,
            String[] privilegeRestriction, String nodeId, String nodeName) {
        this.id = fieldId;
        this.name = fieldName;
        this.fieldOrder = fieldOrder;
        // Only 'n', in either case, switches the flag off. "N" gives false, while null, "y" or any
        // other text gives true.
        this.defaultActive = !"n".equalsIgnoreCase(defaultActive);
        this.columns = columns;
        if (tableAlias == null || tableAlias.length <= 0) {
            this.tableAlias = null;
        } else {
            this.tableAlias = tableAlias;
        }
        this.attributeMap = new HashMap<>();
        // attributes must not be null. If two entries share an attribute kind, the later one
        // replaces the earlier one.
        for (int i = 0; i < attributes.length; i++) {
            this.attributeMap.put(attributes[i].getAttribute(), attributes[i]);
        }
        if (privilegeRestriction == null || privilegeRestriction.length <= 0) {
            this.privilegeRestricts = Field.NO_STRINGS;
        } else {
            this.privilegeRestricts = privilegeRestriction;
        }
        // An empty node id or name is stored as null, so a field outside any tree node reports
        // null for both.
        if (nodeId == null || nodeId.length() == 0) {
            this.myTreeNodeId = null;
        } else {
            this.myTreeNodeId = nodeId;
        }
        if (nodeName == null || nodeName.length() == 0) {
            this.myTreeNodeName = null;
        } else {
            this.myTreeNodeName = nodeName;
        }
    }

    @Override
    public String getMyTreeNodeId() {
        return this.myTreeNodeId;
    }

    @Override
    public String getMyTreeNodeName() {
        return this.myTreeNodeName;
    }

    @Override
    public String getFieldId() {
        return this.id;
    }

    @Override
    public String getFieldName() {
        return this.name;
    }

    /*
     * Returns the field id prefixed with the tree node id: nodeId.fieldId
     */
    public String getExtendeFieldId() {
        // With node "n1" and id "f3", this returns "n1.f3".
        return myTreeNodeId + '.' + this.id;
    }

    @Override
    public String getFieldOrder() {
        return this.fieldOrder;
    }

    @Override
    public boolean defaultActive() {
        return this.defaultActive;
    }

    @Override
    public String[] getTableAlias() {
        if (this.tableAlias == null) {
            return null;
        }
        // Returns a copy, so callers cannot change this field's arrays.
        return this.tableAlias.clone();
    }

    @Override
    public String[] getDBTableColumnNames() {
        if (this.columns == null) {
            return null;
        }
        return this.columns.clone();
    }

    @Override
    public FieldAttribute[] getFieldAttributes() {
        return this.attributeMap.values().toArray(new FieldAttribute[this.attributeMap.size()]);
    }

    @Override
    public String[] getAttributeValues(XMLConstants.Attribute attribute) {
        final FieldAttribute fa = this.attributeMap.get(attribute);
        if (fa == null) {
            return null;
        }
        return fa.getAttributeValue();
    }

    /**
     * Get first occurring attribute value, if any, or return null.
     */
    @Override
    public String getFirstAttributeValue(XMLConstants.Attribute attribute) {
        final String[] aVals = getAttributeValues(attribute);
        if (aVals == null) {
            return null;
        }
        // aVals has at least one element, because FieldAttribute always stores one or two values.
        return aVals[0];
    }

    @Override
    public String[] getRequiredPrivileges() {
        // An absent restriction list is stored as NO_STRINGS, so this returns an empty array
        // rather than null.
        return privilegeRestricts.clone();
    }

    /**
     * True if at least one auto filter resource exist, else false.
     * Default implementation without resources.
     */
    @Override
    public boolean hasAutoFilter() {
        return false;
    }

    @Override
    public boolean hasListOfValues() {
        return false;
    }

    @Override
    public ListValueResource getListOfValuesResource() {
        return null;
    }

}
