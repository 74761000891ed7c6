package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements a set of columns.
 *
 * The set displays the DB fields attributes (columns),
 * configures the filters for the given DB record type (DB table),
 * displays the source (a tree node) name of the DB fields.
 */

public class ColumnSet extends DesignObject {
  /**
   * The list order is the display and select order. It also holds excluded columns, which are
   * filtered with isIncluded().
   */
  private List<ColumnInterface> columns;
  private TreeNode node;
  private ColumnSetRestriction restriction;
  public enum ColSetFormatName {
    APPLY_AGGREGATION,
    DISPLAY_VERTICAL;
    public static ColSetFormatName toColSetFormatName(String str) {
      // Matching ignores case, and an unknown name returns null. A null string throws
      // NullPointerException.
      String s=str.toUpperCase();
      try {
        return ColSetFormatName.valueOf(s);
      } catch (IllegalArgumentException ex) {}
      return null;
    }
  }

  //format attributes
  private boolean displayVertical = false;

  /**
   * Specifies the tree node from the report or graph relationship branch,
   * the related DB fields which returned values will be used as columns for the report.
   * @param treeNode
   * @throws NullPointerException thrown if user is null because it is mandatory in this use.
   */
  protected ColumnSet(TreeNode treeNode, User user) throws NullPointerException {
    super(treeNode.getNodeName());
    node = treeNode;
    DBField[] allFields = node.getDBFields();
    // Only report fields are kept. The datatype assert runs only with assertions enabled.
    List<DBField> reportFields = new ArrayList<DBField>(allFields.length);
    for(int i=0; i<allFields.length; i++){
      XMLConstants.Datatype dtype = allFields[i].getDatatype();
      if (allFields[i].isReportField()) {
        assert DesignObjectFactory.DATA_COLUMN_TYPES.get(dtype) != null : dtype.toString() +
            ": Unknown column type.";
        reportFields.add(allFields[i]);
      }
    }
    // The user check follows the field scan, so a null treeNode fails first with its own
    // NullPointerException.
    if (user == null) {
      throw new NullPointerException("User specification is missing but is needed.");
    }
    columns = new ArrayList<ColumnInterface>(reportFields.size());
    for(int i=0; i<reportFields.size(); i++){
      String[] cprivis = reportFields.get(i).getRequiredPrivileges();

      // A column is created only for fields where the user holds at least one of the required
      // privileges.
      if (user.hasAnyPrivilege(cprivis)) {
        columns.add(DesignObjectFactory.create(reportFields.get(i)));
      }
    }
    // Restrictions are built per user, just like the columns.
    restriction = new ColumnSetRestriction(node, user);
  }

  /**
   * Creates the column set with the given column list.
   *
   * @param treeNode
   * @param columnList
   */
  protected ColumnSet(TreeNode treeNode, List<ColumnInterface> columnList) throws IncorrectInputException {
    super(treeNode.getNodeName());
    node = treeNode;
    // The restriction stays null in this constructor, so setRestriction must be called before any
    // restriction, where-clause or summary method is used.
    columns = columnList;
    // This throws when the list is empty or a field ID is unknown in the node. On success the set
    // holds a new list, not columnList itself.
    validateColumnFieldIds();
  }

  /**
   * Clone constructor, invoked by getClone with the given user.
   *
   * @param sosurce
   * @param user
   * @throws IncorrectInputException
   */
  private ColumnSet(ColumnSet sosurce, User user) throws IncorrectInputException {
    super(sosurce);
    node = sosurce.node;
    //get a revised list of fields
    List<ColumnInterface> fCopies = new ArrayList<ColumnInterface>(sosurce.columns.size());
    for (int i=0; i <sosurce.columns.size(); i++) {
      // Each column is cloned for the given user, and setColumns then validates the copies against
      // the node.
      fCopies.add((ColumnInterface)(sosurce.columns.get(i)).getClone(user));
    }
    setColumns(fCopies);
    setRestriction(sosurce.restriction.getClone(user));
    //Format and sort
    displayVertical = sosurce.displayVertical;

    // Copied last so the clone reports the same unsaved state as the source.
    hasChanged = sosurce.hasChanged;
  }

