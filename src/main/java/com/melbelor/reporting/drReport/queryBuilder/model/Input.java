package com.melbelor.reporting.drReport.queryBuilder.model;

/**
 * Root class of user input in User interface SQLBuilder tree.
 * This class implements basic functions common to most Input objects.
 */
public abstract class Input implements InputInterface {

    /** Denotes whether Input is included in SQLBuilder model. */
    protected boolean isIncluded;

    /** Constructor. */
    protected Input() {
        // New input starts excluded from the model.
        isIncluded = false;
    }

    /** Copy Constructor. */
    protected Input(Input source) {
        // A copy keeps the source's inclusion state.
        isIncluded = source.isIncluded;
    }

    public void excludeInput() {
        // Excluding is always allowed. Including is left to subclasses, which may require query
        // input first.
        isIncluded = false;
    }

    public boolean isIncluded() {
        return isIncluded;
    }

    public boolean isStructureInput() {
        return false;
    }

}
