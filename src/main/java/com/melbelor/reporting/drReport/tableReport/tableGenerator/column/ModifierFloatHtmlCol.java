/*
 * Renders a column whose cells each hold two database values, a modifier and a number, as HTML
 * table cells and as plain export text. Every output path reads the pair with
 * getDataValues(designColumnIndex, 2); the single-text paths pass it to getFormattedValue, while
 * multi-value export returns the two parts separately. When the column's group function is
 * concatenate or concatenate-distinct, the second value is a "; "-separated list. Each entry is
 * then split by OP_PATTERN into an operator prefix and a value, formatted, and rejoined, and
 * labels and export text collapse to one combined value instead of two.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator.column;

import com.melbelor.reporting.drReport.reportEngine.DataNode;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.servlet.ServletData;
import com.melbelor.utility.DataFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** There are 2 fields in each source DBColumn:
 *   Modifier   -   Modifier for the value
 *   Value      -   Modified value
 *   Column data displays modifier and value together.
 *   When concatenated, the entries are separated by "; ".
 *  */

public class ModifierFloatHtmlCol extends FloatHtmlCol
{
  /**
   * Export headers for the two values, modifier first with the suffix "_OP", then the value; built
   * once in the constructor from the design column's label.
   */
  private final String [] labels ;

  /**
   * Constructor
   * @param sourceData  Source data
   * @param engineNodeIndex    Engine node index
   * @param designColumnIndex  Design column index
   * @param column  Design column
   * @param id  Column id
   */
  public ModifierFloatHtmlCol ( ServletData sourceData, Integer engineNodeIndex
                       , Integer designColumnIndex, ColumnInterface column, int id)
  {
    super(sourceData, engineNodeIndex,designColumnIndex, column, id);
    // Checked only when assertions are enabled; the methods below always ask getDataValues for two
    // values regardless.
    assert designColumn.getDBColumnCount() == 2 : "ModifierFloatColumn needs modifier and value";
		labels = new String [] { designColumn.getLabel() + "_OP", designColumn.getLabel() };
  }

	public String [] getColumnLabels()
	{
  		// For concatenated grouping the modifier and value travel together in one string, so one
  		// label is returned; this must stay in step with the one-element arrays from
  		// getMultiValueCellTextContent.
  		final String grouping = designColumn.getFormatSetting (TDModelConstants.FormatItem.GROUPFUNCTION);
			TDModelConstants.GroupingId grpFunc = TDModelConstants.GroupingId.getGrouping (grouping);
			if (TDModelConstants.GroupingId.CONCATENATE == grpFunc || TDModelConstants.GroupingId.CONCATENATE_DISTINCT == grpFunc)
				return new String [] { designColumn.getLabel() };
			return labels;
	}

  /**
   * @see HTMLColumn#getCellHTML(int)
   */
  @Override
  public String getCellHTML ( int row)
  {
    assert row < cellValues.size() : designColumn.getLabel() + " does not have " + ( row+ 1) + "rows.";
    DataNode dataNode = cellValues.get( row);
    // A null node yields no td element at all rather than an empty cell.
    if ( dataNode == null)
      return "";
    final StringBuilder sb = new StringBuilder(200);
		sb.append ("<td");
    sb.append( " class='").append( myCssLabel).append( compileBorderClassDefinition( row)).append( "' ");
    if ( rowSpans.get( row) > 1)
    {
			sb.append( " rowSpan='").append( rowSpans.get(row)).append("'");
    }
		// Index 1 points conditional colouring at the numeric value of the pair, whereas
		// TextHtmlCol passes 0.
		addConditionalColors (dataNode, 1, sb);

		sb.append( ">").append( "\n");
    // Escaping is needed because modifiers such as "<" or ">" would otherwise be read as markup; a
    // modifier "<" with a formatted value 5 becomes "&lt; 5".
    sb.append( escapeHtml( getFormattedValue( dataNode.getDataValues( designColumnIndex, 2)))).append( "\n");
    sb.append("</td>").append( "\n");
    return sb.toString();
  }