  //=============Format and Sort================
  /**
   * Returns a list of format settings name value pairs.
   *
   * Name is the format name as specified in the ColSetFormatName enumeration.
   * Value is a boolean value 'y' or 'n'.
   *
   * @return
   */
  public List<NameValuePair<String, String>> getColumnSetFormatSetting() {
    List<NameValuePair<String, String>> nvpl = new ArrayList<NameValuePair<String, String>>();
    String nam = ColSetFormatName.APPLY_AGGREGATION.toString();
    NameValuePair<String, String> nvp;
    // APPLY_AGGREGATION is computed from the columns rather than stored. A set with no included
    // columns reports "y".
    if (isAggregateAllColumns()) {
      nvp = new NameValuePair<String,String>(nam, "y");
    } else {
      nvp = new NameValuePair<String,String>(nam, "n");
    }
    nvpl.add(nvp);
    nam = ColSetFormatName.DISPLAY_VERTICAL.toString();
    if(displayVertical) {
      nvp = new NameValuePair<String,String>(nam, "y");
    } else {
      nvp = new NameValuePair<String,String>(nam, "n");
    }
    nvpl.add(nvp);
    return nvpl;
  }

  /**
   * Values must comply with the ColSetFormatName specification.
   *
   * @param formatName name of the format setting
   * @param value the value as boolean value: "y" or "n"
   */
  public void setColumnSetFormatSetting(String formatName, String value) {
    // Both asserts run only with assertions enabled. Without them, any value other than "y" counts
    // as "n", and an unknown name changes nothing.
    assert "y".equals(value) || "n".equals(value) : "Invalid value " + value +". Must be y or n.";
    ColSetFormatName name = ColSetFormatName.toColSetFormatName(formatName);
    assert name != null : "Invalid column format name. Check ColumnSet.ColSetFormatName. ";
    if (name == ColSetFormatName.APPLY_AGGREGATION) {
        if("y".equals(value)) {
          // aggregateAllColumns marks the set changed, but the DISPLAY_VERTICAL branch below does
          // not.
          aggregateAllColumns(true);
        } else {
          aggregateAllColumns(false);
        }
    } else if (name == ColSetFormatName.DISPLAY_VERTICAL) {
      if("y".equals(value)) {
        displayVertical = true;
      } else {
        displayVertical = false;
      }
    }
  }

