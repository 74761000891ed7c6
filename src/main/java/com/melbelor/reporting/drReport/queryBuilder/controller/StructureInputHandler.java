/*
 * Links a StructureInput model to the query builder's request handling. The getters pass straight
 * through to the model. submitInput builds a value map from the molfile, search type and
 * fragment-flag request parameters and hands it to the model. cancelInput and deleteInput revert
 * or clear the model. Both getFormHTML methods render a new StructureInputForm built around this
 * handler.
 */
package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.model.InputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.StructureInput;
import com.melbelor.reporting.drReport.queryBuilder.view.StructureInputForm;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class handles the input of a structure search field.
 *
 */
public class StructureInputHandler extends FieldInputHandler {
	private static final long	serialVersionUID	= 1L;

	// Model
	private StructureInput		input;

	/**
	 * BackingBean constructor.
	 */
	public StructureInputHandler(StructureInput input) {
		this.input = input;
	}

	public StructureInputHandler(StructureInput input, int index) {
		super(index);
		this.input = input;
	}

	// Public methods
	@Override
	public String getInputNodeId() {
		return input.getNodeId();
	}

	@Override
	public String getInputFieldId() {
		return input.getFieldId();
	}

	@Override
	public String getInputExtendedFieldName() {
		return input.getExtendedFieldName();
	}

	@Override
	public boolean inputIsIncluded() {
		return input.isIncluded();
	}

	/////////////////////////////////////////////////////

	// Related to BackingBean interface

	@Override
	public boolean hasSearchInput() {
		return input.hasQueryInput();
	}

	@Override
	public InputInterface getInput() {
		return input;
	}

	@Override
	public void submitInput(HttpServletRequest req) throws IncorrectInputException {
		String molfile = req.getParameter("_molfile_");
		String isMultiMolSearch = req.getParameter("_ANYFragment_");

		String searchType = req.getParameter("_searchType_");

		// The search type becomes the map key under which the molfile is stored, so each
		// submission holds one search type.
		assert searchType != null : "Should not happend.";

		// An absent fragment parameter is stored as "n"; any value that is sent is kept as it is.
		if (isMultiMolSearch == null)
			isMultiMolSearch = "n";

		Map<String, String[]> allValues = new HashMap<String, String[]>();
		// A missing molfile parameter is stored as a one-element array holding null.
		allValues.put(searchType, new String[] {molfile});
		allValues.put("_ANYFragment_", new String[] {isMultiMolSearch});

		this.input.setAllValues(allValues);
	}

	@Override
	public void cancelInput() {
		input.restore();
		// After restoring, an input left without query content is excluded so that it is not
		// counted as an included search condition.
		if (!input.hasQueryInput())
			input.excludeInput();
	}

	@Override
	public void deleteInput(int index, User user) {
		// The index and user are ignored; only the selected search type is removed.
		input.removeSelectedSearchType();
	}

	public String getInputMolfile() {
		return input.getInputMolfile();
	}

	public boolean isMultiMoleculeSearch() {
		return input.isMultiMolSearch();
	}

	public String getSelectedSearchType() {
		return input.getSelectedSearchTypeText();
	}

	public StructureInput.StructureSearch[] getStructureSearchOptions() {
		return input.getSearchOptions();
	}

	public String getPoweredByText() {
		return input.getPoweredByText();
	}

	////////////////////////////////////////////////////
	// Render methods
	@Override
	public String getFormHTML(DRReportData data, String title) throws IncorrectInputException {
		// Each call builds a new form, so rendering keeps no state between calls.
		return new StructureInputForm(data, this).toHTML(title);
	}

	@Override
	public String getFormHTML(DRReportData data) throws IncorrectInputException {
		return new StructureInputForm(data, this).toHTML();
	}

}
