/*
 * Contract shared by column and column set handlers. It adds to DRHandlerInterface the object's
 * position, access to the design object, and the open, submit, cancel, move and default format
 * steps of its form.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRHandlerInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface;
import com.melbelor.utility.exception.IncorrectInputException;

import javax.servlet.http.HttpServletRequest;

public interface DesignObjectHandlerInterface extends DRHandlerInterface 
{
public boolean isColumSetHandler();

public DesignObjectInterface getDesignObject();

public int getPositionIndex();

public void openForm(int index, User user) throws IncorrectInputException;

public void submitInput(HttpServletRequest req) throws IncorrectInputException;

public void cancelInput();

public void moveDesignObject(HttpServletRequest req);

public void setDefaultFormat();

}
