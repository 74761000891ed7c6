/*
 * Adds access to, and removal of, the selected search type to the field input contract.
 */
package com.melbelor.reporting.drReport.queryBuilder.model;

public interface DBFieldInputInterface extends FieldInputInterface
{
    public String getSelectedSearchTypeText();

    public void removeSelectedSearchType();

    public String[] getSelectedSearchValues();
}
