/*
 * Holds the label and include flag shared by report design objects, and leaves change tracking to
 * subclasses through isSaved and hasChanges.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

/* Base Class for the objects in the tabular reports designer */
public abstract class DesignObject implements DesignObjectInterface {

    private boolean isIncluded = true;
    private String myLabel;
    protected boolean hasChanged = false;

    protected DesignObject(String label) {
        // The null check runs only when assertions are enabled.
        assert label != null : "Label is required for column sets and columns.";
        this.myLabel = label;
    }

    /*
     * use this constructor to clone the columns and column sets
     */
    protected DesignObject(DesignObject source) {
        // hasChanged is not copied, so a clone starts with it false.
        this.isIncluded = source.isIncluded;
        this.myLabel = source.myLabel;
    }

    @Override
    public String getLabel() {
        return myLabel;
    }

    @Override
    public void setLabel(String label) {
        // Relabelling does not set hasChanged.
        this.myLabel = label;
    }

    @Override
    public void include(boolean include) {
        // Setting the current value again returns early and does not mark a change.
        if (this.isIncluded == include) {
            return;
        }
        this.isIncluded = include;
        this.hasChanged = true;
        return;
    }

    @Override
    public boolean isIncluded() {
        return this.isIncluded;
    }

    protected abstract void isSaved();

    protected abstract boolean hasChanges();

}
