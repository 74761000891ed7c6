/*
 * Edits a column set in the table designer and routes each request either to the set itself or to
 * the one child handler held in currentHandler. While currentHandler is null, requests act on the
 * set: checkbox clicks include or exclude a column or switch aggregation or vertical display, each
 * answered with a small XML document, and submitInput rebuilds the included columns. openForm
 * installs a column handler and editRestriction installs a restriction handler; submitInput and
 * cancelInput clear it again. getCurrentDRHandler follows this chain so callers reach whichever
 * handler is active.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRHandlerInterface;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSet;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface;
import com.melbelor.reporting.drReport.tableReport.designer.view.ColumnSetForm;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ColumnSetHandler extends DesignObjectHandler
{

private static final long  serialVersionUID = 1L;
private ColumnSet columnSet;
/**
 * Null while the column set form itself is active; otherwise the column or restriction handler
 * that receives delegated requests until submitInput or cancelInput clears it.
 */
private DRHandlerInterface currentHandler;
	
/**
 * @param format ColumnSet
 * @param positionIndex Integer
 * @param user User
 * @throws IncorrectInputException
 */
protected ColumnSetHandler(ColumnSet format, int positionIndex, User user) throws IncorrectInputException
	{
	super(positionIndex);
	// All edits go to the object returned by getClone, and getDesignObject returns that object,
	// not the argument.
	columnSet = format.getClone(user);
	}
	
public boolean isColumSetHandler() { return true; }

public DesignObjectInterface getDesignObject() { return columnSet; }


public void handleBoxClick(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
	// With a child handler active, the click belongs to the child's form and is forwarded at the
	// end.
	if (currentHandler == null)
		{
		// boxId is a column position. For example, boxId=3 with boxChecked=true includes column 3
		// and writes <box><boxId>3</boxId><boxChecked>y</boxChecked></box>. A non-numeric boxId
		// makes Integer.parseInt throw NumberFormatException before anything is written.
		String   box  = req.getParameter("boxId");
		assert(DataFormat.isInteger(box));
		String   val  = req.getParameter("boxChecked");
		assert("true".equals(val) || "false".equals(val));
		char     checked;
		// With assertions disabled, any value other than "true" excludes the column.
		if ("true".equals(val))
			{
			columnSet.getColumn(Integer.parseInt(box)).include(true);
			checked = 'y';
			}
		else
			{
			columnSet.getColumn(Integer.parseInt(box)).include(false);
			checked = 'n';
			}

        res.setContentType("text/xml");
        res.getWriter().println(new StringBuilder(150).append("<box><")
        						  .append("boxId").append(">").append(box)
        						  .append("</").append("boxId").append(">")
        						  .append("<").append("boxChecked").append(">")
        						  .append(checked)
        						  .append("</").append("boxChecked").append("></box>")
        						  .toString());
		return;
		}
	currentHandler.handleBoxClick(req,res);
	}
	
public void handleAggregationChange(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
	assert(currentHandler == null) : "The request for enabling/disabling summary data has to be initiated from the column set form.";
	// Here the echoed id is escaped for XML, because it is not parsed as a number first; for
	// example, a&b is written as a&amp;b.
	String box  = escapeXml(req.getParameter("boxId"));
	String val  = req.getParameter("boxChecked");
	assert("true".equals(val) || "false".equals(val));
	char checked;
	// The setting goes to the whole set through aggregateAllColumns rather than to the clicked
	// column alone.
	if ("true".equals(val))
		{
		columnSet.aggregateAllColumns(true);
		checked = 'y';
		}
	else
		{
		columnSet.aggregateAllColumns(false);
		checked = 'n';
		}
	res.setContentType("text/xml");
    res.getWriter().println(new StringBuilder(150).append("<box><")
							  .append("boxId").append(">").append(box)
							  .append("</").append("boxId").append(">")
							  .append("<").append("boxChecked").append(">")
							  .append(checked)
							  .append("</").append("boxChecked").append("></box>")
							  .toString());
	}

