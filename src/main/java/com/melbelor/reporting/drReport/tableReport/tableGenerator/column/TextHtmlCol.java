/*
 * Renders a plain text column: CSS for its cells built from format settings, header cells that
 * carry a sort popup for sortable fields, and data cells filled from getDataValueText. Both header
 * methods ask getSortPopupType for the menu kind, which is how subclasses such as NumericHtmlCol
 * switch to another sort menu. Export output skips both the popup and the resource HTML.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.drReport.reportEngine.DataNode;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.ColumnMenuScripts;
import com.melbelor.servlet.ServletData;
import com.melbelor.utility.exception.IncorrectInputException;

public class TextHtmlCol extends HTMLColumn
{

  /**
   * Constructor
   * @param sourceData  Source data
   * @param engineNodeIndex    Engine node index
   * @param designColumnIndex  Design column index
   * @param column  Design column
   * @param id  Column id
   */
  TextHtmlCol ( ServletData sourceData, Integer engineNodeIndex, Integer designColumnIndex
                , ColumnInterface column, int id)
  {
    super(sourceData, engineNodeIndex,designColumnIndex, column, id);
  }

  /**
   * @see HTMLColumn#getColumnFormatCssDefinition()
   */
  public String getColumnFormatCssDefinition()
  {
    final StringBuilder sb = new StringBuilder( 200);
    // Entries are appended in a fixed order: wrap, alignment, font, background, then
    // vertical-align. For example, with nowrap, right alignment, font size 10 and colours #000 and
    // #fff this gives "td.label { white-space: nowrap; text-align: right; font-size: 10pt; color:
    // #000; background-color: #fff; vertical-align: top; }".
    sb.append("   td.").append(myCssLabel).append(" {");
	  sb.append( compileTextBreak());
	  sb.append( compileTextAlignment());
	  sb.append( compileFontAttribute());
	  sb.append( compileBGColor());
    sb.append( " vertical-align: top; }").append( "\n");
    return sb.toString();
  }

	/**
	 * @return the css entry for the column <code>wrap</code>.
	 */
	private String compileTextBreak ()
	{
  		final String formatValue = designColumn.getFormatSetting (TDModelConstants.FormatItem.TEXTBREAK);
		// Any other value, null included, emits no white-space entry.
		if ("normal".equals( formatValue))
			return " white-space: normal;";
		if ("nowrap".equals( formatValue))
			return " white-space: nowrap;";
		return "";
	}

	/**
	 * @return the css entry for the column <code>align</code>.
	 */
	private String compileTextAlignment ()
	{
  		final String justification = designColumn.getFormatSetting (TDModelConstants.FormatItem.TEXTALIGNMENT);
		// Unrecognised or missing alignment emits nothing, leaving the browser's default
		// alignment.
		if ("left".equals( justification))
			return " text-align: left;";
		if ("center".equals( justification))
			return  " text-align: center;";
		if ("right".equals( justification))
			return " text-align: right;";
		return "";
	}

	/**
	 * @return the css entry for the column <code>fontSize</code> and <code>fontColor</code>.
	 */
	private String compileFontAttribute ()
	{
		final String fs = designColumn.getFormatSetting (TDModelConstants.FormatItem.FONTSIZE);
		final String fc = designColumn.getFormatSetting (TDModelConstants.FormatItem.FONTCOLOR);
		// The assert requires only one of the two settings, yet both entries are always written.
		assert fs != null || fc != null;

		return " font-size: " + fs + "pt; color: " + fc + ';';
	}


	/**
	 * @return the css entry for the column <code>bgcolor</code>.
	 */
	private String compileBGColor ()
	{
  		final String bgColor = designColumn.getFormatSetting (TDModelConstants.FormatItem.BGCOLOR);
		assert bgColor != null;

		// Always emitted, so every text cell gets an explicit background colour entry.
		return " background-color: " + bgColor + ';';
	}

  /**
   * @see HTMLColumn#getHeaderCellHTML()
   */
  public String getHeaderCellHTML () throws IncorrectInputException
  {
    String label = designColumn.getLabel();
    if ( exportInfo != null)
      return compileColumnHead( label);
    // Fields that cannot be sorted keep their plain label, with resource HTML still added.
    if ( !designColumn.getField().isSortable())
      return compileColumnHead(addResourceHeadHTML( label));
      final String fieldPath = designColumn.getFieldId();
    // getSortPopupType is called rather than naming STRING here, so an override in a subclass
    // changes the menu.
    label = ColumnMenuScripts.getMenuPopUpColumnHead (getSortPopupType(), label, fieldPath, engineNodeIndex );
    return compileColumnHead(addResourceHeadHTML( label));
  }

  /**
   * @see HTMLColumn#getColumnHead()
   */
  public String getColumnHead() throws IncorrectInputException
  {
    String label = designColumn.getLabel();
    if ( exportInfo != null)
      return designColumn.getLabel();
    if ( !designColumn.getField().isSortable())
      return addResourceHeadHTML( label);
    final String fieldPath = designColumn.getFieldId();
    label = ColumnMenuScripts.getMenuPopUpColumnHead (getSortPopupType(), label, fieldPath, engineNodeIndex );
    return addResourceHeadHTML( label);
  }

  /**
   * @see HTMLColumn#getCellHTML(int, boolean)
   */
  @Override
  public String getCellHTML ( int row, boolean noRowspan)
  {
    assert row < cellValues.size() : designColumn.getLabel() + " does not have " + ( row+ 1) + " rows.";
    DataNode dataNode = cellValues.get( row);
    if ( dataNode == null)
      return "";
    final StringBuilder sb = new StringBuilder( 200);
		sb.append ("<td");
    sb.append( " class='").append( myCssLabel).append( compileBorderClassDefinition( row)).append( "' ");
    if ( !noRowspan && rowSpans.get( row) > 1)
    {
			sb.append( " rowSpan='").append( rowSpans.get(row)).append("'");
    }
	  // Index 0 evaluates conditional colours against the column's first database value.
	  addConditionalColors (dataNode, 0, sb);

    sb.append( ">").append( "\n");
    sb.append( getDataValueText( dataNode)).append( "\n");
    sb.append("</td>").append( "\n");
    return sb.toString();
  }

  /**
   * @see HTMLColumn#getCellTextContent(int, boolean)
   */
  @Override
  public String getCellTextContent ( int row, boolean hasMultiplex)
  {
    assert row < cellValues.size() : designColumn.getLabel() + " does not have " + (row+1) + " rows.";
    DataNode dataNode;
    // hasMultiplex reads multiCellValues, but the assert above only checks the size of cellValues.
    if ( hasMultiplex)
      dataNode = multiCellValues.get( row);
    else
      dataNode = cellValues.get( row);
    if ( dataNode == null)
      return "";

    return getDataValueText( dataNode);
  }

  /**
   * @see HTMLColumn#getSortPopupType()
   */
	public ColumnMenuScripts.POPUPMenuType getSortPopupType ()
  {
    // Read by both header methods to choose a string sort menu.
    return ColumnMenuScripts.POPUPMenuType.STRING;
  }

}
