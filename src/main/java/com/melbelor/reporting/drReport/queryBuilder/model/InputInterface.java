package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.general.User;

/**
 * An InputInterface object manages the user input of a query box 
 * which is dedicated to the property of a data source.
 */
public interface InputInterface {

	/**
	 * Provides a clone of this InputInterface object for a given User. 
	 * @param user is the User object for whom the cloned object shall be created
	 * @return a clone of this InputInterface object
	 */
	public InputInterface getClone(User user);

	/* Methods that affect the user query input. ---------------------------*/

	/**
	 * Returns true if the data source which is scanned by the InputInterface has user defined inputs.
	 * @return true if the data source which is scanned by the InputInterface has user defined inputs
	 */
	public boolean hasQueryInput();

	/**
	 * Returns true if this input is a NodeInput else returns false.
	 * @return true if this input is a NodeInput else false
	 */
	public boolean isNodeInput();

	/**
	 * Includes this InputInterface query input into the search conditions.
	 */
	public void includeInput();
	/**
	 * Excludes this InputInterface query input from the search conditions. <br>
	 * See also the method header includeInput().
	 */
	public void excludeInput();
	/**
	 * Returns the inclusion state. <code>True</code> if this InputInterface
	 * is included in the data retrieval else false.
	 * @return the inclusion state
	 */
	public boolean isIncluded();


	/* Methods that access the query definition. ---------------------------*/


	/**
	 * Returns the where clause of the database query.
	 * @return the where clause of the database query
	 */
	public String getWhereClause();


	/* Methods that access the datastore definition. -----------------------*/

	/**
	 * Returns the identifier of the data source which is scanned by this InputInterface.
	 * @return the identifier of the data source which is scanned by this InputInterface
	 */
	public String getNodeId();

	/**
	 * Returns true if the given nodeId is the identifier of the data source which is scanned by this InputInterface.
	 * @return true if the given nodeId is the identifier of the data source which is scanned by this InputInterface
	 */
	public boolean sameNodeId(String nodeId);

	/**
	 * Returns the name of the data source which is scanned by this InputInterface.
	 * @return the name of the data source which is scanned by this InputInterface
	 */
	public String getNodeName();

	/**
	 * Returns the identifier of the field of the data source which is scanned by this InputInterface.
	 * @return the identifier of the field of the data source which is scanned by this InputInterface
	 */
	public String getFieldId();

	/**
	 * Returns true if the given fieldId is the identifier of the field which is scanned by this InputInterface.
	 * @return true if the given fieldId is the identifier of the field which is scanned by this InputInterface
	 */
	public boolean sameFieldId(String fieldId);

	/**
	 * Returns the summary title of this InputInterface.
	 * @return the summary title String
	 */
	public String getSummaryTitle();

	/*------------------------------------------------------------------------*/

	/**
	 * Returns the condition summary of this InputInterface depending on 
	 * the data type of the treeField and the user query input.
	 * @return a String array that represents the condition summary
	 */
	public String[] getConstraintSummary();
}