public void handleColumnDisplayChange(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
	assert(currentHandler == null) : "The request for changing the column display has to be initiated from the column set form.";
	String box  = escapeXml(req.getParameter("boxId"));
	String val  = req.getParameter("boxChecked");
	assert("h".equals(val) || "v".equals(val));
	char checked;
	// "v" selects vertical display; "h", or any other value when assertions are disabled, selects
	// horizontal.
	if ("v".equals(val))
		{
		columnSet.setVerticalDisplay(true);
		checked = 'v';
		}
	else
		{
		columnSet.setVerticalDisplay(false);
		checked = 'h';
		}
	res.setContentType("text/xml");
    res.getWriter().println(new StringBuilder(150).append("<box><")
							  .append("boxId").append(">").append(box)
							  .append("</").append("boxId").append(">")
							  .append("<").append("boxChecked").append(">")
							  .append(checked)
							  .append("</").append("boxChecked").append("></box>")
							  .toString());
	}

public void openForm(int index, User user) throws IncorrectInputException
	{
	ColumnInterface col = columnSet.getColumn(index);
	// The message shows the position one-based, so index 0 appears as position 1.
	assert(col != null) : "Error open form. No column at position " + (index+1) + ".";
	// From here on, getCurrentDRHandler and submitInput reach this column handler until it is
	// submitted or cancelled.
	currentHandler = DesignObjectHandlerFactory.create(col, index, user);
	}
	
public void moveDesignObject(HttpServletRequest req)
	{
	assert(currentHandler == null) : "Move Column event is handled by ColumnSet.";
	String moveFrom = req.getParameter("moveFromPosIdx");
	String moveTo   = req.getParameter("moveToPosIdx");
	assert(moveFrom != null)  : "Don't know which column is to be moved.";
	assert(moveTo != null)    : "Don't know where the column is to be moved.";
	// Both indexes must be integer strings; otherwise Integer.parseInt throws
	// NumberFormatException before any column moves.
	int fromIndex = Integer.parseInt(moveFrom);
	int toIndex   = Integer.parseInt(moveTo);
	columnSet.moveColumn(fromIndex,toIndex);
	}

public void submitInput(HttpServletRequest req) throws IncorrectInputException 
	{
	// Submitting an open column form applies its input, marks that column included and returns
	// control to the column set form.
	if (currentHandler != null)
		{
		((ColumnHandler) currentHandler).submitInput(req);
		((ColumnHandler) currentHandler).getDesignObject().include(true);
		currentHandler = null;
		return;
		}
		
	// The label is set from the parameter even when it is absent or empty, unlike
	// ColumnHandler.submitInput.
	columnSet.setLabel(req.getParameter("designObjectLabel"));
	// Set include to false for all columns.
	for (int i=0; i<columnSet.getColumnCount(); i++)
		columnSet.getColumn(i).include(false);
		
	// Each includeInput value is a column position. Because every column was excluded just above,
	// only the checked ones end up included, and a position listed twice is harmless.
	String [] keepFields = req.getParameterValues("includeInput");
	// When no box is checked, the exception comes after the label was set and all columns were
	// already excluded.
	if (keepFields == null)
		{
		String s = "No columns checked.";
		throw new IncorrectInputException(new Message(s,Message.Level.ERROR,null));
		}
		
	for (int i=0; i<keepFields.length; i++)
		{
		int posIndex = Integer.parseInt(keepFields[i]);
		ColumnInterface col = columnSet.getColumn(posIndex);
		col.include(true);
		}
	columnSet.validate();
	}

public void setDefaultFormat()
	{
	assert(currentHandler != null): "No current handler. No resetting.";
	// Resetting formats is forwarded to the open column's handler, so it affects that one column
	// only.
	DesignObjectHandlerInterface handler = (ColumnHandler) currentHandler;
	handler.setDefaultFormat();
	}