  //====================Change handling=====================
  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObject#isSaved()
   */
  @Override
  protected void isSaved() {
    hasChanged = false;
    // Every column must extend Column, or this cast throws ClassCastException, and the same
    // applies in hasChanges().
    for (int i=0; i< columns.size(); i++) {
      ((Column)columns.get(i)).isSaved();
    }
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObject#hasChanges()
   */
  @Override
  protected boolean hasChanges() {
    if (hasChanged) {
      // The set's own flag wins. Otherwise any changed column makes the whole set changed.
      return hasChanged;
    }
    for (int i=0; i< columns.size(); i++) {
      if(((Column)columns.get(i)).hasChanges()) {
        return true;
      }
    }
    return false;
  }

  //============Object type and identification==================
  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObject#getClone(com.melbelor.general.User)
   */
  @Override
  public ColumnSet getClone(User user) throws IncorrectInputException {
    return new ColumnSet(this, user);
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface#isColumnSet()
   */
  @Override
  public boolean isColumnSet() {
    return true;
  }

  /**
   * Returns whether the column set is specified as a structure column set
   * ,i.e., an assembly/design structure (product structure, BOM).
   *
   * @return
   */
  public boolean isStructureColumn() {
    return false;
  }
  //====================Getters==================

  /**
   * Returns the tree node used to create the columns.
   *
   * @return
   */
  public TreeNode getTreeNode() {
    return node;
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface#getNodeId()
   */
  @Override
  public String getNodeId() {
    return node.getNodeId();
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface#getNodeName()
   */
  @Override
  public String getNodeName() {
    return node.getNodeName();
  }

  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface#sameNodeId(String)
   */
  @Override
  public boolean sameNodeId(String nodeId) {
    return node.getNodeId().equals(nodeId);
  }

  public boolean isDeprecated() {
    return node.isDeprecated();
  }

  /**
   * Returns null always, since a column set is only referred via a tree node.
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface#getFieldId()
   */
  @Override
  public String getFieldId() {
    return null;
  }

  /**
   * Returns true for null value.
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface#sameFieldId(String)
   */
  @Override
  public boolean sameFieldId(String fieldId) {
    // A column set has no field ID, so only a null or empty ID matches.
    if (fieldId != null && fieldId.length() != 0) {
      return false;
    }
    return true;
  }

  /**
   * Activates or deactivates the summarization for all column of the columnset depending the given state.
   *
   * @param activate
   */
  public void aggregateAllColumns(boolean activate) {
    // Excluded columns are switched too, so including them later keeps the set consistent.
    // hasChanged is set even for an empty list.
    for (ColumnInterface col :columns) {
      col.aggregateValues(activate);
    }
    hasChanged = true;
  }

  /**
   * Returns whether all columns are aggregated (summarized).
   * @return true if all columns are aggregated or if none column is selected, otherwise false.
   */
  public boolean isAggregateAllColumns() {
    for (int i=0; i<columns.size(); i++) {
      ColumnInterface col = columns.get(i);
      // Only included columns count, and excluded ones never block the "all aggregated" result.
      if (col.isIncluded() && !col.enabledAggregation()) {
        return false;
      }
    }
    return true;
  }

  public boolean displayVertical() {
    return displayVertical;
  }

  public void setVerticalDisplay(boolean vertical) {
    if (displayVertical == vertical) {
      return;
    }
    displayVertical = vertical;
    hasChanged = true;
  }

  /**
   * Returns the number of columns in the column set.
   *
   * @return the number of columns or 0 for an empty list
   */
  public int getColumnCount() {
    if (columns == null) {
      return 0;
    }
    return columns.size();
  }

  /**
   * Returns the number of included columns in the column set.
   * @return
   */
  public int getIncludedColumnCount() {
    int count = 0;
    for (int i=0; i<columns.size(); i++) {
      if (columns.get(i).isIncluded()) {
        count++;
      }
    }
    return count;
  }

  /*
   * all columns should be displayed in the list, no external call needed here
   * for the includes options.
   */
  public ColumnInterface getColumn(int index) {
    // Only a too-large index returns null. A negative index throws IndexOutOfBoundsException from
    // the list.
    if(index >= columns.size()) {
      return null;
    }
    return columns.get(index);
  }

  /**
   * Returns the column with the given field ID.
   *
   * @param fieldId ID of the underlying db field
   * @return the designated column, not a copy, or null if non existing.
   */
  @Deprecated
  public ColumnInterface getColumn(String fieldId) {
    for (int i=0; i<columns.size(); i++) {
      String fid = columns.get(i).getFieldId();
      // Every column must have a non-null field ID here, or this throws NullPointerException.
      if (fid.equals(fieldId)) {
        return columns.get(i);
      }
    }
    return null;
  }


  /**
   * Moves the column from the 'from' column index to the 'to' column index.
   *
   * @throws IndexOutOfBoundsException if the columns are out of bounds
   */
  public void moveColumn(int fromIndex, int toIndex) {
    // toIndex is the slot in the original order before which the column lands. For [A,B,C,D],
    // moving 0 to 2 gives [B,A,C,D], and moving 3 to 1 gives [A,D,B,C]. toIndex equal to size
    // moves the column to the end. This does not mark the set changed.
    ColumnInterface col = columns.get(fromIndex);
    columns.remove(fromIndex);
    if(fromIndex < toIndex) {
      columns.add(toIndex-1, col);
    } else {
      columns.add(toIndex, col);
    }
  }

  //==================Maintenance=============

  /**
   * Replace all the columns by the given column list.
   *
   * @param replacementColumns
   */
  public void setColumns(List<ColumnInterface> replacementColumns) throws IncorrectInputException {
    // The list is assigned before validation, so after an exception the set still holds the
    // unvalidated replacement.
    columns = replacementColumns;
    validateColumnFieldIds();
  }

  /**
   * Merges the existing columns of the column set with the given list.
   * Existing columns missing in the given list are appended as excluded columns.
   *
   * @param mergeColumns
   * @return true if merged with existing columns
   * @throws IncorrectInputException
   */
  public boolean  mergeColumnLists(List<ColumnInterface> mergeColumns) throws IncorrectInputException {
    List<ColumnInterface> oldColumns = columns;
    if (mergeColumns == null) {
      columns = new ArrayList<ColumnInterface>();
    } else {
      // The given list itself is used and appended to, so the caller's list is modified.
      columns = mergeColumns;
    }

    Map<String, ColumnInterface> map = new HashMap<String, ColumnInterface>();
    boolean addedExistingCols = false;
    if (oldColumns != null) {
      // Columns are keyed by field ID, and old columns whose ID appears in the new list are
      // dropped in favour of the new objects.
      for (ColumnInterface col: columns) {
        map.put(col.getFieldId(), col);
      }
      for(ColumnInterface oldCol :oldColumns) {
        if (map.get(oldCol.getFieldId()) == null) {
          // This switches off the old column object itself, then appends it after all given
          // columns in its old order.
          oldCol.include(false);
          columns.add(oldCol);
          addedExistingCols = true;
        }
      }
    }
    
    // If both lists are null or empty, this throws because the set has no column.
    validateColumnFieldIds();
    return addedExistingCols;
  }

  /**
   * Ensures that all columns represent a source field in the specified tree node.
   *
   * @throws IncorrectInputException if the column set has no column or
   * if a column is not in use anymore.
   */
  private void validateColumnFieldIds() throws IncorrectInputException {
    if (columns == null || columns.size() == 0) {
      final String s = "No column for columns set "+ getNodeId()+ '.';
      Message m = new Message(s, Message.Level.WARNING, null);
      throw new IncorrectInputException(m);
    }
    List<Message> mList = new ArrayList<Message>();
    List<ColumnInterface> colList = new ArrayList<ColumnInterface>();
    for (int i=0; i<columns.size(); i++) {
      // Each column's field must still exist in the node with REPORT usage. Every miss adds one
      // message, and all of them are thrown together, leaving columns unchanged.
      if ((node.getField(columns.get(i).getFieldId(), XMLConstants.Usage.REPORT)) == null) {
        final String s = "Column "+ node.getNodeId()+ " is not in use anymore. ";
        mList.add(new Message(s, Message.Level.WARNING, null));
      } else {
        colList.add(columns.get(i));
      }
    }
    if (mList.size() > 0) {
      throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
    }
    // On success the columns are replaced by a new list with the same objects in the same order.
    columns = colList;
  }

  //==============Build===============
  /**
   * @see com.melbelor.reporting.drReport.tableReport.designer.model.DesignObject#validate()
   */
  @Override
  public boolean validate() throws IncorrectInputException {
    StringBuffer errText = new StringBuffer();
    int inclColCount = 0, grpColCount = 0;
    for (ColumnInterface column : columns) {
      if (column.isIncluded()) {
        inclColCount++;
        TDModelConstants.ColumnType colType = column.getColumnType();
        if (column.enabledAggregation()) {
          grpColCount++;
        } else if (colType == TDModelConstants.ColumnType.GRAPH || colType == TDModelConstants.ColumnType.STRUCTURE) {
          errText.append("<b>&quot;").append( column.getLabel()).append("&quot;</b>, ");
        }
      }
    }
    // At least one included column is needed.
    if (inclColCount ==0) {
      final String s = "No column included for display.";
      throw new IncorrectInputException(
          new Message(s, Message.Level.ERROR, null));
    }
    // Aggregation is all or nothing over included columns. With 3 included, 0 or 3 aggregated
    // pass, but 2 aggregated throws.
    if (grpColCount > 0 && grpColCount != inclColCount) {
      final String s = "All or no column must be summarized.";
      throw new IncorrectInputException(
          new Message(s, Message.Level.ERROR, null));
    }
    return true;
  }

  /**
   * Returns the restriction object used in with the column set.
   *
   * @return
   */
  public ColumnSetRestriction getRestriction() {
    return restriction;
  }

  /**
   * Replaces the restriction object.
   *
   * @param replacementRestriction
   */
  public void setRestriction(ColumnSetRestriction replacementRestriction) {
    assert replacementRestriction != null;
    restriction = replacementRestriction;
  }

  /**
   * Returns the HTML text for display in the tree report design form.
   *
   * @param forDesignForm
   * @return
   */
  @Override
  public String getSummaryText(boolean forDesignForm) {
    if (!forDesignForm) {
      // Outside the design form the summary is always empty.
      return "";
    }
    final StringBuilder sb = new StringBuilder(500);
    sb.append("<b>").append(getLabel()).append("</b>");
    if(displayVertical) {
      // " {v}" marks vertical display in the summary.
      sb.append(" {v}");
    }
    for (int i=0; i<columns.size(); i++) {
      if (columns.get(i).isIncluded()) {
        sb.append("<br />&nbsp;&nbsp;&nbsp;&#8226;&nbsp;").append(columns.get(i).getSummaryText(false)).append("\n");
      }
    }
    if (getRestrictionText().length() > 0) {
      sb.append("<font color='brown'><br />").append(getRestrictionText()).append("</font>\n");
    }
    return sb.toString();
  }

  public String getRestrictionText() {
    StringBuilder sb = new StringBuilder(500);
    String[]strings = restriction.getRestrictionStrings();

    // With no restriction strings the text is empty. Otherwise the first line has no break, so
    // ["a","b"] gives "a\n<br />b\n".
    if (strings == null || strings.length == 0) {
      return "";
    }
    sb.append(strings[0]).append("\n");
    for (int i=1; i < strings.length; i++) {
      sb.append("<br />").append(strings[i]).append("\n");
    }
    return sb.toString();
  }

  public boolean hasRestriction() {
    return restriction.hasRestriction();
  }



//============build and execute statements=======================================
  public String getHitKeyWithAlias(int hitLevelIndex) {
    return node.getHitKeyWithAlias(hitLevelIndex);
  }

  public String getHitKey(int hitLevelIndex) {
    return node.getHitKey(hitLevelIndex);
  }

  /**
   * Returns simple key without tree node alias and without HIT key level suffix to be used
   * in the server processing.
   *
   * @return
   */
  public String getPrimaryKey() {
    return node.getPrimaryKey();
  }

  /**
   * Returns the list of included report columns.
   *
   * @return
   */
  public List<ColumnInterface> getIncludedReportColumns() {
    List<ColumnInterface> includedCols = new ArrayList<ColumnInterface>();
    for (int i=0; i<columns.size(); i++) {
      ColumnInterface col = columns.get(i);
      if(col.isIncluded()) {
        includedCols.add(col);
      }
    }
    return includedCols;
  }


  /**
   * This clears the given list, then fills it with the zero-based select position where each
   * included column starts. Included columns with two DB names and then one give indices [0,2] and
   * "x1, x2, y1".
   */
  public String getIncludedDBColumns(List<Integer>dbColumnIndice) {
    assert dbColumnIndice != null;
    dbColumnIndice.clear();
    final StringBuilder sb = new StringBuilder(200);
    int selectColCount=0;
    for (int i=0; i<columns.size(); i++) {
      ColumnInterface col = columns.get(i);
      if(col.isIncluded()) {
        dbColumnIndice.add(Integer.valueOf(selectColCount));
        String[]names = col.getDBTableColumnNames(true);
        for(int j=0; j<names.length; j++){
          selectColCount++;
          sb.append(", ").append(names[j]);
        }
      }
    }
    if (sb.length() ==0) {
      return "";
    }
    // Drops the leading ", " added before the first name.
    return sb.substring(2); //omit the first ", "
  }

  /**
   * Returns the FROM statement build following the user selected fields.
   * Only tables relationship directly involved in the display column or in the
   * restriction conditions are used.
   *
   * @param hitLevelIndex
   * @return
   */
  public String getFromClause(int hitLevelIndex) {
    // Uses the included column fields followed by the restriction fields, without duplicates.
    FieldInterface[] includedFields = getIncludedFields();
    return node.getFromClause(hitLevelIndex, includedFields);
  }

  /**
   * Uses only the given column's field plus the restriction fields. An unknown fieldId throws
   * NullPointerException because getColumn returns null.
   */
  @Deprecated
  public String getFromClause(int hitLevelIndex, String fieldId) {
    FieldInterface[] includedFields = getIncludedFields(fieldId);
    return node.getFromClause(hitLevelIndex, includedFields);
  }


  /**
   * Returns the where statement build following the user selected fields.
   * @return
   */
  public String getWhereClause() {
    FieldInterface[] includedFields = getIncludedFields();
    String[]constraints = restriction.getUserConstraints();
    return node.getWhereClause(XMLConstants.Usage.REPORT, includedFields, constraints);
  }

  /**
   * Returns the where statement but restricted to the given field ID.
   * @return
   */
  public String getWhereClause(String fieldId) {
    // fieldId must name an existing column, or getColumn returns null and this throws
    // NullPointerException.
    DBField field = getColumn(fieldId).getField();
    String[]constraints = restriction.getUserConstraints();
    return node.getWhereClause(XMLConstants.Usage.REPORT, new DBField[]{field}, constraints);
  }

  /**
   * Returns the array of fields which tables have to be used in the query building.
   *
   * @return
   */
  @Deprecated
  private FieldInterface[] getIncludedFields(String fieldId) {
    List<FieldInterface> fidList = new ArrayList<FieldInterface>();
    fidList.add(getColumn(fieldId).getField());
    addRestrictedFields(fidList);
    return fidList.toArray(new FieldInterface[fidList.size()]);
  }

  private FieldInterface[] getIncludedFields() {
    List<FieldInterface> fidList = new ArrayList<FieldInterface>();
    //return column fields
    for (int i=0; i<columns.size(); i++){
      if(columns.get(i).isIncluded()) {
        fidList.add(columns.get(i).getField());
      }
    }

    //now map restricted fields
    addRestrictedFields(fidList);
    return fidList.toArray(new FieldInterface[fidList.size()]);
  }

  /**
   * Restriction fields are appended only when the same instance is not already listed, keeping
   * column fields first.
   */
  private void addRestrictedFields(List<FieldInterface> includedFieldList) {
    //now map restricted fields
    FieldInterface[] restrictFields = restriction.getIncludedFields();
    for (int i=0; i<restrictFields.length; i++) {
      boolean exists = false;
      for (int j=0; j<includedFieldList.size(); j++) {
        if (restrictFields[i] == includedFieldList.get(j)) {
          exists = true;
          break;
        }
      }
      if(!exists) {
        includedFieldList.add(restrictFields[i]);
      }
    }
  }
}
