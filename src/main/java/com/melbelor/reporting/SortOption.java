/*
 * Pairs an SQL aggregate template with a sort direction for each way of ordering rows by a
 * column's values; callers put a column name into the template and use the direction after it.
 */
package com.melbelor.reporting;

/**
 * Provides all supported sort criterias for a db field.
 */
public enum SortOption {

        
    MIN_ASC("min(#col#)", "asc"),
    MIN_DESC("min(#col#)", "desc"),
    
    MAX_ASC("max(#col#)", "asc"),
    MAX_DESC("max(#col#)", "desc"),
    
    AVG_ASC("avg(#col#)", "asc"),
    AVG_DESC("avg(#col#)", "desc"),
    
    /**
     * Geometric mean: values at or below zero become null so avg skips them, and the base-10 log
     * average is raised back to a plain value.
     */
    GAVG_ASC("power(10,avg(log(10,case when #col# <= 0 then null else #col# end)))", "asc"),
    GAVG_DESC("power(10,avg(log(10,case when #col# <= 0 then null else #col# end)))", "desc"),
    
    MED_ASC("median(#col#)", "asc"),
    MED_DESC("median(#col#)", "desc"),

    SDEV_ASC("stddev(#col#)", "asc"),
    SDEV_DESC("stddev(#col#)", "desc"),
    
    SUM_ASC("sum(#col#)", "asc"),
    SUM_DESC("sum(#col#)", "desc"),
    
    COUNT_ASC("count(#col#)", "asc"),
    COUNT_DESC("count(#col#)", "desc"),
    
    COUNTDIST_ASC("count(distinct #col#)", "asc"),
    COUNTDIST_DESC("count(distinct #col#)", "desc"),
    
    /**
     * Length sorts on the shortest value going up and on the longest going down.
     */
    LEN_ASC("min(length(#col#))", "asc"),
    LEN_DESC("max(length(#col#))", "desc");
    
    
    private final String aggregation;
    private final String sortDirection;
    
   
    SortOption(String aggregation, String sortDirection)
    {
      this.aggregation = aggregation.intern();
      this.sortDirection = sortDirection.intern();
    }

    
    public String getAggregation(String dbColumnName)
    {
    	// Replaces each #col#, so MIN_ASC with "price" gives min(price).
    	return aggregation.replace("#col#",dbColumnName);
    }
    
    public String getSortDirection()
    {
    	return sortDirection;
    }
    
   /**
    * Unknown names give null instead of an exception.
    */
   public static SortOption toSortOption(String name) {
      name = name.toUpperCase();
      try {
        return SortOption.valueOf(name);
      }
      catch(IllegalArgumentException e) {
        return null;
      }
    }

}
