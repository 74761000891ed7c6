/*
 * Shows chemical structures as images in table cells, fetching image markup, SMILES and molfile
 * text from DepictHelper.DEFAULT by the cell's id value and the field's depictInstruction
 * attribute. Image width and height come from the column's format settings, parsed once in the
 * constructor, and drive the CSS cell size, the Excel header padding and every image request.
 * Export mode chooses the image kind: PNG in the browser, EMF for PowerPoint, and an Excel-style
 * element built from the export base URL for any other export. Only the export variants pass the
 * session id.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.chemistry.depict.DepictHelper;
import com.melbelor.chemistry.depict.ImageType;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.drReport.reportEngine.DataNode;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.ColumnMenuScripts;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.TableOutputData;
import com.melbelor.servlet.utility.ExportInformation;
import com.melbelor.utility.exception.IncorrectInputException;

/** Column that shows chemical structures as images. */
public class StructureHtmlCol extends HTMLColumn
{
  private final int imageWidth, imageHeight;
  private final String sessionId;

  /**
   * Constructor
   * @param data    Source data
   * @param engineNodeIndex    EngineNode index
   * @param designColumnIndex  Design column index
   * @param column  Design column
   * @param id  Column id
   */
  public StructureHtmlCol ( TableOutputData data, Integer engineNodeIndex
             , Integer designColumnIndex, ColumnInterface column, int id)
  {
    super( data, engineNodeIndex, designColumnIndex, column, id);
    // Integer.parseInt throws NumberFormatException when a size setting is missing or not an
    // integer, so construction fails rather than falling back to a default.
    this.imageWidth = Integer.parseInt( designColumn.getFormatSetting (TDModelConstants.FormatItem.IMAGEWIDTH));
    this.imageHeight = Integer.parseInt( designColumn.getFormatSetting (TDModelConstants.FormatItem.IMAGEHEIGHT));
    // Without a session the empty string is passed to the export image calls.
    if ( data.getSession() != null)
      sessionId = data.getSession().getId();
    else
      sessionId = "";
  }

  /**
   @see HTMLColumn#getColumnFormatCssDefinition()
   */
  public String getColumnFormatCssDefinition()
  {
    // Cell size is enlarged for exports: with a 150 by 100 image, PowerPoint gets 300 by 104
    // pixels and Excel 152 by 104.
    int width = imageWidth;
    int height = imageHeight;
    if ( exportInfo != null && ExportInformation.Application.POWERPOINT == exportInfo.getApplication ())
    {
      width = imageWidth*2;
      height = imageHeight + 4;
    }
    else if ( exportInfo != null && ExportInformation.Application.EXCEL == exportInfo.getApplication ())
    {
      width = imageWidth + 2;
      height = imageHeight + 4;
    }
    final StringBuilder sb = new StringBuilder( 200);
    sb.append( "   td.").append( myCssLabel).append( " { width: ").append( width);
    sb.append( "px; height: ").append( height).append( "px; vertical-align: top; }").append( "\n");
    return sb.toString();
  }

  /**
   * @see HTMLColumn#getHeaderCellHTML()
   */
  @Override
  public String getHeaderCellHTML ()
  {
    String label = designColumn.getLabel();
    if ( exportInfo != null)
    {
	    if ( exportInfo.getApplication () == ExportInformation.Application.EXCEL) {
		    // Pads the Excel header with non-breaking spaces until it is about 22% of the image
		    // width in characters: width 200 and the 9-character label "Structure" give 44 - 9 =
		    // 35 spaces; a zero or negative count adds none.
		    int nbsLen = imageWidth * 22 / 100 - label.length ();
		    while ( nbsLen-- > 0)
			    label += "&nbsp;";
	    }
	    return compileColumnHead( label);
    }

    return compileColumnHead( addResourceHeadHTML( label));
  }

  /**
   @see HTMLColumn#getColumnHead()
   */
  public String getColumnHead() throws IncorrectInputException
  {
    String label = designColumn.getLabel();
    if ( exportInfo != null)
    {
	    if ( exportInfo.getApplication () == ExportInformation.Application.EXCEL) {
		    // Same padding as the header cell, but the label is returned without the column-head
		    // wrapper.
		    int nbsLen = imageWidth * 22 / 100 - label.length ();
		    while ( nbsLen-- > 0)
			    label += "&nbsp;";
	    }
	    return label;
    }

    return addResourceHeadHTML( label);
  }

