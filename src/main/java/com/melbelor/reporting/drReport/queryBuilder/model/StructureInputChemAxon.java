package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.chemistry.Constants;
import com.melbelor.chemistry.mdlQuery.MDLQuery;
import com.melbelor.general.User;
import com.melbelor.io.dataAccess.Caller;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Updater;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.Map;

public class StructureInputChemAxon extends StructureInput {

	private static final long serialVersionUID = 1L;

	private static final SQLStatement PARTMolInsert;
	static {
		// Static blocks run in textual order, so both statements must be assigned before the
		// cleanup block below uses DELETEOldTmpMol.
		PARTMolInsert = SQLStatement.createFromLocal(StructureInputChemAxon.class, "tmpMolInsert"); 		
	 }

	private static final SQLStatement DELETEOldTmpMol;
	static {
		DELETEOldTmpMol = SQLStatement.createFromLocal(StructureInputChemAxon.class, "deleteOldTmpMol"); 		
	 }

	// clear old temporary query molecules once, when the class is loaded
	static {
		// Runs once when the class is loaded, before any instance exists. An exception here fails
		// class initialization.
		Updater upd = Updater.factory(DELETEOldTmpMol);
		upd.update();
		upd.close();
	}

	/**
	 * This order sets priority in setStructureSearchValues when several option keys are submitted.
	 */
	private static StructureSearch[] SEARCH_OPTIONS = { 
			StructureSearch.ISOMER,
			StructureSearch.EXACT, StructureSearch.SSS, StructureSearch.SSS_STEREO,
			StructureSearch.SIM_VERY_HI, StructureSearch.SIM_HI,
			StructureSearch.SIM_MED, StructureSearch.SIM_LOW };

	public StructureInputChemAxon(DBField field) {
		super(field);
	}		

	// copy constructor
	private StructureInputChemAxon(StructureInputChemAxon source) {
  	super( source );
	}

	public StructureInputChemAxon getClone(User user) {
		return new StructureInputChemAxon( this );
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
		// TODO: make sure to check if molfile is defined and parse-able.
		// TODO: ?Check if Search raw molfile (not by clicking search button)?
		
		// 1 search option must be defined and the molecule input.
		StructureSearch searchType = this.getSelectedSearchType();
		// Passes when the molfile is non-null and EMPTY_MOLFILE_PATTERN is found nowhere in it.
		// With no search type selected, a missing molfile is accepted.
		String molfile = this.getInputMolfile();
		// the containsAny checkbox does not require input - makes the entire
		// molecule a whole.
//TODO: find a singleton EMPTY_MOLFILE or unify test for molfile input.		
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

	// build where clause using jchem cartridge
  public String getWhereClause() {
  	// Only the first column is used. The query molecule reaches the database through the temporary
  	// table, not inline.
  	assert this.treeField.getDBTableColumnNames().length == 1: "Expected 1 database table columns.";
  	String dbColName = this.treeField.getDBTableColumnNames()[0];
  	
  	StructureSearch searchType = this.getSelectedSearchType();
  	String molfile = this.getInputMolfile();

  	if (searchType == StructureSearch.ISOMER) {
  		// Both %s are filled in getChemAxonClause: first the column name, then the temporary-table
  		// key of one molecule part.
  		String clauseTemplate =
  			"jc_compare(%s, (select molfile from melbelor_reporting.qry_tmp_molfile where pk = %s), 't:f stereoSearchType:i doubleBondStereo:N') = 1";
  		return getChemAxonClause(clauseTemplate, dbColName, molfile);
  	} else if (searchType == StructureSearch.EXACT) {
  		String clauseTemplate =
  			"jc_compare(%s, (select molfile from melbelor_reporting.qry_tmp_molfile where pk = %s), 't:f stereoSearchType:s absoluteStereo:a') = 1";
  		return getChemAxonClause(clauseTemplate, dbColName, molfile);
  	}
  	else if (searchType == StructureSearch.SSS) {
  		String clauseTemplate =
  			"jc_compare(%s, (select molfile from melbelor_reporting.qry_tmp_molfile where pk = %s), 't:s stereoSearchType:i doubleBondStereo:N') = 1";
  		return getChemAxonClause(clauseTemplate, dbColName, molfile);
  	}
  	else if (searchType == StructureSearch.SSS_STEREO) {
  		String clauseTemplate =
  			"jc_compare(%s, (select molfile from melbelor_reporting.qry_tmp_molfile where pk = %s), 't:s stereoSearchType:s absoluteStereo:a') = 1";
  		return getChemAxonClause(clauseTemplate, dbColName, molfile);
  	}
  	else {
  		// Null, or any type not matched above, is treated as LOW (0.55).
  		String simThreshold;
  		if (searchType == StructureSearch.SIM_VERY_HI) {
  			simThreshold = "0.91";
  		} else 
  		if (searchType == StructureSearch.SIM_HI) {
    		simThreshold = "0.85";
    	} else if (searchType == StructureSearch.SIM_MED) {
    		simThreshold = "0.70";
    	}
    	else { // LOW
    		simThreshold = "0.55";
    	}
  		
  		String clauseTemplate =
  			"jc_compare(%s, (select molfile from melbelor_reporting.qry_tmp_molfile where pk = %s), 't:i simThreshold:#sim#' ) =1";
  		// The threshold is spliced in with replace before String.format, so the template passed on
  		// holds exactly two %s.
  		clauseTemplate = clauseTemplate.replace("#sim#", simThreshold);
  		return getChemAxonClause(clauseTemplate, dbColName, molfile);
  	}
	}
  
  /**
   * Inserts every query part into the temporary table on each call, so each where-clause build
   * adds new rows.
   */
  private String getChemAxonClause(String clauseTemplate, String dbColName, String  molFile) {
  	// put the query molecules into the temporary table
  	Caller partMolInserter = Caller.factory(PARTMolInsert);
  	int nParts;
  	String[] partIds;  
  	// a multi molecule search stores each molecule part separately
  	if (isMultiMolSearch()) {      		
  		MDLQuery q = new MDLQuery(molFile);
      // Each part is stored and searched separately, so a match on any one part satisfies the
      // clause.
      nParts = q.assignParts();
      partIds = new String[nParts];
  		for (int i = 0; i < nParts; i++) {
  			String partStr = q.getPart(i);
  			// The first returned column is the new row's key, used as pk in the template.
  			partIds[i] = partMolInserter.call(partStr).getString(0);
  		}
  	}
  	else {
  		nParts = 1;
  		partIds = new String[1];
    	partIds[0] = partMolInserter.call(molFile).getString(0);
    }
	
  	// The inserter is closed before the clause is built. With zero parts an empty string, meaning
  	// no condition, is returned.
  	partMolInserter.close();
  	
  	// now, contruct a clause which OR-s search for the molecule parts
  	if (nParts == 0)
  		return "";
  	
  	StringBuilder sb = new StringBuilder((clauseTemplate.length() + 10)*nParts);
  	
  	sb.append('(');
  	for (int i = 0; i < nParts; i++) {
  		sb.append(String.format(clauseTemplate, dbColName, partIds[i]))
  			.append(" or ");
  	}
  	// Drops the trailing " or "; nParts is at least 1 here. For example, keys 7 and 9 give
  	// "(jc_compare(col, ...pk = 7...) = 1 or jc_compare(col, ...pk = 9...) = 1)".
  	sb.setLength(sb.length() - 4);
  	sb.append(')');
  	return sb.toString();
  }

    public String getPoweredByText() {
            return "ChemAxon JChem Engine";
    }
    
};
