package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.chart.ChartServletHelper;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.GraphDataResource;
import com.melbelor.reporting.drReport.dataRelationship.LinkResource;
import com.melbelor.reporting.drReport.reportEngine.DataNode;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.reporting.drReport.tableReport.designer.model.TextColumn;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.ColumnMenuScripts;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.TableOutputData;
import com.melbelor.servlet.utility.ExportInformation;
import com.melbelor.utility.exception.IncorrectInputException;

public class GraphHtmlCol extends HTMLColumn {
    private final int imageWidth;
    private final int imageHeight;
    private final LinkResource linkResource;
    private final String sessionId;

    /**
     * Graph HTML column constructor.
     * @param data              source output data object.
     * @param engineNodeIndex   index of the report engine node this column belongs to.
     * @param designColumnIndex index of the column in the design.
     * @param column            The ColumnInterface defining this column.
     * @param id                the column id.
     */
    public GraphHtmlCol(TableOutputData data, Integer engineNodeIndex, Integer designColumnIndex, ColumnInterface column, int id) {
        super(data, engineNodeIndex, designColumnIndex, column, id);

        this.imageWidth = Integer.parseInt(designColumn.getFormatSetting(TDModelConstants.FormatItem.IMAGEWIDTH));
        this.imageHeight = Integer.parseInt(designColumn.getFormatSetting(TDModelConstants.FormatItem.IMAGEHEIGHT));
        sessionId = data.getSession().getId();

        LinkResource[] links = column.getLinkResources();
        assert links == null  ||  links.length == 1:
            "Only one linkresource allowed for GraphColumn: " + column.getNodeId() + "." + id;
        linkResource = links == null ? null : links[0];
    }

    /**
     * Returns a CSS definition for the column data cell formatting, sized to the image
     * and adjusted for PowerPoint and Excel exports.
     * @return the CSS definition
     */
    @Override
    public String getColumnFormatCssDefinition() {
        int width = imageWidth;
        int height = imageHeight;
        if(null != exportInfo  &&
           ExportInformation.Application.POWERPOINT == exportInfo.getApplication()) {
            width = imageWidth * 2;
            height = imageHeight + 4;
        }
        else if(null != exportInfo  &&
                ExportInformation.Application.EXCEL == exportInfo.getApplication()) {
            width = imageWidth + 2;
            height = imageHeight + 4;
        }

        StringBuilder sb = new StringBuilder(200);
        sb.append("   td.").append(myCssLabel).append(" { width: ").append(width).append("px; height: ").append(height);
        sb.append("px; vertical-align: top; }\n");
        return sb.toString();
    }

    /**
     *  HTML  column header top row cell generation method.
     */
    @Override
    public String getHeaderCellHTML() {
        String label = designColumn.getLabel();
        if(null != exportInfo) {
            if(exportInfo.getApplication() == ExportInformation.Application.EXCEL) {
                int nbsLen = (imageWidth/100*22) - label.length();
                while(nbsLen-- > 0) {
                    label += "&nbsp;";
                }
            }
            return this.compileColumnHead(label);
        }
        return this.compileColumnHead(this.addResourceHeadHTML(label));
    }

    /**
     * HTML column header text only, no html markup.
     * @return the data name to display for this column data.
     */
    @Override
    public String getColumnHead() throws IncorrectInputException {
        String label = designColumn.getLabel();
        if(null != exportInfo) {
            if(exportInfo.getApplication() == ExportInformation.Application.EXCEL) {
                int nbsLen = (imageWidth*22/100) - label.length();
                while(nbsLen-- > 0) {
                    label += "&nbsp;";
                }
            }
            return label;
        }
        return this.addResourceHeadHTML(label);
    }

    /**
     * Returns the particular popup menu type for this column type. This must be defined for each column type.
     * If the specific column type does not support popups, then it should return null.
     * @return the popup menu type for the column
     */
    @Override
    public ColumnMenuScripts.POPUPMenuType getSortPopupType() {
        return null;
    }