  /**
   @see HTMLColumn#getCellHTML(int, boolean)
   */
  @Override
  public String  getCellHTML ( int row, boolean noRowspan)
  {
    assert row < cellValues.size() : designColumn.getLabel() + " does not have " + ( row+ 1) + " rows.";
    if ( cellValues.get( row) == null)
      return "" ;
    final StringBuilder sb = new StringBuilder( 200);
		sb.append("<td");
    sb.append( " class='").append( myCssLabel).append( compileBorderClassDefinition( row)).append( "' ");
    if ( !noRowspan && rowSpans.get( row) > 1)
    {
	    sb.append( " rowSpan='").append( rowSpans.get( row)).append( "'");
    }
    sb.append( ">").append( "\n");
    // Box markup, built from all of this column's database values and the row's primary key, is
    // written before the image.
    if ( boxData != null)
    {
      final DataNode dataNode = cellValues.get( row);
      if ( dataNode != null) {
        final String primaryKeyValue = dataNode.getPrimaryKeyValue();
        final int dbColCount = designColumn.getDBColumnCount();
        final String[] values = dataNode.getDataValues( designColumnIndex, dbColCount);
        sb.append (boxData.getBoxHtml( values, primaryKeyValue));
      }
    }
    sb.append( getImageTag( row)).append( "\n");
    sb.append("</td>").append( "\n");
    return sb.toString();
  }

  /**
   * @see HTMLColumn#getCellTextContent(int, boolean)
   */
  @Override
  public String getCellTextContent ( int row, boolean hasMultiplex)
  {
    // Text export gives SMILES; hasMultiplex is ignored and cellValues is always read.
    return getStructure( row, true);
  }

  /**
   * @return the molfile of the structure in the given row, or an empty string.
   */
  public String getMolfile( int row) {
    return getStructure( row, false);
  }

  /**
   * Returns the first non-empty molfile among rows 0 to maxRows - 1, or a fixed minimal molfile
   * text when none is found; maxRows must not exceed the row count, because cellValues.get is
   * called for each index.
   */
  public String getFirstMolfile( int maxRows) {
    for ( int i = 0; i < maxRows; i++) {
      String mol = getStructure( i, false);
      if ( mol != null && mol.length() > 0)
        return mol;
    }
    return "\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END";
  }

  /**
   * A missing node or an empty id gives "" instead of calling DepictHelper.
   */
  private String getStructure(int rowIndex, boolean asSMILES)
  {
    DataNode dNode = cellValues.get( rowIndex);
    if ( dNode == null)
      return( "");
    String id =  dNode.getDataValue( designColumnIndex);
    if ( id == null || id.length() == 0)
      return "";

    DBField field = designColumn.getField();
    String qName = field.getFirstAttributeValue(XMLConstants.Attribute.depictInstruction);
    if (asSMILES)
      return DepictHelper.DEFAULT.getSmiles( qName, id);
    return DepictHelper.DEFAULT.getMolfile( qName, id);
  }

  /**
   * @return the image element for the structure in the given row.
   */
  private String getImageTag( int row)
  {
    DataNode dNode = cellValues.get( row);
    // Unlike getStructure, a missing node yields visible warning text rather than an empty string.
    if ( dNode == null)
      return "Warning: No data found.";
    String id =  dNode.getDataValue( designColumnIndex);
    if ( id == null || id.length() == 0)
      return"";

    DBField field = designColumn.getField();
    String qName = field.getFirstAttributeValue(XMLConstants.Attribute.depictInstruction);
    // Browser output requests PNG and passes null for the session id.
    if ( exportInfo == null)
      return DepictHelper.DEFAULT.getImageElement( qName, imageWidth, imageHeight, ImageType.PNG, id, null);

    if ( exportInfo.getApplication() == ExportInformation.Application.POWERPOINT)
      return DepictHelper.DEFAULT.getImageElement(qName, imageWidth, imageHeight, ImageType.EMF, id, sessionId);
    // Every export other than PowerPoint takes this Excel path.
    String baseUrl = exportInfo.getBaseUrl();
    return DepictHelper.DEFAULT.getExcelImageElement( baseUrl, qName, imageWidth, imageHeight, id, sessionId);
  }

	/**
	 * @see HTMLColumn#getSortPopupType()
	 */
	public ColumnMenuScripts.POPUPMenuType getSortPopupType ()
	{
		// No sort popup type is offered for structure columns.
		return null;
	}
}
