package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.reporting.drReport.dataRelationship.DBField;

/**
 * Abstract class for alpha numeric column types.
 * Implements a common method
 *
 */

public abstract class AlphanumericColumn extends TextColumn {
  private static final long serialVersionUID = 1L;
  /**
   * Input parameter type must be specified or forwarded to the super class
   * TextColumn
   */
  protected AlphanumericColumn(DBField field, TDModelConstants.ColumnType colType) {
    super(field, colType);
    // Alphanumeric columns start with MIN as the group function that aggregateValues(true)
    // restores when grouping is currently off (ALL).
    defaultAggregation = TDModelConstants.GroupingId.MIN;
  }

  /**
   * Clone constructor.
   *
   * @param subject
   */
  protected AlphanumericColumn(AlphanumericColumn subject) {
    super(subject);
    defaultAggregation = TDModelConstants.GroupingId.MIN;
    // The subject's defaultAggregation is not copied. It is rebuilt from the copied GROUPFUNCTION
    // setting, so a clone of a column with grouping off falls back to MIN.
    TDModelConstants.GroupingId aggregation = TDModelConstants.GroupingId.getGrouping(formatInputs.get(TDModelConstants.FormatItem.GROUPFUNCTION));
    if (TDModelConstants.GroupingId.ALL != aggregation) {
      defaultAggregation = aggregation;
    }
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface#getValidAggregations()
   */
  @Override
  public TDModelConstants.GroupingId[] getValidAggregations() {
    // A field with link resources spread over more than one DB column gets its own restricted
    // grouping list.
    if (getField().getLinkResources() != null &&
        getField().getDBTableColumnNames().length > 1
       ){
      return TDModelConstants.LINKRESORUCE_MULTICOLOMN_GROUPING;
    } else {
      return TDModelConstants.ALPHANUMERICAL_GROUPING;
    }
  }
}
