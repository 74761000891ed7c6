package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.reporting.drReport.dataRelationship.BoxResource;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.LinkResource;

/**
 * Contract for a single report column bound to one DBField. Column is the shared base
 * implementation.
 */
public interface ColumnInterface extends DesignObjectInterface {

  //=========================Object type and identification=========================//

  TDModelConstants.ColumnType getColumnType();

  /**
   * Tests whether this column is built on the given DB field.
   * @param treeField
   * @return
   */
  boolean sameTreeField(DBField treeField);

  //=========================Getters=========================//
  DBField getField();

  /**
   * Returns the tree node name followed by '::' and the field name  on which the column is built on:
   * Assembly, Time.
   *
   * @return a display name identifying the column.
   */
  String getExtendedFieldName();

  String getFieldName();

  /**
   * In Column this returns the same object as getField().
   */
  DBField getTreeField();

  /**
   * Returns the number of DB columns represented by this column object.
   */
  int getDBColumnCount();

  /**
   * ColumnSet calls this with true when building the select list, and the array length decides how
   * many select positions the column takes.
   */
  String[] getDBTableColumnNames(boolean forSelect);

  //=========================Format and sorting=========================//
  /**
   * Sets the default format settings of the column.
   */
  void setDefaultFormat();

  /**
   * Sets (adds) a display format description with the given format name.
   *
   * @param format
   * @param specification the format specification
   */
  void setFormat(TDModelConstants.FormatItem format, String specification);

  /**
   * Returns the actual formatting attributes used in the given column.
   *
   *
   * @return the formating attribute names
   */
  TDModelConstants.FormatItem[] getFormatItems();

  /**
   * Returns the formatting attribute settings in the given column.
   *
   * @param format
   * @return the value or null if non existing
   */
  String getFormatSetting(TDModelConstants.FormatItem format);

  /**
   * Returns the DB reference to the column in the result set on which the sort shall be done,
   * depending on the sorting specification.
   *
   * @return a column reference, or null if the column shall not be used in the sorting.
   */
   String getSortColumn();

  /**
   * Returns the DB reference to the column in the result set on which the removal of line can be,
   * Depending in the format specification.
   *
   * @return the column name referencing the column in the result set.
   */
   String getRemoveHitsColumn();

   //=========================Aggregation=========================//

   /*
    * Returns the valid aggregation functions for the column.
    * @return
    */
   TDModelConstants.GroupingId[] getValidAggregations();

   /**
    * Tests whether the aggregation is enabled on the column.
    * @return
    */
   boolean enabledAggregation();

   /**
    * Activates or disables the grouping or summarization on the column.
    * If activation is false the current grouping function will be
    * saved and used when activation if activated.
    * 
    * @param activate
    */
   void aggregateValues(boolean activate);
   
   //=========================Sort feature=========================//
   boolean isSortable();

   //=========================Data Handling=========================//

   /**
    * For columns which data contains link features representing data associated
    * to record in the table.
    * This not mean that the presentation of this data will be like a Box or a link !!
    * @return Box resource associated to this column or null if none.
    */
   BoxResource getBoxResource();
   
   /**
    * In Column this is true exactly when getBoxResource() is non-null.
    */
   boolean hasBoxFeature();

   /**
    * This may return null, and callers such as AlphanumericColumn check for it.
    */
   LinkResource[] getLinkResources();

   /**
    * Tests whether the column contains Link features/resources.
    * @return
    */
   boolean hasLinkFeature();

}
