package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.drReport.queryBuilder.model.StringInput;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class supports creation, modification and validation of string search
 * with or without a value list.
 *
 * @pattern State
 */
public class StringInputHandler extends TextFieldInputHandler {
	private static final long	serialVersionUID	= 1L;

	protected StringInputHandler(StringInput input, int index) {
		super(input, index);
	}

	/**
	 * We must retrieve the case sensitivity flag
	 */
	@Override
	public void submitInput(HttpServletRequest req) throws IncorrectInputException {
		Map<String, String[]> ui = super.retrieveSearchValues(req);

		// An absent parameter, as from an unchecked box, gives "n". Any value, even empty, gives
		// "y". Either way it replaces the case flag from the retrieved values.
		String val = req.getParameter(QBControlConstants.PNAM_CASE_SENSITIVE);

		if (val == null)
			ui.put(XMLConstants.Attribute.isCaseSensitive.toString(), new String[] {"n"});
		else
			ui.put(XMLConstants.Attribute.isCaseSensitive.toString(), new String[] {"y"});

		this.input.setAllValues(ui);
	}
}