  @Override
  public String getCellHTML ( int row, boolean disableRowSpans)
  {
    assert row < cellValues.size() : designColumn.getLabel() + " does not have " + (row+1) + " rows.";
    DataNode dataNode = cellValues.get(row);
    if (dataNode == null)
      return "";
    final StringBuilder sb = new StringBuilder(200);
	  sb.append("<td");
    sb.append(" class='").append(myCssLabel).append(compileBorderClassDefinition(row)).append("' ");
    // With disableRowSpans set, the rowSpan attribute is left out even when the stored span
    // exceeds 1.
    if (!disableRowSpans && rowSpans.get(row) > 1)
    {
			sb.append(" rowSpan='").append(rowSpans.get(row)).append("'");
    }
		addConditionalColors (dataNode, 1, sb);

		final String formattedValue = getFormattedValue( dataNode.getDataValues( designColumnIndex, 2));
		sb.append(">").append("\n").append(escapeHtml(formattedValue)).append("\n");
    sb.append("</td>").append( "\n");
    return sb.toString();
  }

  /**
   * Replaces the five HTML-significant characters with entities and copies all others unchanged;
   * the extra 16 characters of capacity leave room for a few entities before the builder grows.
   */
  private static String escapeHtml( String text)
  {
    final StringBuilder sb = new StringBuilder( text.length() + 16);
    for ( int i = 0; i < text.length(); i++)
    {
      final char c = text.charAt( i);
      switch ( c)
      {
        case '&': sb.append( "&amp;"); break;
        case '<': sb.append( "&lt;"); break;
        case '>': sb.append( "&gt;"); break;
        case '"': sb.append( "&quot;"); break;
        case '\'': sb.append( "&#39;"); break;
        default: sb.append( c);
      }
    }
    return sb.toString();
  }


  /**
   * @see HTMLColumn#getCellTextContent(int, boolean)
   */
  @Override
  public String getCellTextContent ( int row, boolean hasMultiplex)
  {
    assert row < cellValues.size() : designColumn.getLabel() + " does not have " + (row+1) + "rows.";
    DataNode dataNode;
    // The assert checks against cellValues even when multiCellValues is read.
    if ( hasMultiplex)
      dataNode = multiCellValues.get( row);
    else
      dataNode = cellValues.get( row);
    if ( dataNode == null)
      return "";

    return getFormattedValue( dataNode.getDataValues( designColumnIndex, 2));
  }

  /**
   * Empty results whose lengths match getColumnLabels: two entries normally, one for concatenated
   * grouping.
   */
  private final static String [] EMPTYStringArray = new String [] { "", ""};
	private final static String [] EMPTYStringArray1 = new String [] { ""};
  @Override
  public String [] getMultiValueCellTextContent (int row, boolean hasMultiplex)
  {
    assert row < cellValues.size() : designColumn.getLabel() + " does not have " + (row+1) + "rows.";
    DataNode dataNode;
    if ( hasMultiplex)
      dataNode = multiCellValues.get( row);
    else
      dataNode = cellValues.get( row);
    if ( dataNode == null)
      return EMPTYStringArray;

    // A one-element result is treated as having no data for this column.
    String  [] dbColVals = dataNode.getDataValues( designColumnIndex, 2);
      final String numberFormat = designColumn.getFormatSetting (TDModelConstants.FormatItem.NUMBERFORMAT);

    final String grouping = designColumn.getFormatSetting (TDModelConstants.FormatItem.GROUPFUNCTION);
    TDModelConstants.GroupingId grpFunc = TDModelConstants.GroupingId.getGrouping (grouping);
    if (TDModelConstants.GroupingId.CONCATENATE == grpFunc || TDModelConstants.GroupingId.CONCATENATE_DISTINCT == grpFunc)
    {
      if ( dbColVals.length == 1)
	      return EMPTYStringArray1;
	    return new String [] { getFormattedConcatenatedValue( dbColVals[ 1], numberFormat) };
    }
    if ( dbColVals.length == 1)
	    return EMPTYStringArray;
    // Unlike getFormattedValue, the modifier is returned raw and separately, so "*" is not moved
    // behind the number here.
    String movalue = DataFormat.formatNumber( dbColVals[ 1], numberFormat);
    String modifier = dbColVals[ 0];
    return new String [] { modifier, movalue};
  }

