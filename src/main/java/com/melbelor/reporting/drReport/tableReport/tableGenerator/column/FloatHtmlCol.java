package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.drReport.reportEngine.DataNode;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.servlet.ServletData;
import com.melbelor.utility.DataFormat;

/**
 * Numeric column that passes every value through the column's number format before it is output.
 */
public class FloatHtmlCol extends NumericHtmlCol {

    /**
     * Float HTML column constructor.
     * @param sourceData        source data object.
     * @param engineNodeIndex   index of the report engine node this column belongs to.
     * @param designColumnIndex index of the column in the design.
     * @param column            The ColumnInterface defining this column.
     * @param id                the column id.
     */
    public FloatHtmlCol(ServletData sourceData, Integer engineNodeIndex, Integer designColumnIndex, ColumnInterface column, int id) {
        super(sourceData, engineNodeIndex, designColumnIndex, column, id);
    }

    /**
     * Returns a HTML <td> containing the displayable data text for the cell given its rowIndex.
     * Applies the column's number format to float type fields.
     * @param rowIndex      the RELATIVE row (zero based) the cell is going to be in.
     * @return The generated HTML string.
     */
    @Override
    public String getCellHTML(int rowIndex) {
        assert rowIndex < cellValues.size() :
               designColumn.getLabel() + " does not have " + (rowIndex + 1) + "rows.";

        // A null node means the row has no data, so no td element is produced at all.
        DataNode dataNode = cellValues.get(rowIndex);
        if(dataNode == null){
            return "";
        }
        String s = getFormattedValue(dataNode.getDataValue(designColumnIndex));
        return getCellHTML(rowIndex, s);
    }


    /**
     * Returns the HTML representation of this column row's data.
     * @param rowIndex      the RELATIVE row (zero based) the cell is going to be in.
     * @param noRowspan     set to true to return rowSpanned cells with no rowspan.
     * @return the formatted requested cell HTML <td> element for the data
     */
    @Override
    public String getCellHTML(int rowIndex, boolean noRowspan) {
        assert rowIndex < cellValues.size() :
               designColumn.getLabel() + " does not have " + (rowIndex + 1) + " rows.";

        DataNode dataNode = cellValues.get(rowIndex);
        if(dataNode == null){
            return "";
        }
        StringBuilder sb = new StringBuilder(200);
        sb.append("<td");
        sb.append(" class='").append(myCssLabel).append(compileBorderClassDefinition(rowIndex)).append("' ");

        // rowspan is written only for spans over one row, and noRowspan suppresses it even then.
        if(!noRowspan  &&  rowSpans.get(rowIndex).intValue() > 1) {
            sb.append(" rowSpan='").append(rowSpans.get(rowIndex)).append("'");
        }
        addConditionalColors(dataNode, 0, sb);
        String s = getFormattedValue(dataNode.getDataValue(designColumnIndex));
        sb.append(">\n").append(s).append("\n</td>\n");
        return sb.toString();
    }


    /**
     * Returns the plain text content (display data) for the given cell.
     * If doMultiplex is true then entire cell contents is multiplexed, resulting in multiple cells being built if multiplexing.
     * @param rowIndex      the RELATIVE row (zero based) of the cell to return content for.
     * @param doMultiplex   if true then multiplex the value representation into multiple display values
     * @return          the plain text value for the cell
     */
    @Override
    public String getCellTextContent(int rowIndex, boolean doMultiplex) {
        assert rowIndex < cellValues.size() :
               designColumn.getLabel() + " does not have " + (rowIndex + 1) + "rows.";

        DataNode dataNode;
        // Multiplexed text is read from multiCellValues, and plain text from cellValues.
        if(doMultiplex) {
            dataNode = multiCellValues.get(rowIndex);
        }
        else {
            dataNode = cellValues.get(rowIndex);
        }
        if(dataNode == null) {
            return "";
        }

        return getFormattedValue(dataNode.getDataValue(designColumnIndex));
    }


    /**
     * Null or empty input is returned unchanged; any other input is trimmed first. A wholly
     * numeric value is formatted as one number. Under CONCATENATE or CONCATENATE_DISTINCT
     * grouping, each numeric piece is formatted and each other piece is kept, so "2; abc; 3.5"
     * keeps "abc" and formats 2 and 3.5. Any other value is returned trimmed.
     */
    private String getFormattedValue(String dbValue) {
        if(dbValue == null  ||  dbValue.length() == 0) {
            return dbValue;
        }
        dbValue = dbValue.trim();
        String numberFormat = designColumn.getFormatSetting(TDModelConstants.FormatItem.NUMBERFORMAT);
        String grouping = designColumn.getFormatSetting(TDModelConstants.FormatItem.GROUPFUNCTION);
        TDModelConstants.GroupingId grpFunc = TDModelConstants.GroupingId.getGrouping(grouping);

        if(DataFormat.isNumeric(dbValue)) {
            return DataFormat.formatNumber(dbValue,  numberFormat);
        }
        else if(TDModelConstants.GroupingId.CONCATENATE == grpFunc  ||  TDModelConstants.GroupingId.CONCATENATE_DISTINCT == grpFunc) {
            // Format all numeric values
            StringBuffer sb = new StringBuffer(dbValue.length());
            // Only the exact separator "; " splits the value, so pieces joined any other way stay
            // unformatted as one field.
            String[] fields = dbValue.split("; ");
            for(String field : fields) {
                // The separator goes only between pieces, so the result never starts with "; ".
                if(sb.length() > 0) {
                    sb.append("; ");
                }
                if(DataFormat.isNumeric(field)) {
                    sb.append(DataFormat.formatNumber(field, numberFormat));
                }
                else {
                    sb.append(field);
                }
            }
            return sb.toString();
        }
        else {
            return dbValue;
        }
    }


    /**
     * Prints sample "si2" formatting results to stderr and has no effect on report output.
     */
    public static void main(String []argv) {
        System.err.println("200 " + DataFormat.formatNumber("200", "si2"));
        System.err.println("2 " + DataFormat.formatNumber("2", "si2"));
        System.err.println("200.0 " + DataFormat.formatNumber("200.0", "si2"));
        System.err.println("200.1 " + DataFormat.formatNumber("200.1", "si2"));
        System.err.println("20.0 " + DataFormat.formatNumber("20.0", "si2"));
        System.err.println("2.0 " + DataFormat.formatNumber("2.0", "si2"));
        System.err.println(".20 " + DataFormat.formatNumber(".20", "si2"));
        System.err.println("0.0000234 " + DataFormat.formatNumber("0.0000234", "si2"));
        System.err.println("-0.0000234 " + DataFormat.formatNumber("-0.0000234", "si2"));
    }
}
