/*
 * Base for designer handlers; it keeps the object's position index, fixed at construction and read
 * through getPositionIndex.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

public abstract class DesignObjectHandler implements DesignObjectHandlerInterface 
{
	
private static final long  serialVersionUID = 1L;
protected int positionIndex;

/**
 * Constructor.
 *
 * @param positionIndex Integer
 */
protected DesignObjectHandler(int positionIndex)
	{ this.positionIndex = positionIndex; }

public int getPositionIndex() { return positionIndex; }

}
