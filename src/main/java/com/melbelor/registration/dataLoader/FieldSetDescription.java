package com.melbelor.registration.dataLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * is a tree structure to store FieldDescriptions of a FieldSet and relation to
 * other FieldSets. i.e., parent, children.
 *
 * Other information such as index, DR node name can also be stored.
 *
 */
public class FieldSetDescription {

    private int myIndex;
    private String separator;
    private String origName;
    private String fSetName;
    private String drNodeName;
    private FieldSetDescription parent;
    private List<FieldSetDescription> children;
    private List<FieldDescription> fields;

    /**
     * construct a field set description and initializes internal data
     * structures.
     *
     * @param index
     * @param separator
     * @param originalName
     * @param fieldSetName
     * @param drNodeName
     */
    protected FieldSetDescription(int index, String separator, String originalName,
                                  String fieldSetName, String drNodeName) {
        this.myIndex = index;
        this.separator = separator;
        this.origName = originalName;
        this.fSetName = fieldSetName;
        this.drNodeName = drNodeName;
        this.parent = null;
        children = new ArrayList<>();
        fields = new ArrayList<>();
    }

    public int getIndex() {
        return myIndex;
    }

    public String getSeparator() {
        return separator;
    }

    public String getOriginalName() {
        return origName;
    }

    public String getFielSetName() {
        return fSetName;
    }

    public String getDRNodeName() {
        return drNodeName;
    }

    public FieldSetDescription getParent() {
        return parent;
    }

    /**
     * sets the field set that references this as a child. multiple calls will
     * overwrite the internal value.
     *
     * @param parent
     */
    protected void setParent(FieldSetDescription parent) {
        // A set named under two parents stays a child of both but keeps only the last one set here
        // as its parent.
        this.parent = parent;
    }

    /**
     * Returns null, not an empty array, when there are no children, so callers must test for it.
     */
    public FieldSetDescription[] getChildren() {
        if (children.size() == 0) {
            return null;
        }
        return children.toArray(new FieldSetDescription[children.size()]);
    }

    /**
     * adds a field set that references this field set as its parent.
     * Multiple call to add the same child will have no effect.
     *
     * @param child
     */
    protected void addChild(FieldSetDescription child) {
        // Duplicates are detected by index, which createFieldSets draws from a counter, so it is
        // unique per set within one file.
        for (int i = 0; i < children.size(); i++) {
            if (child.getIndex() == children.get(i).getIndex()) {
                return;    //double entry
            }
        }
        children.add(child);
    }

    /**
     * Returns a new array on each call, empty when no fields were added.
     */
    public FieldDescription[] getFields() {
        return fields.toArray(new FieldDescription[fields.size()]);
    }

    /**
     * add a field description if it does not already exist.
     *
     * @param description
     */
    protected void addFieldDescription(FieldDescription description) {
        // The first description added with a given original name wins. Later ones are ignored.
        for (int i = 0; i < fields.size(); i++) {
            if (description.hasSameOriginalName(fields.get(i))) {
                return;
            }
        }
        fields.add(description);
    }

}
