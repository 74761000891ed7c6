/*
 * Handler for graph columns that works like ColumnHandler, except that its form is an
 * ImageColumnForm. The form is titled with the column's extended field name, and the title
 * argument is not used.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.tableReport.designer.model.GraphColumn;
import com.melbelor.reporting.drReport.tableReport.designer.view.ImageColumnForm;
import com.melbelor.utility.exception.IncorrectInputException;

public class GraphColumnHandler extends ColumnHandler
{
private static final long  serialVersionUID = 1L;

public GraphColumnHandler(GraphColumn input, int posIndex)
	{ super(input, posIndex); }

public String getFormHTML(DRReportData data, String title) throws IncorrectInputException
	{
	ImageColumnForm form = new ImageColumnForm(data, this);
	return form.toHTML(column.getExtendedFieldName());
	}	

}
