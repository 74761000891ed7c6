package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.chemistry.Constants;
import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.Map;

/**
 * Must be instantiated through the factory method.
 */
public class StructureInputCHORD extends StructureInput {

	private static final long serialVersionUID = 1L;

	/**
	 * This order sets priority in setStructureSearchValues when several option keys are submitted.
	 */
	private static StructureSearch[] SEARCH_OPTIONS = {
		StructureSearch.EXACT, StructureSearch.ISOMER,
		StructureSearch.SSS_STEREO, StructureSearch.SSS, StructureSearch.SIM_VERY_HI,
		StructureSearch.SIM_HI, StructureSearch.SIM_MED, StructureSearch.SIM_LOW, };

	public StructureInputCHORD(DBField field) {
		super(field);
	}

	// Copy constructor
	private StructureInputCHORD(StructureInputCHORD source) {
		super(source);
	}
	
	public StructureInputCHORD getClone(User user) {
		return new StructureInputCHORD(this);
	}

	public boolean hasSQLInput() {
		return this.hasQueryInput();
	}

	public boolean hasFilterInput() {
		return false;
	}

	public FilterInputInterface getFilterInput() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.queryBuilder.model.StructureInput#getSearchOptions()
	 */
	public StructureSearch[] getSearchOptions() {
		return SEARCH_OPTIONS;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.queryBuilder.model.StructureInput#setAllValues(java.util.Map)
	 */
	public void setAllValues(Map<String, String[]> allValues)
			throws IncorrectInputException {
		// The super call resets the attribute map first; setStructureSearchValues then sets the
		// multi-part flag again from the same map.
		super.setAllValues(allValues);

		boolean found = this.setStructureSearchValues(SEARCH_OPTIONS,
				allValues);

		// When found is true a search type is set, so validateSearchInput below fails only on a
		// missing or empty molfile.
		if (!found) {
			String s = "Missing structure search option and query molecule specification.";
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, this));
		}

		validateSearchInput();
	}

	/**
	 * Checks that search type and query molecule are properly defined. NO
	 * molfile validation is done. (does not parse molfile to verify validity).
	 * 
	 * @throws IncorrectInputException
	 *             if molecule is not define properly.
	 */
	public void validateSearchInput() throws IncorrectInputException {
		// TODO: need to check if molfile is defined but text box is empty.
		// TODO: Check if Search raw molfile (not by clicking search button).
		// 1 search option must be defined and the molecule input.
		StructureSearch searchType = this.getSelectedSearchType();
		// Passes when the molfile is non-null and EMPTY_MOLFILE_PATTERN is found nowhere in it.
		// With no search type selected, a missing molfile is accepted.
		String molfile = this.getInputMolfile();
		// the containsAny checkbox does not require input - makes the entire
		// molecule a whole.
		if (molfile != null
				&& !Constants.EMPTY_MOLFILE_PATTERN.matcher(molfile).find())
			;
		else if (searchType != null) {
			// it's possible that missing molecule input exists, even if the
			// search type exists.
			String s = "Missing molecule input.";
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
		}
	}

	// build where clause
	public String getWhereClause() {
		// Columns are used by position: 0 with contains/tanimoto against fp(...,512), 1 for ISOMER
		// and SSS, 2 for EXACT and SSS_STEREO.
		assert this.treeField.getDBTableColumnNames().length == 3 : "Expect 3 database table column.";

		String[] dbColNames = this.treeField.getDBTableColumnNames();

		StringBuilder sb = new StringBuilder(200);
		StructureSearch searchType = this.getSelectedSearchType();
		// the molfile as a single SQL string literal
		String molfile = toStringLiteral(this.getInputMolfile());

		if (searchType == StructureSearch.ISOMER) {
			sb.append(dbColNames[1]).append(" = cansmiles( molfile_to_smiles(")
					.append(molfile).append("), false )");
		}
		// exact match search
		else if (searchType == StructureSearch.EXACT) {
			sb.append(dbColNames[2]).append(" = cansmiles( molfile_to_smiles(")
					.append(molfile).append(") )");
		} // end exact
		// substructure full search
		else if (searchType == StructureSearch.SSS_STEREO) {
			sb
					.append("contains(")
					.append(dbColNames[0])
					.append(
							", fp( molfile_to_smiles(")
					.append(molfile)
					.append("),512))")
					.append("\nand matches(")
					.append(dbColNames[2])
					.append(
							",  molfile_to_smiles(")
					.append(molfile)
					.append(") )");
		} else if (searchType == StructureSearch.SSS) {
			sb
					.append("contains(")
					.append(dbColNames[0])
					.append(
							", fp( molfile_to_smiles(")
					.append(molfile)
					.append(
							"),512))")
					.append("and matches(")
					.append(dbColNames[1])
					.append(
							", molfile_to_smiles(")
					.append(molfile)
					.append(") )");
		} // end sub structure
		// similarity search
		else {
			// Any type not matched above, including null, lands here. Unless it is listed below it
			// gets 0.65, and the initial 0.95 is always overwritten. The comparison is strictly
			// greater-than.
			double simThreshold = 0.95;

			if (searchType == StructureSearch.SIM_VERY_HI) {
				simThreshold = 0.95;
			} else if (searchType == StructureSearch.SIM_HI) {
				simThreshold = 0.85;
			} else if (searchType == StructureSearch.SIM_MED) {
				simThreshold = 0.75;
			} else {
				simThreshold = 0.65;
			}

			sb
					.append("tanimoto(")
					.append(dbColNames[0])
					.append(
							", fp( molfile_to_smiles(")
					.append(molfile)
					.append("),512)) > ").append(simThreshold);
		}
		return sb.toString();
	}

	private static String toStringLiteral(String value) {
		String s = String.valueOf(value);
		// Escape-string literal with backslashes and single quotes doubled, e.g. a'b\c becomes
		// E'a''b\\c'.
		return "E'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	private static String GSSLink = "<a href='"
			+ "http://www.gnova.com/' target='new'><b>"
			+ "gNova Scientific Software, Inc.</b></a>";

	public String getPoweredByText() {
		return GSSLink;
	}
};