    /**
     * Returns a HTML <td> containing the displayable data text for the cell given its rowIndex.
     *@param rowIndex      the RELATIVE row (zero based) the cell is going to be in.
     *@param noRowspan     set to true to return rowSpanned cells with no rowspan.
     * @return the formatted requested cell HTML <td> element for the data
     */
    @Override
    public String getCellHTML(int rowIndex, boolean noRowspan) {
        assert rowIndex < cellValues.size() :
               designColumn.getLabel() + " does not have " + (rowIndex + 1) + " rows.";

        if(cellValues.get(rowIndex) == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(200);
        sb.append("<td");
        sb.append(" class='").append(myCssLabel).append(compileBorderClassDefinition(rowIndex)).append("' ");

        if(!noRowspan  &&  rowSpans.get(rowIndex).intValue() > 1) {
            sb.append(" rowSpan='").append(rowSpans.get(rowIndex)).append("'");
        }
        sb.append(">\n");

        DataNode dataNode = cellValues.get(rowIndex);
        if(dataNode != null) {
            sb.append(getDataValueText(rowIndex, dataNode));
        }
        sb.append("\n</td>\n");

        return sb.toString();
    }


    private String getDataValueText(int rowIndex, DataNode dataNode) {
        // If this is a link feature column with multiple values split 'em up!
        String subStr;
        if(designColumn.hasLinkFeature()  && TDModelConstants.GroupingId.getGrouping(
                designColumn.getFormatSetting(TDModelConstants.FormatItem.GROUPFUNCTION))
                == TDModelConstants.GroupingId.CONCATENATE) {
            int dbColCount = designColumn.getDBColumnCount();
            String[] values = dataNode.getDataValues(designColumnIndex, dbColCount);
            StringBuilder sb = new StringBuilder(2000);
            String[] rowValues = new String[values.length];
            while(values[0].length() > 0) {
                for(int i = 0;  i < values.length;  ++i) {
                    String v = values[i];
                    int endPos = v.indexOf(TextColumn.LINKValueEnd);
                    if(endPos < 0) endPos = v.length();
                    rowValues[i] = v.substring(0, endPos);
                    endPos++;
                    // Skip over concat separators
                    while(v.length() > endPos  &&
                           (v.charAt(endPos) == ';'  || v.charAt(endPos) == ','  ||  v.charAt(endPos) == ' '))
                    {
                        endPos++;
                    }
                    values[i] = values[i].substring(Math.min(endPos, v.length()));
                }

                // Have a row's worth of values, formatt' em
                subStr = getSingleDataValueText(rowIndex, dataNode, rowValues);
                sb.append(subStr).append(" ");
            }
            return sb.toString();
        }
        // Not a multivalued column, process as usual.
        return getSingleDataValueText(rowIndex, dataNode);
    }


    private String getSingleDataValueText(int rowIndex, DataNode dataNode) {
        return getSingleDataValueText(rowIndex, dataNode,
                dataNode.getDataValues(designColumnIndex, designColumn.getDBColumnCount()));
    }


    private String getSingleDataValueText(int rowIndex, DataNode dataNode, String[] values) {
        StringBuilder sb = new StringBuilder(500);

        if(null != boxData) {
            String primaryKeyValue = dataNode.getPrimaryKeyValue();
            sb.append(boxData.getBoxHtml(values, primaryKeyValue));
        }

        if(null != linkResource) {
            String target = linkResource.getTarget();
            if(target==null || target.length()==0){
                target = "_new";
            }
            sb.append("<a class='nolink' href='").append(linkResource.getHref(values)).append("' target='").append(target).append("'/>");
        }
        // Add the image
        sb.append(getImageTag(rowIndex, values));
        if(null != linkResource) {
            sb.append("</a>");
        }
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
        return this.getImageFullUrl(rowIndex);
    }

    /**
     * Returns the text content for the cell: "Graph" if the row has a data value, otherwise an empty string.
     * @param rowIndex the RELATIVE row (zero based) of the cell
     * @return the text content for the cell
     */
    private String getImageFullUrl(int rowIndex) {
        DataNode dNode = cellValues.get(rowIndex);
        if(dNode == null) {
            return "";
        }
        String id = dNode.getDataValue(designColumnIndex);
        if(id == null  ||  id.length() == 0)
            return "";

        return "Graph";
    }

    /**
     * Generates an image tag for the current row's data value.
     * @return the chart image element, or an empty string if there is no value
     */
    private String getImageTag(int rowIndex, String[] dValues) {
        DataNode dNode = cellValues.get(rowIndex);
        if(null == dNode) {     // It's valid to allow data for some rows to be totally missing.
            return "Warning: No data found.";
        }
        DBField fld = designColumn.getField();
        String ndId = fld.getMyTreeNodeId();
        GraphDataResource gR = fld.getGraphResource();
        assert gR != null :  String.format("No Graph Resource: %s.%s", ndId, fld.getFieldId());

        String graphID = gR.getId();

        if(dValues[0] == null || dValues[0].length() == 0){
            return "";
        }
        if(null == exportInfo) {
            return ChartServletHelper.getChartImgElement(null, graphID, imageWidth, imageHeight, false, dValues);
        }
        if(exportInfo.getApplication() == ExportInformation.Application.POWERPOINT) {
            return ChartServletHelper.getChartImgElement(sessionId, graphID, imageWidth, imageHeight, false, dValues);
        }
        String baseUrl = exportInfo.getBaseUrl();
        return ChartServletHelper.getExcelChartElement(baseUrl, sessionId, graphID, imageWidth, imageHeight, false, dValues);
    }
}
