/*
 * Column wraps one DBField and forwards identity, naming, DB column count, box and link queries to
 * that field, while keeping its own format settings in a map keyed by FormatItem. The
 * GROUPFUNCTION entry of that map drives aggregation: aggregateValues switches it between ALL and
 * the grouping held in defaultAggregation, so the previous grouping can be restored later. The
 * clone constructor shares the same field reference but copies the format entries into a new map.
 * The inherited hasChanged flag is cleared by isSaved and read by hasChanges.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.reporting.drReport.dataRelationship.BoxResource;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.LinkResource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract class, super class for data columns, date column, text columns
 * and numeric data columns.
 *
 */

public abstract class Column extends DesignObject implements ColumnInterface, Serializable {
  private static final long serialVersionUID = 1L;
  //=========================Attributes=========================//

  final protected DBField field;
  final protected TDModelConstants.ColumnType columnType;
  /**
   * Values are plain strings; the GROUPFUNCTION value is parsed back into a GroupingId with
   * GroupingId.getGrouping whenever aggregation is toggled.
   */
  protected Map<TDModelConstants.FormatItem, String> formatInputs;

  /**
   * Grouping written back when aggregation is re-activated; subclasses seed it (AlphanumericColumn
   * uses MIN) and deactivation overwrites it with the grouping being switched off.
   */
  protected TDModelConstants.GroupingId defaultAggregation;

  //=========================Constructors and setters=========================//
  /**
   * @param treeField
   */
  protected Column(DBField treeField, TDModelConstants.ColumnType type) {
    // The label comes from the field, so treeField must not be null or getLabel throws a
    // NullPointerException before any field is set.
    super(treeField.getLabel());
    field = treeField;
    columnType = type;
    formatInputs = new HashMap<TDModelConstants.FormatItem, String>();
  }

  /**
   * Clone constructor
   * @param subject
   */
  protected Column(Column subject) {
    super(subject);
    field = subject.field;
    columnType = subject.columnType;
    // A fresh map is filled entry by entry so that later setFormat(item, specification) calls on
    // the clone do not alter the source column's map.
    formatInputs = new HashMap<TDModelConstants.FormatItem, String>();
    Iterator<Map.Entry<TDModelConstants.FormatItem, String>> it = subject.formatInputs.entrySet().iterator();
    Map.Entry<TDModelConstants.FormatItem, String> entry;
    while(it.hasNext()) {
      entry = it.next();
      formatInputs.put(entry.getKey(), entry.getValue());
    }
  }

  //=========================Getters=========================//

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getColumnType()
   */
  @Override
  public TDModelConstants.ColumnType getColumnType() {
    return columnType;
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#isColumnSet()
   */
  @Override
  public boolean isColumnSet() {
    return false;
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#sameNodeId(String)
   */
  @Override
  public boolean sameNodeId(String nodeId) {
    // The node id is read from the field's tree node, so two columns built on fields of the same
    // node both match the same id.
    return getNodeId().equals(nodeId);
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#sameFieldId(String)
   */
  @Override
  public boolean sameFieldId(String fieldId) {
    // A null or empty id never matches, even for a field whose own id is empty;
    // ColumnSet.sameFieldId answers true for the same inputs.
    if (fieldId == null || fieldId.length() == 0) {
      return false;
    }
    return getFieldId().equals(fieldId);
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#sameTreeField(DBField)
   */
  @Override
  public boolean sameTreeField(DBField treeField) {
    // Reference comparison: a different DBField instance with the same field id does not count as
    // the same field.
    if (treeField == field) {
      return true;
    }
    return false;
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface#getNodeId()
   */
  @Override
  public String getNodeId() {
    return field.getMyTreeNodeId();
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface#getNodeName()
   */
  @Override
  public String getNodeName() {
    return field.getMyTreeNodeName();
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getField()
   */
  @Override
  public DBField getField() {
    return field;
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getExtendedFieldName()
   */
  @Override
  public String getExtendedFieldName() {
    // For example, tree node name "Assembly" and field name "Time" give "Assembly::Time".
    return field.getMyTreeNodeName() + "::" + field.getFieldName();
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getFieldName()
   */
  @Override
  public String getFieldName() {
    return field.getFieldName();
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface#getFieldId()
   */
  @Override
  public String getFieldId() {
    return field.getFieldId();
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getTreeField()
   */
  @Override
  public DBField getTreeField() {
    return field;
  }

  //=========================Change handling=========================//

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObject#isSaved()
   */
  @Override
  protected void isSaved() {
    hasChanged = false;
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObject#hasChanges()
   */
  @Override
  protected boolean hasChanges() {
    return hasChanged;
  }

  //=========================Format=========================//

  /**
   * Replaces all format settings by the given map.
   *
   * @param inputMap
   */
  public void setFormat(Map<TDModelConstants.FormatItem, String> inputMap) {
    // The given map is kept by reference, not copied, so later single-item setFormat calls write
    // into the caller's map.
    formatInputs = inputMap;
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#setFormat(com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.FormatItem, String)
   */
  @Override
  public void setFormat(TDModelConstants.FormatItem item, String specification) {
    formatInputs.put(item, specification);
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getFormatItems()
   */
  @Override
  public TDModelConstants.FormatItem[] getFormatItems() {
    // The order of the returned items follows HashMap iteration, not the order in which the
    // settings were added.
    return formatInputs.keySet().toArray(new TDModelConstants.FormatItem[formatInputs.size()]);
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getFormatSetting(com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.FormatItem)
   */
  @Override
  public String getFormatSetting(TDModelConstants.FormatItem format) {
    return formatInputs.get(format);
  }

  //=========================Aggregation=========================//

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#aggregateValues(boolean)
   */
  @Override
  public void aggregateValues(boolean activate) {
    // On activation the column is grouped again only if it is currently ALL; on deactivation a
    // non-ALL grouping is saved first, then replaced by ALL. Example: with SUM set,
    // aggregateValues(false) stores SUM and writes ALL, and aggregateValues(true) writes SUM back;
    // repeating either call changes nothing.
    TDModelConstants.GroupingId aggregation = TDModelConstants.GroupingId.getGrouping(formatInputs.get(TDModelConstants.FormatItem.GROUPFUNCTION));
    if (activate) {
      if (TDModelConstants.GroupingId.ALL == aggregation) {
        formatInputs.put(TDModelConstants.FormatItem.GROUPFUNCTION, defaultAggregation.toString());
      }
    } else {
      if (TDModelConstants.GroupingId.ALL != aggregation) {
        defaultAggregation = aggregation;
        formatInputs.put(TDModelConstants.FormatItem.GROUPFUNCTION, TDModelConstants.GroupingId.ALL.toString());
      }
    }
  }

  //=========================Data Handling=========================//

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getDBColumnCount()
   */
  @Override
  public int getDBColumnCount() {
    // One column can stand for several DB table columns, so this count can exceed one for a single
    // column.
    return field.getDBTableColumnNames().length;
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getBoxResource()
   */
  @Override
  public BoxResource getBoxResource() {
    return field.getBoxResource();
  }

 /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#hasBoxFeature()
   */
  @Override
  public boolean hasBoxFeature() {
    // The box feature is judged only by whether the field has a box resource, with no check of how
    // the data is presented.
    return (field.getBoxResource() != null);
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#hasLinkFeature()
   */
  @Override
  public boolean hasLinkFeature() {
    return field.hasLinkResource();
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getLinkResources()
   */
  @Override
  public LinkResource[] getLinkResources() {
    return field.getLinkResources();
  }

}