  /**
   * Joins the modifier and the formatted number: a modifier ">" with formatted value 200 gives ">
   * 200", while "*" is placed after the number with no space, giving "200*".
   */
  private String getFormattedValue( String [] dbColVals)
  {
    // Checked before reading dbColVals[1], which does not exist when only one value came back.
    if ( dbColVals.length == 1)
      return "";
      final String numberFormat = designColumn.getFormatSetting (TDModelConstants.FormatItem.NUMBERFORMAT);

    final String grouping = designColumn.getFormatSetting (TDModelConstants.FormatItem.GROUPFUNCTION);
    TDModelConstants.GroupingId grpFunc = TDModelConstants.GroupingId.getGrouping (grouping);
    if (TDModelConstants.GroupingId.CONCATENATE == grpFunc || TDModelConstants.GroupingId.CONCATENATE_DISTINCT == grpFunc)
    {
      return getFormattedConcatenatedValue( dbColVals[ 1], numberFormat);
    }

    final String movalue = DataFormat.formatNumber( dbColVals[ 1], numberFormat);
    final String modifier = dbColVals[ 0];
    if ( "*".equals( modifier))
	    return movalue + '*';
    return modifier + ' ' + movalue;
	}

  /**
   * Group 1 greedily takes the leading run of <, >, *, = and ~ characters and group 2 the rest,
   * which must hold at least one character; so "<" alone splits as "" and "<", and ">>" as ">" and
   * ">".
   */
  private final static Pattern OP_PATTERN = Pattern.compile("([<>*=~]*)(.+)");
	private static String getFormattedConcatenatedValue( String concatValues, String formatValue)
	{
		final StringBuffer sb = new StringBuffer( concatValues.length());
		// String.split drops trailing empty entries; an empty input gives one empty field, which
		// fails the pattern and is appended as is.
		final String [] fields = concatValues.split("; ");
		for (String field : fields)
    {
      if ( sb.length() > 0)
        sb.append ("; ");
      final Matcher m = OP_PATTERN.matcher(field);
      if ( m.find()) {
        final String op = m.group(1);
        final String val = m.group(2);
        // Only a lone "<" or ">" is kept in front; "*" is moved behind the value, and any other
        // prefix such as "=" or ">=" is dropped. So ">12" becomes ">" plus formatted 12, "*7"
        // becomes formatted 7 plus "*", and "=3" becomes formatted 3.
        if ( ">".equals(op) || "<".equals(op)) {
	        sb.append(op);
        }
        // Non-numeric values are passed through without number formatting.
        if (DataFormat.isNumeric( val)) {
	        sb.append(DataFormat.formatNumber (val, formatValue));
        } else {
	        sb.append(val);
        }
        if ( "*".equals(op)) {
	        sb.append(op);
        }
      } 
      else
      	sb.append( field);
    }
    return sb.toString();
	}
  
  /**
   * Prints formatNumber results for sample inputs under the "si2" format to standard error, for
   * checking by eye.
   */
  public static void main ( String [] args)
  {
    System.err.println ("200 " + DataFormat.formatNumber( "200", "si2"));
    System.err.println ("2 " + DataFormat.formatNumber( "2", "si2"));
    System.err.println ("200.0 " + DataFormat.formatNumber( "200.0", "si2"));
    System.err.println ("200.1 " + DataFormat.formatNumber( "200.1", "si2"));
    System.err.println ("20.0 " + DataFormat.formatNumber( "20.0", "si2"));
    System.err.println ("2.0 " + DataFormat.formatNumber( "2.0", "si2"));
    System.err.println (".20 " + DataFormat.formatNumber( ".20", "si2"));
    System.err.println ("0.0000234 " + DataFormat.formatNumber( "0.0000234", "si2"));
    System.err.println ("-0.0000234 " + DataFormat.formatNumber( "-0.0000234", "si2"));
  }
}