public void cancelInput() 
	{
	assert(currentHandler != null) : "Can not handle the cancel request. Current handler is null.";
	currentHandler = null;
	}

public DRHandlerInterface getCurrentDRHandler() 
	{  
	// Follows the chain: with a column form open the column handler is returned, and with a
	// restriction open the restriction handler is returned, since it returns itself.
	if (currentHandler == null) return this;
	return currentHandler.getCurrentDRHandler();
	}

// Restriction methods.

protected void editRestriction(int posIndex, User user) 
	{
	if (currentHandler == null)
		{
		// The first call opens the editor on the set's current restriction. Later calls, while
		// that editor is active, forward the position to it to open the form for that position.
		currentHandler = new ColumnSetRestrictionHandler(columnSet.getRestriction(), posIndex, user);
		return;
		}
	ColumnSetRestrictionHandler handler = (ColumnSetRestrictionHandler) currentHandler;
	handler.editRestriction(posIndex, user);
	}

protected void submitRestriction(DBField field, HttpServletRequest req) throws IncorrectInputException 
	{
	// editRestriction must have installed the restriction handler before this is called.
	ColumnSetRestrictionHandler handler = (ColumnSetRestrictionHandler) currentHandler;
	handler.submitInput(req);
	// Only a null field writes the edited restriction back to the column set; otherwise the submit
	// stays inside the restriction handler.
	if (field == null)
		columnSet.setRestriction(handler.getRestriction());
	}

protected void cancelRestriction(DBField field)
	{
	// With a null field nothing is cancelled and currentHandler is left unchanged.
	if (field == null)
		{
		return;
		}
	ColumnSetRestrictionHandler handler = (ColumnSetRestrictionHandler) currentHandler;
	handler.cancelRestriction();
	}

protected void deleteRestriction()
	{
	ColumnSetRestrictionHandler handler = (ColumnSetRestrictionHandler) currentHandler;
	handler.deleteRestriction();
	columnSet.setRestriction(handler.getRestriction());
	}

public String getFormHTML(DRReportData data, String title) throws IncorrectInputException 
	{ 
	ColumnSetForm form = new ColumnSetForm(data, this);
	// The title argument is not used; the heading is the node name followed by " Column Set".
	return form.toHTML(columnSet.getNodeName() + " Column Set");
	}

// Accessor methods.

public String getColumnSetNodeId() { return columnSet.getNodeId(); }

public String getColumnSetFieldId() { return columnSet.getFieldId(); }

public String getColumnSetLabel() { return columnSet.getLabel(); }

public void aggregateAllColumn(boolean activate) { columnSet.aggregateAllColumns(activate); }

public boolean isAggregateAll()  { return columnSet.isAggregateAllColumns(); }

public void setDisplayMode(boolean vertical) { columnSet.setVerticalDisplay(vertical); }

public boolean displayVertical() { return columnSet.displayVertical(); }

public int getColumnCount() 
	{ return columnSet.getColumnCount(); }

public boolean columnIsIncluded(int columnPositionIndex)
	{
	return columnSet.getColumn(columnPositionIndex).isIncluded();
	}

public String getColumnFieldId(int columnPositionIndex) 
	{ return columnSet.getColumn(columnPositionIndex).getFieldId(); }

public String getColumnHeading(int columnPositionIndex) 
	{ return columnSet.getColumn(columnPositionIndex).getLabel(); }

public String getColumnSummary(int columnPositionIndex)
	{ return columnSet.getColumn(columnPositionIndex).getSummaryText(false); }

public String getRestrictionText() { return columnSet.getRestrictionText(); }

private static String escapeXml(String s)
	{
	// Null stays null, and the five XML special characters become entities; for example, it's <b>
	// becomes it&apos;s &lt;b&gt;.
	if (s == null) return null;
	StringBuilder sb = new StringBuilder(s.length());
	for (int i=0; i<s.length(); i++)
		{
		char c = s.charAt(i);
		switch (c)
			{
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
	return sb.toString();
	}

}
