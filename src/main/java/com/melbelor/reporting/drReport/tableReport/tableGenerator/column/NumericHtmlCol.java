/*
 * A text column that names NUMERIC as its sort popup type, so sortable fields get a numeric sort
 * menu in the header. Both header methods follow the same branches as TextHtmlCol: export output
 * uses the plain label, and otherwise a sortable field's label is wrapped in the popup menu before
 * resource HTML is added.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.ColumnMenuScripts;
import com.melbelor.servlet.ServletData;
import com.melbelor.utility.exception.IncorrectInputException;

/** Text column whose sort menu treats the values as numbers. */
public class NumericHtmlCol extends TextHtmlCol
{

  /**
   * Constructor
   * @param sourceData  Source data
   * @param engineNodeIndex    Engine node index
   * @param designColumnIndex  Design column index
   * @param column  Design column
   * @param id  Column id
   */
  public NumericHtmlCol ( ServletData sourceData, Integer engineNodeIndex
                        , Integer designColumnIndex, ColumnInterface column, int id)
  {
    super(sourceData, engineNodeIndex,designColumnIndex, column, id);
  }

  /**
   * @see HTMLColumn#getHeaderCellHTML()
   */
  public String getHeaderCellHTML () throws IncorrectInputException
  {
    String label = designColumn.getLabel();
    // Export output gets neither the sort menu nor the resource HTML.
    if ( exportInfo != null)
      return compileColumnHead( label);
    if( designColumn.getField().isSortable())
    {
      final String fieldPath = designColumn.getFieldId();
      // The label is replaced by popup markup wrapping it, keyed by field id and engine node
      // index.
      label = ColumnMenuScripts.getMenuPopUpColumnHead(getSortPopupType(), label, fieldPath, engineNodeIndex );
    }
    return compileColumnHead(addResourceHeadHTML( label));
  }

  /**
   * @see HTMLColumn#getColumnHead()
   */
  public String getColumnHead() throws IncorrectInputException
  {
    String label = designColumn.getLabel();
    // Export returns the bare label without the column-head wrapper that getHeaderCellHTML adds.
    if ( exportInfo != null)
      return designColumn.getLabel();
    if( designColumn.getField().isSortable())
    {
      final String fieldPath = designColumn.getFieldId();
      label = ColumnMenuScripts.getMenuPopUpColumnHead(getSortPopupType(), label, fieldPath, engineNodeIndex );
    }
    return addResourceHeadHTML( label);
  }

  @Override
	public ColumnMenuScripts.POPUPMenuType getSortPopupType ()
  {
    // Read by both header methods here and by those inherited from TextHtmlCol.
    return ColumnMenuScripts.POPUPMenuType.NUMERIC;
  }
}
