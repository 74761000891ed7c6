/*
 * Turns a table design into a report: it builds report-engine nodes and HTML columns from the
 * design, runs the engine over a range of hits, and writes the result as an HTML page, an HTML
 * export, an SD file or a tab-delimited file. createReportData calls addReportEngineTo, which
 * stores the column sets, the map from engine node index to HTML columns, the page scripts and the
 * ReportEngine on the TableOutputData. Every output path then runs the same loop: execute the
 * engine, clear each column's data for the next hit, feed the hit node and its children into the
 * columns with addData, and read cell text back row by row. The columns hold one hit's data at a
 * time, so these paths lock on the data object. handleEvent sorts or removes hits, or picks an
 * export format, and then renders.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.reporting.HitList;
import com.melbelor.reporting.RemoveOption;
import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.SortOption;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderData;
import com.melbelor.reporting.drReport.reportEngine.DataNode;
import com.melbelor.reporting.drReport.reportEngine.EngineNode;
import com.melbelor.reporting.drReport.reportEngine.ReportEngine;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignSavingHandler;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSet;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectFactory;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TableDesign;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.column.HTMLColumn;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.column.HTMLColumnFactory;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.column.HTMLColumnSet;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.column.StructureHtmlCol;
import com.melbelor.reporting.navigator.PageNavigatorData;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.reporting.navigator.ReportGenerator;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.reporting.navigator.ToolBarHandler;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.utility.ExportInformation;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>A report generator class that creates a table of hits as a report.</p>
 *
 */

public class TableGenerator extends ReportGenerator<TableOutputData>
{
	private static final long serialVersionUID = 1L;
	/**
	 * One shared handler; getEventHandlers puts it on the tool bar frame with id "tf" in place of
	 * the inherited handler.
	 */
	private static final ToolBarHandler TABLEToolBarHandler = new TableToolBarHandler();
	/**
	 * Appended to the servlet path to build the third base URL given to the MHTML outputter.
	 */
	public static final String REL_URL = "com.melbelor.reporting.drReport.tableReport.tableGenerator";
	
	/**
	 * Matches a whole run of CR and LF characters, so each line break becomes one replacement:
	 * "a\r\nb" with "; " gives "a; b".
	 */
	private final static Pattern NEWLinePattern = Pattern.compile("[\r\n]+");
	
	/**
	 * The single instance; the constructor is private, so callers use this field.
	 */
	public final static TableGenerator TBLGenerator = new TableGenerator();
	public static final String DR_TABLEGeneratorID = "drtbl";	// ReportManager registers TBLGenerator

	/**
	 * Returned by getDefaultReportDefinition; this generator sets no default definition here.
	 */
	static final ReportDefinition DEFAULTReportDefinition = null;
	
	/**
	 * Added to a node id for columns with aggregation on, so aggregated and plain loose columns of
	 * one node get separate engine nodes: node "n1" gives the keys "n1" and "n1_grp".
	 */
	private final static String GROUPNodeSuffix = "_grp";
	/**
	 * CSS class written on the table element in printTableHTML.
	 */
	private final static String CSS_TABLE = "grid";

	/**
	 * Written on the first tr of each hit in printTableHTML; the middle and last names are public
	 * for other classes to use.
	 */
	public final static String CSS_TD_FIRST = "first";
	public final static String CSS_TD_MIDDLE = "mid";
	public final static String CSS_TD_LAST = "last";
	
	/**
	 * The request parameter names that handleEvent reads for the sortHits and rmHits events.
	 */
	public final static String _ENGINE_NODE_INDEX_ = "engNodeIdx";
	public final static String _FIELD_ID_ = "columnIndex";
	public final static String _SORT_OPTION_ = "sortOption";
	public final static String _REMOVE_OPTION_ = "rmOption";

