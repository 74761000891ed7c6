package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.utility.exception.IncorrectInputException;

/*
 * For objects with labels common to ColumnSet and Column objects
 */
public interface DesignObjectInterface{
    /*
     * Clones a column set or column object.
     */
    DesignObjectInterface getClone(User user) throws IncorrectInputException;
    /*
     * The label of the column set or column
     */
    String getLabel();
    /**
     * DesignObject stores any label as given, including null, even though its constructor asserts
     * that the label is non-null.
     */
    void setLabel(String label);
    /* 
     * Summary text.
     * 
     */
    String getSummaryText(boolean forDesignForm);

    /**
     * Checks whether the design element is a column set
     */
    boolean isColumnSet();
    
    /**
     * Include/exclude column set/column
     * @param state - true to include the object, false to exclude it
     */
    void include(boolean state);

    /**
     * Reports whether the column set or column is included
     * @return true if included
     */
    boolean isIncluded();

    
    /**
     * Validates the user inputs
     * @return true if the user inputs are valid
     * @throws IncorrectInputException
     */
    boolean validate() throws IncorrectInputException;
    
    /**
     * True if the node id of the design object matches
     */
    boolean sameNodeId(String nodeId);
    /*
     * True if the field id of the design object matches
     */
    boolean sameFieldId(String fieldId);
    /*
     * Returns the node id for the column set or column
     */
    String getNodeId();
    /*
     * Returns the node name for the column set or column
     */
    String getNodeName();

    /*
     * Returns the field id
     */
    String getFieldId();

}
