package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.reporting.filter.FilterDescriptionInterface;
import com.melbelor.utility.NameValuePair;

import java.util.List;

/**
 * Interface for objects that have user input for a
 * FilterField on a tree. 
 */
public interface FilterInputInterface extends FieldInputInterface
{
    /**
     * Get Filter description.
     * @return Filter description.
     */
    public FilterDescriptionInterface getFilterDescription();

    /**
     * Get the current user input for Filter options
     * @return user input for Filter options
     */
    public List<NameValuePair<String,String>> getFilterOptionInput();

    /**
     * Get the SELECT clause contributed by Filter i.e. the subset
     * of the SELECT clause related to this particular node input element. 
     * 
     * @return SELECT clause.
     */
    public String getSelectClause();

}