	// ----------------------------------------------------------------------
	// MULTI VALUE COLUMN HANLDING
	private final static String TEXTSeparator = "|";

	
	/**
	 * Builds SCROLLTableScript once. A static block may assign a final field declared below it, as
	 * long as it does not read the field before that. The script loads two script files from the
	 * servlet context and calls tableScroll on the element with id drTable once the document is
	 * ready; only the interactive page includes it.
	 */
	static
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<script type='text/javascript' src='/");
		sb.append(Settings.SERVLET_CONTEXT).append("/js/jQuery/jquery-1.11.1.min.js'></script>\n");
		sb.append("<script type='text/javascript' src='/");
		sb.append(Settings.SERVLET_CONTEXT).append("/js/jQuery/tablescroll.js'></script>\n");		
		sb.append("<script>/*<![CDATA[*/\n");
		sb.append("  jQuery(document).ready(function($)\n");
		sb.append("  {  $('#drTable').tableScroll();\n");
		sb.append("  });\n");
		sb.append("/*]]>*/</script>");
		SCROLLTableScript = sb.toString();
	}
	
	private static final String SCROLLTableScript;

	/**
	 * Registers the generator id "drtbl" with the base class.
	 */
	private TableGenerator()
	{
		super(DR_TABLEGeneratorID);
	}

	//==========================================================================================================
	// ABSTRACT METHOD OF REPORT GENERATOR
	//--------------------------------------------------------------------------------------------------------------
	
	/**
	 * Returns TABLE Report Data.
	 * 
	 * @param data The reporting data.
	 * @param rf The report definition
	 */
	@Override public ReportOutputDataInterface createReportData(ReportingDataInterface data, ReportDefinition rf)
	{
		TableOutputData newData;
		
		// The overload is chosen by the runtime type, so DRReportData reaches its own constructor.
		// When the design has no included columns, addReportEngineTo adds a warning and sets no
		// engine, and outputDefaultPage then skips the table.
		if (data instanceof DRReportData)
		{
			DRReportData drData = (DRReportData) data;
			newData = new TableOutputData(drData, rf);
		}
		else
		{
			newData = new TableOutputData(data, rf);
		}
		
		addReportEngineTo(newData);
		
		return newData;
	}

	@Override public ReportDefinition getDefaultReportDefinition() {	return DEFAULTReportDefinition; }

	@Override
	public void outputDefaultPage(TableOutputData data, HttpServletResponse res)
	throws IOException
	{
		// A null export info means the interactive HTML page, written to the response writer.
		outputDefaultPage(null, data, res);
	}

	public void outputDefaultPage(ExportInformation exportInfo, TableOutputData data, HttpServletResponse res)
	throws IOException
	{
		// --------------------------------------------------------------------------------
		// SD file and tab delimited exports are written directly, without the HTML page
		if (exportInfo != null)
		{
			// SDFILE and TABFILE write their own output and return. Any other application, such as
			// EXCEL, falls through and gets the HTML page through the MHTML outputter. Exceptions
			// from the two direct exporters are wrapped in Error.
			ExportInformation.Application app = exportInfo.getApplication();
			try
			{
				if (app == ExportInformation.Application.SDFILE)
				{
					exportSDFile(exportInfo, data, res);
					return;
				}
				else if (app == ExportInformation.Application.TABFILE)
				{
					exportDelimitedFile(exportInfo, data, res, false);
					return;
				}
			}
			catch (Exception e) { throw new Error(e); }
		}
		
		// --------------------------------------------------------------------------------
		PageNavigatorData rData = data.getNavigatorData();
		// The page range: with the first hit 40 and 20 hits per page, toHit is 40 + 20 - 1 = 59.
		int fromHit = rData.getFirstHitOnPage();
		int toHit = fromHit + rData.getHitsPerPage() - 1;

		String HTMLTag = "<html>";
		String baseTag = "";
		// An interactive page uses a plain link. Exports rebuild it below with the session id
		// added.
		String styleSheetInclude = "<link href='/" + Settings.SERVLET_CONTEXT + "/css/Melbelor.css' rel='stylesheet' type='text/css' />";

		OutputterInterface out;
		if (exportInfo == null)
		{
			// The interactive page is sent through the response writer with no-cache headers.
			out = new DefaultOutputter(res.getWriter());
			ServletBase.setNoCache(res);
		}
		else
		{
			// The configured server base takes precedence over the URL stored on the data.
			// Absolute URLs inside the export package are built from it.
			String serverUrl = Settings.LOCALServerBase;
			if (serverUrl == null) serverUrl = data.getServerUrl();
			
			out = new MHTMLOutputter(res.getOutputStream(), "AEREA_SearchResults",
			                           serverUrl, serverUrl + '/'+Settings.SERVLET_CONTEXT+"/s/",
			                           serverUrl + '/'+Settings.SERVLET_CONTEXT+"/s/" + REL_URL);
			res.setContentType(exportInfo.getMimeType());
			res.addHeader("Content-Disposition", exportInfo.getContentDisposition("AEREA_SearchResults"));

			// When the export format supplies a namespace declaration, it is placed in the html
			// tag.
			String namespace = exportInfo.getHTMLNameSpace();
			if (namespace != null) HTMLTag = "<html " + namespace + '>';
			
			// add the session id to the style sheet link
			styleSheetInclude = "<link href='/" + Settings.SERVLET_CONTEXT + "/css/Melbelor.css;jsessionid=" +
								data.getSession().getId() + "' rel='stylesheet' type='text/css' />";
			
			try
			{
				// An export needs every hit, so the hit list is run to the end first. If that is
				// interrupted, the outputter is closed and no page is written.
				if (!data.getCurrentHitList().hasCompletedExecution()) data.getCurrentHitList().runToCompletion();
			}
			catch (InterruptedException e)
			{
				String s = "User interrupted data export.";
				LogHelper.LOG.info(s);
				out.close();
				return;
			}
			
			// Excel receives all known hits, from 0 to the known hit count, in place of the
			// current page.
			if (exportInfo.getApplication() == ExportInformation.Application.EXCEL)
			{
				fromHit = 0;
				toHit = data.getCurrentHitList().getKnownHitNumber();
			}
		}

		// This call clears the message list, so messages added later, such as those from the body
		// text at 282, stay on the data for the next page.
		String msgString = getMessageJSString(data);
		
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
		out.println(HTMLTag);
		out.println("<head>");
		
		out.println(baseTag);
		out.println(styleSheetInclude);
		
		// The interactive page gets the column and menu scripts, the scroll script and an alert.
		// An export shows the messages as preformatted text.
		if (exportInfo == null)
		{
			out.println(data.getPageJavascripts());
			out.println(SCROLLTableScript);
			// The message string has single quotes swapped for double quotes, so it fits inside
			// the single-quoted alert argument.
			if (msgString.length() > 0) out.println(String.format("<script type='text/javascript'>alert('%s');</script>", msgString));
		}
		else
		{
			out.println(String.format("<p><pre>%s</pre></p>", msgString));
		}
		
		out.print("<style type='text/css'>\n");
		out.print("body { margin-top: 0px; }\n");
		out.print("table.grid tr:first { border-top: 3px solid black; }\n");
		out.print("table.grid table td { border: 0px; text-align: right;}\n");
		out.print("table.grid table td:first-child { text-align: left;}\n");
		out.println("th.head { border-left: 1px solid black; border-bottom: 2px solid black;\n" +
		            "          empty-cells: show; background-color: #6297ff; color: #000000;\n" +
		            "          padding: 0px 2px 0px 2px; vertical-align: middle;\n" +
					"          font-size: 10pt; }");
		
		// --------------------------------------------------------------------------------
		// ADD CELL Formatting Style Definitions
		// --------------------------------------------------------------------------------
		HTMLColumnSet[] htmlColSets = data.getHtmlColumnSets();
		// Each column gets the export info before it writes its CSS and cells. Passing null for
		// the page also clears an export setting left on the same columns by an earlier export.
		for (HTMLColumnSet set : htmlColSets)
		{
			HTMLColumn[] htmlCols = set.getHTMLColumns();
			for (HTMLColumn col : htmlCols)
			{
				col.setExportInformation(exportInfo);
				out.print(col.getColumnFormatCssDefinition());
			}
		}
		out.print("</style>\n");
		
		out.print("</head>\n");
		
		out.print("<body class='yui-skin-sam'>\n");
		if (exportInfo == null)
		{
			String bodyText;
			try
			{
				// The column menu markup is only for the interactive page. On bad input its
				// messages go to the data and the body text stays empty.
				bodyText = ColumnMenuScripts.getBodySectionText(data);
			}
			catch (IncorrectInputException e)
			{
				data.addMessages(e.getMessages());
				bodyText = "";
			}
			out.println(bodyText);
		}
		// There is no engine when the design had no included columns; the page then has no table.
		if (data.getReportEngine() != null)
		{
			try
			{
				printTableHTML(out, fromHit, toHit, data);
			}
			catch (Exception e)
			{
				// Closes the output before rethrowing as Error. If closing fails too, the original
				// stack trace is printed.
				try { out.close(); } catch (Throwable t) { e.printStackTrace(); }
				throw new Error(e);
			}
		}
		out.println("</body>\n");
		out.println("</html>\n");

		out.close();
	}

	// ----------------------------------------------------------------------
	private void exportSDFile(	ExportInformation exportInfo, TableOutputData data, HttpServletResponse res)
	throws Exception
	{
		// Sets the download headers, then writes every hit as SD records with no newline
		// replacement and one field per column.
		res.setContentType(exportInfo.getMimeType());
		res.addHeader("Content-Disposition", exportInfo.getContentDisposition("AEREA_SearchResults"));
		
		PrintWriter out = res.getWriter();
		compileSDFData(out, null, exportInfo, data, false);
	}

	// ----------------------------------------------------------------------
	public void compileSDFData(	PrintWriter out, String newLineReplacement, ExportInformation exportInfo,
								TableOutputData data, boolean separateMultiValueColumns)
	throws IOException, Exception
	{
		// Writes one SD record per hit: the molfile first, then one "> <label>" field per
		// non-structure column, then "$$$$". An interrupted hit-list run ends the method quietly
		// with nothing written.
		try	{ if (!data.getCurrentHitList().hasCompletedExecution()) data.getCurrentHitList().runToCompletion(); }
		catch (InterruptedException e)
		{
			String s = "User interrupted data export.";
			LogHelper.LOG.info(s);
			return;
		}
		
		HTMLColumnSet[] htmlColSets = data.getHtmlColumnSets();

		// The first StructureHtmlCol found supplies each record's molfile and is left out of the
		// data fields. Every column gets the export info here.
		StructureHtmlCol molfileCol = null;
		for (HTMLColumnSet set : htmlColSets)
		{
			HTMLColumn[] htmlCols = set.getHTMLColumns();
			for (HTMLColumn col : htmlCols)
			{
				col.setExportInformation(exportInfo);
				
				if (col instanceof StructureHtmlCol && molfileCol == null) molfileCol = (StructureHtmlCol) col;
			}
		}
		
		ReportEngine reportEngine = data.getReportEngine();
		assert reportEngine != null;

		// All hits from 0 up to the known hit count are written, not just the page range.
		int fromHitIndex = 0;
		int toHitIndex = data.getCurrentHitList().getKnownHitNumber();
		
		// The engine and columns on data hold per-hit state. The HTML and delimited paths lock the
		// same object, so two outputs cannot mix their data.
		synchronized (data)
		{
			reportEngine.execute(fromHitIndex, toHitIndex);
			// Stays 0: column data is cleared for each hit, so each hit's rows start again at row
			// 0.
			int rowIndex = 0;
			while (reportEngine.hasNextHitDataNode())
			{
				// CREATE COLUMN DATA that are normally added when printing the TABLE
				// --------------------------------------------------------------------------------
				for (HTMLColumnSet set : htmlColSets)
				{
					HTMLColumn[] htmlCols = set.getHTMLColumns();
					// Clears the previous hit's cell data before the next hit is added.
					for (HTMLColumn col : htmlCols)	col.deleteData();
				}
				Map<Integer,List<HTMLColumn>> htmlColsByEngineNodeMap = data.getHtmlColsByEngineNodeMap();
				
				DataNode hitDataNode = reportEngine.getNextHitDataNode();
				// The number of table rows this hit spans, taken from its deepest grouped
				// descendants.
				int maxRows = hitDataNode.getMaxGroupDescendentCount();
				
				// Columns of the hit's own engine node get one cell spanning all rows, with no
				// border. Child nodes are spread over the rows by addDataToChildren.
				List<HTMLColumn> oneHTMLColList = htmlColsByEngineNodeMap.get(hitDataNode.getEngineNodeIndex());
				if (oneHTMLColList != null)
				{
					for (int i=0; i<oneHTMLColList.size(); i++)
						oneHTMLColList.get(i).addData(rowIndex, hitDataNode, maxRows, null);
				}
				addDataToChildren(hitDataNode, rowIndex, maxRows, htmlColsByEngineNodeMap);
				// --------------------------------------------------------------------------------

		    	StringBuilder sb = new StringBuilder(20000);
				// With separateMultiValueColumns each label of a column becomes its own field;
				// otherwise the column gives one field whose row values are joined with "|".
				for (HTMLColumnSet set : htmlColSets)
				{
					HTMLColumn[] htmlCols = set.getHTMLColumns();
					for (HTMLColumn col : htmlCols)
					{
						if (col != molfileCol)
						{
							if (separateMultiValueColumns)
							{
								String[] labels = col.getColumnLabels();
								String[] fldVals = getSDFFieldValues(maxRows, col, labels.length, newLineReplacement);
								for (int i=0; i<labels.length; i++)
									addSDFField(sb, set.getColumnSetLabel(), labels[i], fldVals[i]);
							}
							else
							{
								String fldVal = getSDFFieldValue(maxRows, col);
								addSDFField(sb, set.getColumnSetLabel(), col.getColumnLabel(), fldVal);
							}
						}
					}
				}
				// Ends the record's data block; the molfile and fields are printed below.
				sb.append("$$$$\n");
				
				// Written when the design has no structure column, so every record still begins
				// with a molecule block.
				String mol = "\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END";	// Default if there is no molecule
				if (molfileCol != null) mol = molfileCol.getFirstMolfile(maxRows);
				out.print(mol);
				// Makes sure the first field header starts on a new line after the molfile.
				if (!mol.endsWith("\n")) out.println();
				out.print(sb.toString());
			}
			// Closed once, after all hits have been written.
			reportEngine.closeSelecter();
		}
	}

	// ----------------------------------------------------------------------
	private static String[] getSDFFieldValues(int maxRows, HTMLColumn col, int length, String newLineReplacement)
	{
		// Builds one string per label by joining each row's values with "|". A row is skipped for
		// every label only when all its values are empty, so positions stay aligned across labels.
		// Rows ["a",""], ["",""], ["b","c"] give "a|b" and "|c".
		StringBuilder fldVals[] = new StringBuilder[length];
		for (int i=0; i<length; i++) fldVals[i] = new StringBuilder(50);
		for (int iRow=0; iRow<maxRows; iRow++)
		{
			String[] values = col.getMultiValueCellTextContent(iRow, false);
			
			boolean hasValue = false;
			for (int i=0; i<length; i++)
			{
				String v = values[i];
				// Checks only whether the row has any non-empty value; nothing is appended in this
				// loop.
				if (v.length() > 0) hasValue = true;
			}
			
			if (hasValue)	// only add the values if at least one value is not empty
			{
				for (int i=0; i<length; i++)
				{
					String v = values[i];
					// Line breaks are replaced in each value before joining, so one value cannot
					// spread over several SD lines.
					if (newLineReplacement != null) v = NEWLinePattern.matcher(v).replaceAll(newLineReplacement);
					StringBuilder fldVal = fldVals[i];
					fldVal.append(v);
					fldVal.append(TEXTSeparator);
				}
			}
		}
		
		// remove the last TEXTSeparator
		String[] ret = new String[length];
		for (int i=0; i<length; i++)
		{
			StringBuilder fldVal = fldVals[i];
			// Cuts exactly one trailing separator, and only if something was appended; with no
			// rows the result is "".
			if (fldVal.length() > 0) fldVal.setLength(fldVal.length() - TEXTSeparator.length());
			ret[i] = fldVal.toString();
		}
		
		return ret;
	}

	// ----------------------------------------------------------------------
	private static String getSDFFieldValue(int maxRows, HTMLColumn col)
	{
		// Joins the non-empty cell texts of all rows with "|". Empty rows are dropped, so row
		// texts "x", "", "y" give "x|y".
		StringBuilder fldVal = new StringBuilder(200);
		for (int iRow=0; iRow<maxRows; iRow++)
		{
			String text = col.getCellTextContent(iRow, false);

			if (text.length() > 0)
			{
				if (fldVal.length() > 0) fldVal.append(TEXTSeparator);
				fldVal.append(text);
			}
		}

		return fldVal.toString();
	}	

	// ----------------------------------------------------------------------
	@SuppressWarnings("unused")
	private static String[] getSDFFieldValues_with_Empty(int maxRows, HTMLColumn col, int length, String newLineReplacement)
	{
		// Keeps empty values in place, so row position is preserved, then strips every trailing
		// separator. Rows "a", "", "" give "a||" and then "a".
		StringBuilder fldVals[] = new StringBuilder[length];
		for (int i=0; i<length; i++) fldVals[i] = new StringBuilder(50);
		for (int iRow=0; iRow<maxRows; iRow++)
		{
			String[] values = col.getMultiValueCellTextContent(iRow, false);
			
			for (int i=0; i<length; i++)
			{
				String v = values[i];
				if (newLineReplacement != null) v = NEWLinePattern.matcher(v).replaceAll(newLineReplacement);
				StringBuilder fldVal = fldVals[i];
				fldVal.append(v);
				fldVal.append(TEXTSeparator);
			}
		}
		
		// remove ALL the last TEXTSeparator
		String[] ret = new String[length];
		for (int i=0; i<length; i++)
		{
			StringBuilder fldVal = fldVals[i];
			while (endsWith(fldVal, TEXTSeparator))
			{
				fldVal.setLength(fldVal.length() - TEXTSeparator.length());
			}
			ret[i] = fldVal.toString();
		}

		return ret;
	}
	
	// ----------------------------------------------------------------------
	@SuppressWarnings("unused")
	private static String getSDFFieldValue_with_Empty(int maxRows, HTMLColumn col)
	{
		// Single-value form of the above: texts "", "b", "" give "|b||" and then "|b".
		StringBuilder fldVal = new StringBuilder(200);
		for (int iRow=0; iRow<maxRows; iRow++)
		{
			String text = col.getCellTextContent(iRow, false);

			fldVal.append(text).append(TEXTSeparator);
		}

		// remove ALL the last TEXTSeparator
		while (endsWith(fldVal, TEXTSeparator))
		{
			fldVal.setLength(fldVal.length() - TEXTSeparator.length());
		}

		return fldVal.toString();
	}	

	// ----------------------------------------------------------------------
	private static boolean endsWith(StringBuilder fldVal, String str)
	{
		// check the end of the string builder
		
		int startPos = fldVal.length() - str.length();
		// A builder shorter than str cannot end with it. Otherwise the last str.length()
		// characters are compared one by one.
		if (startPos < 0) return false;
		
		for (int i=0; i<str.length(); i++)
		{
			if (fldVal.charAt(startPos+i) != str.charAt(i)) return false;
		}
		return true;
	}
	
	// ----------------------------------------------------------------------
	private static void addSDFField(StringBuilder sb, String columnSetLabel, String columnLabel, String fldVal)
	{
		// Empty values produce no field at all. The header joins the set label and column label
		// with '_' when the set label is not empty: set "Assay" and column "IC50" give ">
		// <Assay_IC50>", then the value, then a blank line.
		if (fldVal.length() > 0)
		{
			sb.append("> <");
			if (columnSetLabel.length() > 0) sb.append(columnSetLabel).append('_');
			sb.append(columnLabel).append(">\n").append(fldVal.toString()).append("\n\n");
		}
	}
	
	// ----------------------------------------------------------------------
	private void exportDelimitedFile(	ExportInformation exportInfo, TableOutputData data,
										HttpServletResponse res, boolean doMultiplex)
	throws Exception
	{
		// Writes a tab-separated file; line breaks inside cells become "; " so each table row
		// stays on one line.
		res.setContentType(exportInfo.getMimeType());
		res.addHeader("Content-Disposition", exportInfo.getContentDisposition("AEREA_SearchResults"));

		PrintWriter out = res.getWriter();
		compileDelimitedData("\t", "; ", out, exportInfo, data, false, doMultiplex);
	}

	// ----------------------------------------------------------------------
	/**
	 * Writes the table into <b>out</b> using the specified delimiter.
	 */
	public void compileDelimitedData(String delimiter, String newLineReplacement, PrintWriter out,
	                                 ExportInformation exportInfo, TableOutputData data, boolean separateMultiValueColumns, boolean doMultiplex)
	throws Exception
	{
		// Writes a header line of column labels, then one line per table row of every hit. An
		// interrupted hit-list run returns before anything is written.
		try	{ if (!data.getCurrentHitList().hasCompletedExecution()) data.getCurrentHitList().runToCompletion(); }
		catch (InterruptedException e)
		{
			String s = "User interrupted data export.";
			LogHelper.LOG.info(s);
			return;
		}
		
		assert exportInfo != null : "ExportInformation is missing.";
		
		HTMLColumnSet[] htmlColSets = data.getHtmlColumnSets();
	    // Reused for the header and then cleared for each data line.
	    StringBuilder sbLine = new StringBuilder(1000);
		for (HTMLColumnSet set : htmlColSets)
		{
			HTMLColumn[] htmlCols = set.getHTMLColumns();
			for (int i=0; i<htmlCols.length; i++)
			{
				htmlCols[i].setExportInformation(exportInfo);
				// Structure columns are skipped here and in the data rows, so header and data
				// columns stay aligned.
				if (htmlCols[i] instanceof StructureHtmlCol) continue;
				
				String prefix;
			    // The set label plus a space goes before each column label, giving for example
			    // "Assay IC50".
			    if (set.getColumnSetLabel().length() > 0) prefix = set.getColumnSetLabel() + ' ';
			    else prefix = "";
			    
				if (separateMultiValueColumns)
				{
					for (String l : htmlCols[i].getColumnLabels())
					    sbLine.append(prefix).append(l).append(delimiter);
				}
				else sbLine.append(prefix).append(htmlCols[i].getColumnLabel()).append(delimiter);
			}
		}
		// Removes the trailing delimiter. With no columns the header is just a newline.
		if (sbLine.length() > 0) sbLine.setLength(sbLine.length() - delimiter.length());
		sbLine.append('\n');
		out.print(sbLine.toString());	
		
		ReportEngine reportEngine = data.getReportEngine();
		assert reportEngine != null;

		int fromHitIndex = 0;
		int toHitIndex = data.getCurrentHitList().getKnownHitNumber();
		
		synchronized (data)
		{
			// The locking and per-hit data filling match compileSDFData, covering all hits.
			reportEngine.execute(fromHitIndex, toHitIndex);
			int rowIndex = 0;
			while (reportEngine.hasNextHitDataNode())
			{
				// CREATE COLUMN DATA that are normally added when printing the TABLE
				// --------------------------------------------------------------------------------
				for (HTMLColumnSet colSet : htmlColSets) colSet.deleteAllColumnData();
				Map<Integer,List<HTMLColumn>> htmlColsByEngineNodeMap = data.getHtmlColsByEngineNodeMap();
				
				DataNode hitDataNode = reportEngine.getNextHitDataNode();
				int maxRows = hitDataNode.getMaxGroupDescendentCount();
				
				List<HTMLColumn> oneHTMLColList = htmlColsByEngineNodeMap.get(hitDataNode.getEngineNodeIndex());
				if (oneHTMLColList != null)
				{
					for (int i=0; i<oneHTMLColList.size(); i++)
						oneHTMLColList.get(i).addData(rowIndex, hitDataNode, maxRows, null);
				}
				addDataToChildren(hitDataNode, rowIndex, maxRows, htmlColsByEngineNodeMap);
				// --------------------------------------------------------------------------------

				for (int iRow=0; iRow<maxRows; iRow++)
				{
					// Each hit gives maxRows lines, so a hit that spans 3 rows writes 3 lines.
					sbLine.setLength(0);
					for (HTMLColumnSet set : htmlColSets)
					{
						HTMLColumn[] htmlCols = set.getHTMLColumns();
						for (HTMLColumn col : htmlCols)
						{
							if (col instanceof StructureHtmlCol) continue;
							
							if (separateMultiValueColumns)
							{
								for (String v : col.getMultiValueCellTextContent(iRow, doMultiplex))
								    sbLine.append(v).append(delimiter);
							}
							else sbLine.append(col.getCellTextContent(iRow, doMultiplex)).append(delimiter);
						}
					}
					// Drops the delimiter left after the last cell of the line.
					if (sbLine.length() > 0) sbLine.setLength(sbLine.length() - delimiter.length());    // remove the last delimiter
					if (newLineReplacement != null)
					{
						// The whole joined line is searched for CR/LF runs; tabs are not matched,
						// so the delimiter survives.
						String line = NEWLinePattern.matcher(sbLine).replaceAll(newLineReplacement);
						out.println(line);
					}
					else out.println(sbLine.toString());
				}
			}
			// Released after the last hit, still inside the lock.
			reportEngine.closeSelecter();
		}
	}

	// ----------------------------------------------------------------------
	// returns the list of report definition for this generator given the input data.
	@Override public ReportDefinition[] getReportDefinitions(ReportingDataInterface rData)
	{
		// Only these three data types get definitions; the casts below treat each of them as
		// DRReportData. The list order is the temporary design, then official, private and public
		// designs.
		if (rData instanceof QueryBuilderData ||
		    rData instanceof TableDesignerData ||
		    rData instanceof TableOutputData)
		{
			List<ReportDefinition> rdList = new ArrayList<ReportDefinition>();
			// getReportDefinition returns the temporary-report definition for "-1" without a
			// database lookup.
			rdList.add(getReportDefinition(TableDesign.TEMPORARYDesignId));	// the default format of the tree
			getOfficialDesigns((DRReportData) rData, rdList);
			getPrivateDesigns((DRReportData) rData, rdList);
			getPublicDesigns((DRReportData) rData, rdList);
			
			return rdList.toArray(new ReportDefinition[rdList.size()]);
		}
		else return new ReportDefinition[0];
	}
	
	private void getOfficialDesigns(DRReportData rData, List<ReportDefinition> rdList)
	{
		// Record column 0 is the design name, 1 its key and 2 the privilege name. A null result
		// adds nothing.
		Record[] recs = TableDesignSavingHandler.getOfficialDesignRecords(rData);
		if (recs == null) return;
		
		for (Record rec : recs)
		{
			String designName = rec.getString(0);
			String designPK = rec.getString(1);
			String priviName = rec.getString(2);

			ReportDefinition rd = new ReportDefinition(getGeneratorID(), designPK, designName,
			                                           "n/a", ReportDefinition.AccessLevel.OFFICIAL,
			                                           priviName);
			rdList.add(rd);
		}
	}

	private void getPrivateDesigns(DRReportData rData, List<ReportDefinition> rdList)
	{
		// Private designs carry "n/a" as owner and no privilege name.
		Record[] recs = TableDesignSavingHandler.getPrivateDesignRecords(rData);
		if (recs == null) return;

		for (Record rec : recs)
		{
			String designName = rec.getString(0);
			String designPK = rec.getString(1);

			ReportDefinition rd = new ReportDefinition(getGeneratorID(), designPK, designName,
			                                           "n/a", ReportDefinition.AccessLevel.PRIVATE,
			                                           null);
			rdList.add(rd);
		}
	}

	private void getPublicDesigns(DRReportData rData, List<ReportDefinition> rdList)
	{
		// Public designs also carry the owner name from record column 3.
		Record[] recs = TableDesignSavingHandler.getPublicDesignRecords(rData);
		if (recs == null) return;

		for (Record rec : recs)
		{
			String designName = rec.getString(0);
			String designPK = rec.getString(1);
			String priviName = rec.getString(2);
			String ownerName = rec.getString(3);

			ReportDefinition rd = new ReportDefinition(getGeneratorID(), designPK, designName,
			                                           ownerName, ReportDefinition.AccessLevel.PUBLIC,
			                                           priviName);
			rdList.add(rd);
		}
	}

	public ReportDefinition[] getAllReportDefinitions() { return null; }
	
	//==========================================================================================================
	// ABSTRACT METHODS FROM ESTABLISHING EVENT HANDLING
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public boolean handleEvent(	TableOutputData data, HttpServletRequest req, HttpServletResponse res, String event)
	throws IOException, ServletException
	{
		if ("sortHits".equals(event))
		{
			// Reads which engine node and field to sort by. Integer.parseInt throws
			// NumberFormatException if the node index parameter is missing or not a number.
			String enNodeIdx = req.getParameter(_ENGINE_NODE_INDEX_);
			String fieldId = req.getParameter(_FIELD_ID_);
			String sortOption = req.getParameter(_SORT_OPTION_);
			SortOption option = SortOption.toSortOption(sortOption);
			assert option != null;
			
			HitList hitlist = data.getCurrentHitList();
			int hitLevelIndex = data.getHitLevelIndex();
			int engineNodeIdx = Integer.parseInt(enNodeIdx);
			ReportEngine engine = data.getReportEngine();
			// The engine supplies the sort column, the hit key column, and the from and where
			// parts the hit list needs for sorting.
			String sortColumn = engine.getSortColumnName(engineNodeIdx, fieldId);
			boolean isGrouped = engine.isGrouped(engineNodeIdx);
			String hitKeyColumn = engine.getHitKeyColumnName(engineNodeIdx, hitLevelIndex);
			String from = engine.getFromClause(engineNodeIdx, fieldId, hitLevelIndex);
			String where = engine.getSortWhereClause(engineNodeIdx, fieldId);
			try
			{
				// After sorting, the navigator goes back to the first hit so the new first page is
				// shown.
				hitlist.executeSorting(sortColumn, isGrouped, option, hitKeyColumn, from, where);
				data.getNavigatorData().setFirstHitOnPage(0);
			}
			catch (InterruptedException e)
			{
				LogHelper.LOG.info("Sorting was interrupted by user request.");
				// An interrupted sort returns true without rendering anything.
				return true;
			}
			
			@SuppressWarnings("unchecked")
			EventHandler<ReportOutputDataInterface> eh = (EventHandler<ReportOutputDataInterface>) data.getEventHandler(data.getFrame("sf"));
			eh.handleEvent(data, req, res, event);
			return true;
		}
		else if ("rmHits".equals(event))
		{
			// Same flow as sortHits, but removes hits and passes the resulting message to the
			// page. It reuses the sort where clause from the engine.
			String enNodeIdx = req.getParameter(_ENGINE_NODE_INDEX_);
			String fieldId = req.getParameter(_FIELD_ID_);
			String rmOption = req.getParameter(_REMOVE_OPTION_);
			RemoveOption option = RemoveOption.toRemoveOption(rmOption);
			assert option != null;
			
			HitList hitlist = data.getCurrentHitList();
			int hitLevelIndex = data.getHitLevelIndex();
			int engineNodeIdx = Integer.parseInt(enNodeIdx);
			ReportEngine engine = data.getReportEngine();
			String rmColumn = engine.getRemoveHitsColumnName(engineNodeIdx, fieldId);
			String hitKeyColumn = engine.getHitKeyColumnName(engineNodeIdx, hitLevelIndex);
			String from = engine.getFromClause(engineNodeIdx, fieldId, hitLevelIndex);
			String where = engine.getSortWhereClause(engineNodeIdx, fieldId);
			try
			{
				Message msg = hitlist.executeRemove(rmColumn, option, hitKeyColumn, from, where);
				data.addMessage(msg);
				data.getNavigatorData().setFirstHitOnPage(0);
			}
			catch (InterruptedException e)
			{
				LogHelper.LOG.info("Remove was interrupted by user request.");
				return true;
			}
			
			@SuppressWarnings("unchecked")
			EventHandler<ReportOutputDataInterface> eh = (EventHandler<ReportOutputDataInterface>) data.getEventHandler(data.getFrame("sf"));
			eh.handleEvent(data, req, res, event);
			return true;
		}
		else
		{
			// For "exprt" a known toApplication value builds an ExportInformation. An unknown one
			// adds an error message and leaves info null, so the interactive page is shown with
			// that message. Any other event just renders the page again.
			ExportInformation info = null;
			if ("exprt".equals(event))
			{
				String val = req.getParameter("toApplication");
				ExportInformation.Application application = ExportInformation.Application.toApplication(val);
				if (application == null)
				{
					String s = val + ": Unknown export application. See enum in ExportInformation.Application.";
					data.addMessage(new Message(s, Message.Level.ERROR, null));
				}
				else info = new ExportInformation(data.getServerUrl(), application);
			}
			
			outputDefaultPage(info, data, res);
		}
		
		return true;
	}

	// ----------------------------------------------------------------------
	// collects all messages (levels in reverse order) into one JavaScript string and clears the message list
	private static String getMessageJSString(TableOutputData data)
	{
		// Lists messages grouped by level, walking the enum from its last constant to its first.
		// Each message becomes "LEVEL: text\n" with the newline written as the escape \n. The list
		// is cleared afterwards.
		List<Message> mList = data.getMessages();
		if (mList.size() == 0) return "";

		StringBuilder sb = new StringBuilder(mList.size() * 100);
		Message.Level[] levels = Message.Level.values();
		for (int i=levels.length-1; i>=0; i--)
		{
			Message.Level lvl = levels[i];
			for (Message m : mList)
			{
				if (m.getLevel() != lvl) continue;
				// Single quotes become double quotes and '<' becomes \x3C, so the text can neither
				// end the quoted alert argument nor close the script tag: "it's <b>" becomes "it"s
				// \x3Cb>".
				String ms = m.getText().replace('\'', '"').replace("\n", "\\n").replace("<", "\\x3C");
				sb.append(String.format("%s: %s\\n", lvl.toString(), ms));
			}
		}
		data.clearMessageList();
		return sb.toString();
	}

	@Override public ReportDefinition getReportDefinition(String defId)
	{
		// Any id other than "-1" must parse as a long, or Long.valueOf throws. The design name is
		// read from the first record of a lookup by id.
		if ("-1".equals(defId)) return new ReportDefinition(getGeneratorID(), defId, "Temporary Report");

		Selecter selecter = Selecter.factory(TableDesignSavingHandler.SELDesignById);
		selecter.select(Long.valueOf(defId));
		assert selecter.hasNext() : "Should not happened.";
		Record rec = selecter.next();
		selecter.close();

		return new ReportDefinition(getGeneratorID(), defId, rec.getString(0));
	}

	// replaces the event handler of the tool bar frame by the table tool bar handler
	@Override
	public Map<Frame, EventHandler<? extends ReportOutputDataInterface>> getEventHandlers(String managerId)
	{
		// Edits the inherited map in place: the handler of the frame with id "tf" is replaced and
		// the map returned. The method throws Error when no such frame exists.
		Map<Frame, EventHandler<? extends ReportOutputDataInterface>> eHandlers = super.getEventHandlers(managerId);
		String toolBarFrameId = "tf";
		Iterator<Frame> frames = eHandlers.keySet().iterator();
		while (frames.hasNext())
		{
			Frame frame = frames.next();
			if (frame.getId().equals(toolBarFrameId))
			{
				eHandlers.put(frame, TABLEToolBarHandler);
				return eHandlers;
			}
		}
		throw new Error("Should not happen! DEFAULTToolBar not found!");
	}
	
	
    public static void addReportEngineTo(TableOutputData data)
	{
    	// Builds the engine nodes and HTML columns for the design. Each included column set
    	// becomes one engine node. Loose columns are grouped by node id, with the suffix added
    	// when aggregated, and each group gets one engine node. Results are stored on data.
    	TableDesign tableDesign = data.getTableDesign(data.getUser());
	    // With nothing included, a warning is added and no ReportEngine is set by this call.
	    if (!tableDesign.hasIncludedDesignObjects())
	    {
	    	String s = "Table design does not have any column.";
	    	data.addMessage(new Message(s, Message.Level.WARNING, null));
	    	return;
	    }
	    // Unsaved changes only produce a warning; the engine is still built from the current
	    // design.
	    if (tableDesign.hasChanges())
	    {
	    	String s = "Table design has changes that are not saved.";
	    	data.addMessage(new Message(s, Message.Level.WARNING, null));
	    }

	    HitList hitlist = data.getCurrentHitList();
		int hitLevelIndex = data.getHitLevelIndex();
	    // ----------------------------------------------------------------------------
	    // CREATE REPORT ENGINE NODES.
	    List<HTMLColumnSet> htmlColSetList = new ArrayList<HTMLColumnSet>();
	    // A running index over all HTML columns in design order, passed to the column factory.
	    int htmlColIndx = 0;
	    List<EngineNode> engineNodeList = new ArrayList<EngineNode>();
	    // The next free engine node index, shared by column sets and loose-column groups.
	    Integer engineNodeIndex = 0;
	    
	    // create the list of html columns per engine node
	    Map<Integer,List<HTMLColumn>> htmlColListByEngineNodeMap = new HashMap<Integer,List<HTMLColumn>>();
	    // Stored on data before it is filled; the entries added below land in the same map.
	    data.setHtmlColsByEngineNodeMap(htmlColListByEngineNodeMap);
	    
	    // column set for the columns that are not attached to any column sets, but might be used in aggregations
	    Map<String,List<ColumnInterface>> designColsByNodeIDMap = new HashMap<String,List<ColumnInterface>>();
	    // Remembers the engine node index reserved for each loose-column key.
	    Map<String,Integer> engineNodeIndexByNodeIDMap = new HashMap<String,Integer>();
	    for (int i=0; i<tableDesign.getDesignObjectCount(); i++)
	    {
	    	DesignObjectInterface obj = tableDesign.getDesignObject(i);
	    	if (obj.isIncluded())
	    	{
	    		if (obj.isColumnSet())
	    		{
	    			// A column set gets its own engine node, and its included report columns
	    			// become HTML columns at positions 0, 1, 2… within that node.
	    			ColumnSet colSet = (ColumnSet) obj;
	    			EngineNode engineNode = new EngineNode(engineNodeIndex, colSet);
	    			engineNodeList.add(engineNode);
	    			
	    			List<HTMLColumn> htmlColsOfOneENode = new ArrayList<HTMLColumn>();
	    			
	    			List<ColumnInterface> reportCols = colSet.getIncludedReportColumns();
	    			// A set with no included report columns still uses up an index and gets an
	    			// empty list, but no HTMLColumnSet, so it adds no table columns.
	    			if (reportCols.size() > 0)
	    			{
	    				for (int j=0; j<reportCols.size(); j++)
	    				{
	    					HTMLColumn htmlCol = HTMLColumnFactory.create(data, engineNodeIndex, j,
	    					                                              reportCols.get(j), htmlColIndx++);
	    					htmlColsOfOneENode.add(htmlCol);
	    				}
		    			// Post-increment: the map key is the current index, and the counter then
		    			// moves on.
		    			htmlColListByEngineNodeMap.put(engineNodeIndex++, htmlColsOfOneENode);
	    				HTMLColumn htmlColsOfOneSet[] = htmlColsOfOneENode.toArray(
	    					new HTMLColumn[htmlColsOfOneENode.size()]);
	    				HTMLColumnSet set = new HTMLColumnSet(colSet, htmlColsOfOneSet);
	    				htmlColSetList.add(set);
	    			}
	    			else htmlColListByEngineNodeMap.put(engineNodeIndex++, htmlColsOfOneENode);
	    		}
	    		else	// ColumnInterface
	    		{
	    			// Each loose column becomes its own one-column HTMLColumnSet with no
	    			// ColumnSet, but columns with the same key share an engine node. With the
	    			// counter at 2, A(n1), B(n1, aggregated) and C(n1) go to nodes 2, 3 and 2, at
	    			// positions 0, 0 and 1.
	    			ColumnInterface col = (ColumnInterface) obj;
	    			String nodeId = col.getNodeId();
	    			if (col.enabledAggregation()) nodeId += GROUPNodeSuffix;
	    			List<ColumnInterface> cols = designColsByNodeIDMap.get(nodeId);
	    			if (cols == null)
	    			{
	    				cols = new ArrayList<ColumnInterface>();
	    				designColsByNodeIDMap.put(nodeId, cols);
	    				engineNodeIndexByNodeIDMap.put(nodeId, engineNodeIndex);
	    				// create one HTML column list for this engine node
	    				htmlColListByEngineNodeMap.put(engineNodeIndex, new ArrayList<HTMLColumn>());
	    				engineNodeIndex++;
	    			}
	    			
	    			cols.add(col);
	    			Integer myEngineNodeIndex = engineNodeIndexByNodeIDMap.get(nodeId);
	    			HTMLColumn htmlCol = HTMLColumnFactory.create(data, myEngineNodeIndex, cols.size()-1,
	    						                                  col, htmlColIndx++);
	    			HTMLColumnSet set = new HTMLColumnSet(null, new HTMLColumn[] { htmlCol });
	    			htmlColSetList.add(set);

	    			List<HTMLColumn> oneENHtmlColList = htmlColListByEngineNodeMap.get(myEngineNodeIndex);
	    			oneENHtmlColList.add(htmlCol);
	    		}
	    	}
	    }
	    
	    // create the HTMLColumnSet[] and a new Java Script definition.
	    HTMLColumnSet[] sets = htmlColSetList.toArray(new HTMLColumnSet[htmlColSetList.size()]);
	    // Stored in design order; this order fixes the column order in every output.
	    data.setHTMLColumnSets(sets);

	    // Column scripts plus the column menu head section, written into the interactive page's
	    // head.
	    String script = HTMLColumnSet.getPageJavaScripts(sets) + '\n' + ColumnMenuScripts.HEADSectionText + '\n';
	    data.setPageJavascripts(script);
	    
	    // create the engine node for the columns
	    if (designColsByNodeIDMap.size() > 0)
	    {
	    	try
	    	{
	    		createEngineNodesForDesignColumns(tableDesign, engineNodeList,
	                                              designColsByNodeIDMap, engineNodeIndexByNodeIDMap,
	                                              data.getUser());
	    	}
	    	catch (IncorrectInputException e) { data.addMessages(e.getMessages()); }
	    }
	    
	    EngineNode en[] = engineNodeList.toArray(new EngineNode[engineNodeList.size()]);
	    // The engine receives the nodes, the design tree, the current hit list, the hit level and
	    // the user.
	    data.setReportEngine(new ReportEngine(en, tableDesign.getTree(), hitlist, hitLevelIndex, data.getUser()));
	}
	
	private static void createEngineNodesForDesignColumns(
		TableDesign tableDesign, List<EngineNode> engineNodeList, Map<String,List<ColumnInterface>> designColsByNodeIdMap,
		Map<String,Integer> engineNodeIndexByNodeIdMap, User user)
	throws IncorrectInputException
	{
		// For each loose-column group, builds a ColumnSet for the node id and gives it the group's
		// columns. Columns in one group share the aggregation flag, because the flag is part of
		// the key, so the first column's flag rebuilds the key. A factory failure is turned into
		// Error.
		Iterator<List<ColumnInterface>> it = designColsByNodeIdMap.values().iterator();
		while(it.hasNext())
		{
			List<ColumnInterface> prepCols = it.next();
			String nodeId = prepCols.get(0).getNodeId();
			
			ColumnSet colSet;
			try { colSet = DesignObjectFactory.create(nodeId, tableDesign.getTree(), user); }
			catch (IncorrectInputException e)
			{
				e.printStackTrace();
				throw new Error("Should not happened.");
			}
			colSet.setColumns(prepCols);
			
			if (prepCols.get(0).enabledAggregation()) nodeId += GROUPNodeSuffix;
			Integer engineNodeIndex = engineNodeIndexByNodeIdMap.get(nodeId);
			assert engineNodeIndex != null;

			EngineNode engineNode = new EngineNode(engineNodeIndex, colSet);
			engineNodeList.add(engineNode);
		}
	}
	
	/**
	 * Writes two header rows: "#" and the column-set heads, then the column heads. The output is
	 * flushed before the engine runs, so the header can reach the client before the rows.
	 */
	private static void printTableHTML(	OutputterInterface out, int fromHitIndex, int toHitIndex, TableOutputData data)
	throws Exception
	{
		// PRINT HTML TABLE
		out.print("<table id='drTable' class='");
		out.print(CSS_TABLE);
		out.println("'>");
		
		// HEAD SECTION ---------------------------------------
		// non aggregated columns
		out.println("<thead><tr>");
		out.println(HTMLColumn.compileColumnHead("#"));

		HTMLColumnSet[] htmlColSets = data.getHtmlColumnSets();
	    for (HTMLColumnSet set : htmlColSets) out.println(set.getColumnSetHead());
	    
	    // colmn heads
	    out.println("</tr><tr>");
	    for (HTMLColumnSet set : htmlColSets)
	    {
	        out.println(set.getAllColumnHeadHTML());
	    }
	
	    // BODY SECTION ---------------------------------------
	    out.println("</tr></thead><tbody>");
	    out.flush();
	
	    // Locks data for the same reason as the export paths.
	    synchronized (data)
	    {
	    	// EXECUTE THE ENGINE
		    ReportEngine reportEngine = data.getReportEngine();
		    assert reportEngine != null;
		    reportEngine.execute(fromHitIndex, toHitIndex);
	
		    // PRINT DATA (one full data row per iteration)
		    Map<Integer,List<HTMLColumn>> htmlColsByEngineNodeMap = data.getHtmlColsByEngineNodeMap();
		    // show hit index in first cell
		    int hitNo = fromHitIndex;
		    // Always 0, because column data is cleared for each hit.
		    int rowIndex = 0;
		    while (reportEngine.hasNextHitDataNode())
		    {
			    // ========================================================================
			    // CREATE COLUMN DATASETS
			    // ========================================================================
			    // delete column data from previous iteration
			    for (HTMLColumnSet colSet : htmlColSets) colSet.deleteAllColumnData();

			    // get the next hit.
			    DataNode hitDataNode = reportEngine.getNextHitDataNode();
			
			    // -------------------------------------------------------------------------------------------------
			    // for each ENodes create its HTML column data
			    // -------------------------------------------------------------------------------------------------
			    int maxRows = hitDataNode.getMaxGroupDescendentCount();

			    // for each column of the node a TD will be create. Same for the TR
			    // --------------------------------------------------------------------------------
			    HTMLColumn.TDBorderCss border = HTMLColumn.TDBorderCss.NONE;
			    // Columns of the hit's own engine node get no border, since they span all of the
			    // hit's rows.
			    List<HTMLColumn> oneHTMLColList = htmlColsByEngineNodeMap.get(hitDataNode.getEngineNodeIndex());
			    if (oneHTMLColList != null)
			    {
			    	for (int i=0; i<oneHTMLColList.size(); i++)
			    		oneHTMLColList.get(i).addData(rowIndex, hitDataNode, maxRows, border);
			    }
			    addDataToChildren(hitDataNode, rowIndex, maxRows, htmlColsByEngineNodeMap);
			    // --------------------------------------------------------------------------------
			    // ========================================================================
		
			    // ========================================================================
			    // CREATE COLUMN CONTENT
			    // ========================================================================
			    // iterate through the rows first and create the columns
			    boolean first = true;
			    // One tr per row of the hit. Only the first tr is marked with CSS_TD_FIRST, and
			    // the first row also carries the hit number cell spanning maxRows rows.
			    for (int iRow=0; iRow<maxRows; iRow++)
			    {
			    	if (first)
			    	{
			    		out.println("<tr class='" + CSS_TD_FIRST + "'>");
					    first = false;
			    	}
			    	else out.println("<tr>");
	
			        if (iRow==0)
			        {
			            out.print("<td class='"); out.print("' rowspan='");
			            out.print(maxRows); out.print("'>");
			            // Pre-increment from fromHitIndex makes the number shown 1-based: hit
			            // index 40 is shown as 41.
			            out.print(++hitNo);
			            out.println("</td>");
			        }
			        
			        // Each column set writes its cells for row iRow.
			        for (HTMLColumnSet colSet : htmlColSets) out.print(colSet.getAllColumnCellHTML(iRow));
			    	out.println("</tr>");
			    }
			    // ========================================================================
		    }
		    out.println("</tbody></table>");
		    
		    // Released after the last hit, still inside the lock.
		    reportEngine.closeSelecter();
	    }
	}
	
	private static void addDataToChildren(DataNode parentNode, int startRowIndex, int parentRowspan,
	                                      Map<Integer,List<HTMLColumn>> htmlColListByEngineNodeMap)
	{
		// Each element is the list of child data nodes for one engine node. Each list is laid out
		// separately over the parent's row range.
		Iterator<List<DataNode>> childLists = parentNode.getChildren();
		while (childLists.hasNext())
		{
			List<DataNode> oneENDataNodeList = childLists.next();
			// add DataSet in one ENDataNodeList as different versions.
			// --------------------------------------------------------------------------------
			addDataToChildVersions(oneENDataNodeList, startRowIndex, parentRowspan, htmlColListByEngineNodeMap);
		}
	}
	
	private static void addDataToChildVersions(List<DataNode> dataNodeList, int startRowIndex, int parentRowspan,
	                                           Map<Integer,List<HTMLColumn>> htmlColListByEngineNodeMap)
	{
		// Stacks the children vertically. Each child takes its own descendant row count, starting
		// where the previous one ended, and the last child is stretched to the end of the parent's
		// span.
		int rowIndex = startRowIndex;
		for (int i=0; i<dataNodeList.size(); i++)
        {
            DataNode dataNode = dataNodeList.get(i);
            int rowSpan = dataNode.getMaxGroupDescendentCount();

            // make sure that the last child in the list contains the remaining rows
            if ((i+1 == dataNodeList.size()) && (rowIndex + rowSpan < startRowIndex + parentRowspan))
            {
                rowSpan = startRowIndex + parentRowspan - rowIndex;
            }
			
		    // add cell border definitions to emphaze multivalues in the data.
		    // --------------------------------------------------------------------------------
		    HTMLColumn.TDBorderCss border = HTMLColumn.TDBorderCss.NONE;
		    // Only nodes whose engine node has no children get borders. The first child gets FIRST
		    // unless it alone fills the span; the last child, or one that reaches the span end,
		    // gets LAST; any other gets MIDDLE. Three one-row children in a span of 3 give FIRST,
		    // MIDDLE and LAST.
		    if (!dataNode.engineNodeHasChildren())
		    {
		    	if (i == 0)
		    	{                                                   // not first AND not (first and last)
		    		if (rowIndex + rowSpan != startRowIndex + parentRowspan) border = HTMLColumn.TDBorderCss.FIRST;
		    	}
		    	else if (i+1 == dataNodeList.size()) border = HTMLColumn.TDBorderCss.LAST;
		    	else if (rowIndex + rowSpan == startRowIndex + parentRowspan) border = HTMLColumn.TDBorderCss.LAST;
		    	else border = HTMLColumn.TDBorderCss.MIDDLE;
		    }
		    // ---------------------------------------------------------------------------------------------------------
		    
		    List<HTMLColumn> oneHTMLColList = htmlColListByEngineNodeMap.get(dataNode.getEngineNodeIndex());
		    for (int j=0; j<oneHTMLColList.size(); j++)
		        oneHTMLColList.get(j).addData(rowIndex, dataNode, rowSpan, border);
		    // Grandchildren are laid out inside this child's own rows, from rowIndex over rowSpan.
		    if (dataNode.hasChildren())
		    {
		        addDataToChildren(dataNode, rowIndex, rowSpan, htmlColListByEngineNodeMap);
		    }

		    // The next child starts right after the rows this child took, including any stretch.
		    rowIndex += rowSpan;
		}
	}
	
}
