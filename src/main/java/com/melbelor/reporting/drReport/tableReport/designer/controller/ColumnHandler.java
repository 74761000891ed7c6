/*
 * Edits one report column in the table designer. It applies a submitted label and the format
 * parameters to the wrapped column, renders the column's form, and passes read requests for ids,
 * type, heading, groupings and format settings to the column. A column handler has no nested
 * handler, so getCurrentDRHandler returns itself. Box clicks and openForm do nothing here except
 * fail an assertion when assertions are enabled.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRHandlerInterface;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.reporting.drReport.tableReport.designer.view.ColumnForm;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ColumnHandler extends DesignObjectHandler
{

private static final long  serialVersionUID = 1L;
protected ColumnInterface column;
	
protected ColumnHandler(ColumnInterface input, int posIndex)
	{
	super(posIndex);
	column = input;
	}
	
public boolean isColumSetHandler() { return false; }

public ColumnInterface getDesignObject() { return column; }

/**
 * Not meant to be reached for a single column; with assertions disabled the call returns without
 * writing any response.
 */
public void handleBoxClick(HttpServletRequest req, HttpServletResponse res) throws IOException 
	{   assert false : "ColumnHandler.handleBoxClick should not be called!"; }

public void openForm(int index, User user) 
	{   assert false : "ColumnHandler.openForm should not be called!"; }

public void setDefaultFormat() 
	{ column.setDefaultFormat(); }
	
public void submitInput(HttpServletRequest req) throws IncorrectInputException 
	{
	// An absent or empty label parameter keeps the current label, so a blank field cannot clear
	// it.
	String val = req.getParameter("designObjectLabel");
	if (val != null && val.length() > 0)
		column.setLabel(val);
	
	// Each format item is looked up by its name as a request parameter. Items missing from the
	// request keep their setting, while a present but empty value is still passed to setFormat.
	TDModelConstants.FormatItem [] fItems = TDModelConstants.FormatItem.values();
	for (int i=0; i<fItems.length; i++)
		{
		String pnam = fItems[i].toString();
		val = req.getParameter(pnam);
		if (val != null)
			column.setFormat(TDModelConstants.FormatItem.toFormatItem(pnam),val);
		}
	// column.validate() runs only when assertions are enabled.
	assert column.validate() : column.getLabel() + ": Invalid input.";
	}

public void cancelInput() { /* Nothing to do. */ }

public DRHandlerInterface getCurrentDRHandler() { return this; }

public void moveDesignObject(HttpServletRequest req) { }

public String getFormHTML(DRReportData data, String title) throws IncorrectInputException
	{
	ColumnForm form = new ColumnForm(data, this);
	return form.toHTML(column.getExtendedFieldName());
	}

public String getColumnNodeId() { return column.getNodeId(); }

public String getColumnFieldId() { return column.getFieldId(); }

public TDModelConstants.ColumnType getColumnType() { return column.getColumnType(); }

public String getColumnHeading() { return column.getLabel(); }

public TDModelConstants.GroupingId [] getValidGroupings() { return column.getValidAggregations(); }

public boolean hasLink()
	{ return column.hasLinkFeature(); }

/**
 * A null setting becomes an empty string, so callers such as displayTextAsLink never see null.
 */
public String getColumnFormatSetting(TDModelConstants.FormatItem item) 
	{  
	String val = column.getFormatSetting(item);
	if (val == null) return "";
	return val;
	}

public boolean displayTextAsLink()
	{
	// Only "y" in either case, such as "Y", turns link display on; an unset item reads as "" and
	// gives false.
	String value = getColumnFormatSetting(TDModelConstants.FormatItem.DISPLAYASLINK);
	if (value != null && "y".equals(value.toLowerCase()))
		return true;
		
	return false;
	}
}
