package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.ColumnMenuScripts;
import com.melbelor.servlet.ServletData;
import com.melbelor.utility.exception.IncorrectInputException;

/**
 * Text column whose sortable header opens the DATE popup menu rather than the text column's menu.
 */
public class DateHtmlCol extends TextHtmlCol {

    /**
     * Date HTML column constructor.
     * @param sourceData        source data object.
     * @param engineNodeIndex   index of the report engine node this column belongs to.
     * @param designColumnIndex index of the column in the design.
     * @param column            The ColumnInterface defining this column.
     * @param id                the column id.
     */
    DateHtmlCol(ServletData sourceData, Integer engineNodeIndex, Integer designColumnIndex, ColumnInterface column, int id) {
        super(sourceData, engineNodeIndex, designColumnIndex, column, id);
    }

    /**
     * HTML  column header top row cell generation method.
     * @throws IncorrectInputException if expected FieldId not found for the column row field.
     */
    @Override
    public String getHeaderCellHTML() throws IncorrectInputException {
        String label = designColumn.getLabel();
        // Exports get the plain label, with no resource markup and no sort menu.
        if(null != exportInfo){
            return this.compileColumnHead(label);
        }
        // A field that is not sortable keeps the resource header markup but gets no popup menu.
        if(false == designColumn.getField().isSortable()){
            return this.compileColumnHead(this.addResourceHeadHTML(label));
        }
        String fieldId = designColumn.getFieldId();
        String colHead = ColumnMenuScripts.getMenuPopUpColumnHead(this.getSortPopupType(), label, fieldId, engineNodeIndex);
        return this.compileColumnHead(this.addResourceHeadHTML(colHead));
    }

    /**
     * HTML column header text only, no html markup.
     * @throws IncorrectInputException if expected fieldId not found for the column row's field
     * @return the data name to display for this column data.
     */
    @Override
    public String getColumnHead() throws IncorrectInputException {
        // Same branches as getHeaderCellHTML but without the compileColumnHead wrapping, so the
        // two methods must change together.
        String label = designColumn.getLabel();
        if(null != exportInfo){
            return label;
        }
        if(false == designColumn.getField().isSortable()){
            return this.addResourceHeadHTML(label);
        }
        String fieldId = designColumn.getFieldId();
        String colHead = ColumnMenuScripts.getMenuPopUpColumnHead(this.getSortPopupType(), label, fieldId, engineNodeIndex);
        return this.addResourceHeadHTML(colHead);
    }

    /**
     * Returns the Popup menu type for Date type Columns.
     * @return the DATE popup menu type
     */
    @Override
    public ColumnMenuScripts.POPUPMenuType getSortPopupType() {
        return ColumnMenuScripts.POPUPMenuType.DATE;
    }

}
