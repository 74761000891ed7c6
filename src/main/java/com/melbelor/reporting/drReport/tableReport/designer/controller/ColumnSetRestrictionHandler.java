/*
 * Lets a column set's restriction be edited, submitted, cancelled or deleted in the table designer
 * by wrapping a node input editor from the query builder. The constructor gets a NodeInputHandler
 * from InputHandlerFactory for the restriction's node input, then builds a new
 * ColumnSetRestriction around the input that handler returns; getRestriction hands this back to
 * the column set. Box clicks, form opening, submits and cancels are all forwarded to the node
 * handler.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRHandlerInterface;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.controller.FieldInputHandler;
import com.melbelor.reporting.drReport.queryBuilder.controller.InputHandlerFactory;
import com.melbelor.reporting.drReport.queryBuilder.controller.NodeInputHandler;
import com.melbelor.reporting.drReport.queryBuilder.model.NodeInput;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSetRestriction;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ColumnSetRestrictionHandler implements DRHandlerInterface 
{
	private static final long serialVersionUID = 1L;
	NodeInputHandler niHandler;
	ColumnSetRestriction restriction;

/**
 * Constructor.
 *
 * @param setRestriction ColumnSetRestriction
 * @param posIndex Integer
 * @param user User
 */
public ColumnSetRestrictionHandler(ColumnSetRestriction setRestriction, int posIndex, User user)
	{
	niHandler = (NodeInputHandler) InputHandlerFactory.create(setRestriction.getNodeInput(), posIndex, user);
	// Built from the input niHandler returns rather than from setRestriction itself.
	restriction = new ColumnSetRestriction((NodeInput) niHandler.getInput());
	}

public ColumnSetRestriction getRestriction() 
	{ return restriction; }

public void editRestriction(int posIndex, User user)
	{ niHandler.openForm(posIndex, user); }

public void submitInput(HttpServletRequest req) throws IncorrectInputException 
	{ niHandler.submitInput(req); }

public void cancelRestriction()
	{ niHandler.cancelInput(); }

public void deleteRestriction()
	{ restriction.removeRestriction(); }

public void handleBoxClick(HttpServletRequest req, HttpServletResponse res) throws IOException 
	{ niHandler.handleBoxClick(req,res); }
	
public String getFormHTML(DRReportData data, String title) throws IncorrectInputException 
	{
	DRHandlerInterface currentHandler = niHandler.getCurrentDRHandler();
	// If the node handler has passed control to a field form, that handler is cast to
	// FieldInputHandler and titled with its extended field name plus " Restrictions"; otherwise
	// the node form is titled with the node name.
	if (currentHandler != niHandler)
		{
		FieldInputHandler fHandler = (FieldInputHandler) currentHandler;
		String fTitle = fHandler.getInputExtendedFieldName() + " Restrictions";
		return currentHandler.getFormHTML(data,fTitle);
		}
	String nTitle = niHandler.getInput().getNodeName() + " Restrictions";
	return niHandler.getFormHTML(data,nTitle);
	}
	
/**
 * Always returns itself, so getFormHTML here decides which nested form is shown.
 */
public DRHandlerInterface getCurrentDRHandler() { return this; }
		
}
