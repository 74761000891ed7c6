package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.reporting.filter.FilterDescriptionInterface;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A NodeInput object manages the user input for a TreeNode which refers to a database table.
 * A NodeInput contains a list of FieldInput objects each relaying to a field of the database table. 
 */
public class NodeInput extends Input {

	/**
	 * The constructors assign this once. All node id, name, from and where queries delegate to it.
	 */
	private TreeNode node; // the current DRNode of this Input
	private List<FieldInputInterface> fieldInputs; // the list of FieldInput objects of this DRNode

	@Override
	public NodeInput getClone(User user) {
		// The factory call builds a list filtered for the given user, and that list is then
		// replaced. So the copy keeps this input's field set, including fields the given user
		// would not be granted. A null user still throws in createFieldInputList.
		NodeInput copy = InputFactory.create(node, user);
		copy.isIncluded = this.isIncluded;
		// Each field input is replaced by its own getClone result rather than shared, so list
		// changes on the copy leave this list untouched.
		copy.fieldInputs = new ArrayList<FieldInputInterface>(fieldInputs.size());
		for (FieldInputInterface fieldInput : fieldInputs) {
			copy.fieldInputs.add((FieldInputInterface)fieldInput.getClone(user));
		}
		return copy;
	}

	/**
	 * The constructor.
	 * @param drNode the TreeNode for this NodeInput object
	 * @param user is the User object for whom the NodeInput shall be created
	 */
	protected NodeInput(TreeNode drNode, User user) {
		// node must be set before createFieldInputList, which reads node.getFields().
		this.node = drNode;
		createFieldInputList(user, false);
	}

	/**
	 * The constructor.
	 * @param drNode the TreeNode for this NodeInput object
	 * @param user is the User object for whom the NodeInput shall be created
	 * @param excludeFilterInputs if true exclude all FilterInputs from fieldInputs 
	 */
	protected NodeInput(TreeNode drNode, User user, boolean excludeFilterInputs) {
		this.node = drNode;
		createFieldInputList(user, excludeFilterInputs);
	}

	/*------------------------------------------------------------------------*/

	/**
	 * Creates all FieldInput objects for this DRNode object. FieldInput are depending on the DRNode Field.
	 * A FieldInput is only created for search fields which have a known input type and
	 * for which the user has any of the required privileges.
	 * @param user is the User object for whom the NodeInput shall be created
	 * @param excludeFilterInputs if true exclude all FilterInputs from fieldInputs 
	 */
	private void createFieldInputList(User user, boolean excludeFilterInputs) {
		// create the FieldInput only for fields with a valid InputType.
		// valid: the InputType is not null, and not customer prohibited
		if (user == null)
			throw new NullPointerException("User is null but needed for customization.");

		// A field is kept only if it is a search field, its datatype has an INPUT_REFERENCE entry,
		// it is not a FILTER while excludeFilterInputs is true, and the user has any of its
		// required privileges. Field order from the node is kept.
		FieldInterface[] allFields = node.getFields();
		List<FieldInterface> searchFieldList = new ArrayList<FieldInterface>(allFields.length);
		for (int i = 0; i < allFields.length; i++) {
			XMLConstants.Datatype dtype = allFields[i].getDatatype();
			// The INPUT_REFERENCE test keeps InputFactory.create from hitting its assertion or its
			// null branch.
			if (allFields[i].isSearchField() && InputFactory.INPUT_REFERENCE.get(dtype) != null &&
					! (excludeFilterInputs && dtype == XMLConstants.Datatype.FILTER)) {
				String[] fprivis = allFields[i].getRequiredPrivileges();
				if (user.hasAnyPrivilege(fprivis)) {
					searchFieldList.add(allFields[i]);
				}
			}
		}
		fieldInputs = new ArrayList<FieldInputInterface> (searchFieldList.size());
		for (int i = 0; i < searchFieldList.size(); i++) {
			fieldInputs.add(InputFactory.create(searchFieldList.get(i)));
		}
	}


	/*------------------------------------------------------------------------*/


	/**
	 * Returns <code>true</code> if the given DRNode object is the same object as the DRNode
	 * of this NodeInput.
	 * @param otherNode is the DRNode object that contains the properties of the current data source
	 * @return <code>true</code> if the given DRNode object is the same object as the DRNode
	 * of this NodeInput
	 */
	public boolean sameDRNode(TreeNode otherNode) {
		// This compares identity, not equals(): a different TreeNode with the same id does not
		// match.
		if (this.node == otherNode)
			return true;
		return false;
	}


	@Override
	public boolean sameNodeId(String nodeId) {
		return node.getNodeId().equals(nodeId);
	}


	@Override
	public String getNodeName() {
		return node.getNodeName();
	}

	@Override
	public String getNodeId() {
		return node.getNodeId();
	}

	@Override
	public String getFieldId() {
		// A NodeInput stands for the whole node, so it has no field id.
		return null;
	}

	@Override
	public boolean sameFieldId(String fieldId) {
		// Matches only a null or empty field id, in line with getFieldId() returning null.
		if (fieldId == null || fieldId.length() == 0)
			return true;

		return false;
	}

	/**
	 * Returns the number of FieldInput objects of this NodeInput object. 
	 * @return the number of FieldInput objects of this NodeInput object
	 */
	public int getFieldCount() {
		assert fieldInputs != null : "This node does not have any fieldConstraints.";
		return fieldInputs.size();
	}

	/**
	 * Returns the FieldInput object for the given index from the list of FieldInput objects of this NodeInput object. 
	 * @param index the index of the FieldInput object in the list of the NodeInput object
	 * @return the FieldInput object for the given index
	 */
	public FieldInputInterface getFieldInput(int index) {
		assert index < fieldInputs.size() : "NodeInput has " + fieldInputs.size() + "FieldInputs, not " + (index + 1) + ".";
		// List.get throws IndexOutOfBoundsException for an index outside 0..getFieldCount()-1,
		// whether or not assertions are enabled.
		return fieldInputs.get(index);
	}

	/**
	 * Returns the FieldInput object for the given field identifier. 
	 * @param fieldId the identifier of the Field for which the FieldInput will be returned.
	 * @return the FieldInput object for the given field identifier
	 */
	public FieldInputInterface getFieldInput(String fieldId) {
		// Returns the first input with a matching field id, or null when none matches.
		for (FieldInputInterface fInput : fieldInputs) {
			if (fInput.sameFieldId(fieldId)) {
				return fInput;
			}
		}
		return null;
	}

	/**
	 * If the given FieldInput object exists in the FieldInput list of this NodeInput, then it is updated, else false is returned.
	 * @param fieldInput is the FieldInput object that contains the properties of the current field of the data source.
	 * @return <code>true</code> if a FieldInput with the same field identifier was replaced.
	 */
	public boolean updateFieldInput(FieldInputInterface fieldInput) {
		for (int i = 0; i < fieldInputs.size(); i++) {
			// Replaces the first input with the same field id at its current position. An absent
			// field is not added.
			if (fieldInputs.get(i).sameFieldId(fieldInput.getFieldId())) {
				fieldInputs.set(i, fieldInput);
				return true;
			}
		}
		return false;
	}

	/*------------------------------------------------------------------------*/


	/**
	 * Removes all FieldInput objects from the FieldInput list of this NodeInput.
	 */
	public void removeAllFieldInputs() {
		fieldInputs.clear();
	}

	/**
	 * Adds a FieldInput to the FieldInput list of this NodeInput. If the FieldInput is already exist in the FieldInput list or the FieldInput is not a field of this
	 * NodeInput object the method will return <code>false</code> else return <code>true</code>.
	 * @param fieldInput is the FieldInput object which will be added to the FieldInput list of this NodeInput object
	 * @return <code>true</code> if the FieldInput was added, and 
	 * <code>false</code> if it is not a field of this node or is already in the FieldInput list 
	 */
	public boolean addFieldInput(FieldInputInterface fieldInput) {
		// Rejects fields the node does not have and field ids already present. Accepted inputs are
		// appended at the end.
		if (!node.hasField(fieldInput.getFieldId())) {
			return false;
		}
		for (FieldInputInterface fInput : fieldInputs) {
			if (fInput.sameFieldId(fieldInput.getFieldId())) {
				return false;
			}
		}
		fieldInputs.add( fieldInput );
		return true;
	}

	/*------------------------------------------------------------------------*/


	/*
	 * Methods that affect the database query term. -----------------------------
	 */

	/**
	 * Includes this NodeInput query input into the search conditions, 
	 * provided that it has any query input.
	 */
	@Override
	public void includeInput() {
		// With no field query input this call changes nothing, so isIncluded keeps its previous
		// value.
		if (this.hasQueryInput()) {
			isIncluded = true;
		}
	}

	/**
	 * Excludes this NodeInput query input from the search conditions. <br>
	 * See also the method header includeInput().
	 */
	@Override
	public void excludeInput() {
		// The field inputs keep their own inclusion state; excludeAllFieldInputs clears that
		// separately.
		isIncluded = false;
	}

	/**
	 * All FieldInput's of this NodeInput will be excluded from the
	 * search conditions.
	 */
	public void excludeAllFieldInputs() {
		for (FieldInputInterface fInput : fieldInputs) {
			fInput.excludeInput();
		}
	}

	@Override
	public boolean hasQueryInput() {
		// Ignores the fields' inclusion state, unlike validateSearchInput and hasIncludedSQLInput.
		for (FieldInputInterface fInput : fieldInputs) {
			if (fInput.hasQueryInput()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when this Node object has an included FieldInput with SQL input other wise returns false.
	 * @return <code>true</code> if the NodeInput has an included FieldInput with SQL input
	 */
	public boolean hasIncludedSQLInput() {
		for (FieldInputInterface fInput : fieldInputs) {
			if (fInput.isIncluded() &&  fInput.hasSQLInput()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when this Node object has an included FilterInput, otherwise returns false. 
	 * @return <code>true</code> if the NodeInput has an included FilterInput
	 */
	public boolean hasIncludedFilterInput() {
		for (FieldInputInterface fInput : fieldInputs) {
			if (fInput.isIncluded() &&  fInput.hasFilterInput()) {
				return true;
			}
		}
		return false;
	}


	/*------------------------------------------------------------------------*/	

	/**
	 * Returns the Filter array that are assembled from the list of FilterInput's of 
	 * this NodeInput object. Every included FieldInput of its fieldInputs array
	 * which has filter input is used for the Filter assembling.
	 * @param hitLevelIndex the index of the hit level of the data store definition
	 * @param loginUserDBID the database id of the login user
	 * @param treeId the id of the data store from which the results are searched
	 * @return the Filter array that are assembled from the list of FilterInputs, or
	 *         <code>null</code> if there are no FilterInputs
	 */
	public Filter[] getFilters(int hitLevelIndex, long loginUserDBID, String treeId) {
		// for every included filter in fields create a Filter object
		FieldInputInterface[] inclInputs = this.getIncludedFieldInputs();
		// One included input can land in both groups: the filter list if it has filter input, and
		// the field and condition lists if it has SQL input.
		List<FilterInputInterface> filterInputs = new ArrayList<FilterInputInterface>(inclInputs.length);
		List<FieldInterface> dbfList = new ArrayList<FieldInterface>(inclInputs.length);
		List<String> dbcList = new ArrayList<String>(inclInputs.length);
		for (int i = 0; i < inclInputs.length; i++) {
			if (inclInputs[i].hasFilterInput()) {
				filterInputs.add((FilterInputInterface)inclInputs[i]);
			}
			if (inclInputs[i].hasSQLInput()) {
				dbfList.add(inclInputs[i].getField());
				dbcList.add(inclInputs[i].getWhereClause());
			}
		}
		// Returns null, not an empty array, when no included input has filter input.
		if (filterInputs.size() == 0) {
			return null;
		}
		// add an empty element to the dbf Array, this will be overwritten
		dbfList.add(null);
		FieldInterface[] dbFields = dbfList.toArray(new FieldInterface[dbfList.size()]);
		// constraints stays null rather than empty when no included input has SQL input. It is one
		// element shorter than dbFields.
		String[] constraints = null;
		if (dbcList.size() > 0) {
			constraints = dbcList.toArray(new String[dbcList.size()]);
		}
		List<Filter> filterList = new ArrayList<Filter>(filterInputs.size());
		for (int i = 0; i < filterInputs.size(); i++) {
			FilterInputInterface filterInput = filterInputs.get(i);
			FilterDescriptionInterface description = filterInput.getFilterDescription();
			// add the field for which the filter shall be used to the dbFields 
			dbFields[dbFields.length - 1] = filterInput.getField();

			String from = node.getFromClause(hitLevelIndex, dbFields);
			String where = node.getWhereClause(XMLConstants.Usage.SEARCH, dbFields, constraints);

			// construct the databaseQuery
			StringBuilder sql = new StringBuilder(1000);
			sql.append("select ").append(node.getPrimaryKey()).append(", ")
			   .append(filterInput.getSelectClause()).append('\n');

			sql.append("from ").append(from).append('\n');
			sql.append("where ");
			// With an empty node where clause, the hit key test is the only condition. This avoids
			// producing "where and".
			if (where.length() > 0) {
				sql.append(where).append('\n');
				sql.append("  and ");
			}
			String hitKey = node.getHitKey(hitLevelIndex);
			// The hit key value is left as a "?" bind parameter in the SQL text handed to the
			// Filter.
			sql.append(hitKey).append(" = ?");

			// get the FilterOption inputs
			List<NameValuePair<String, String>> list = filterInput.getFilterOptionInput();

			// get also the information about the number of database table columns
			// which were used for the Filter option
			Map<String, String> info = new HashMap<String, String>();
			// Tells the Filter how many table columns the filter field spans. A field mapped to
			// two columns gives "2".
			int colCount = filterInput.getField().getDBTableColumnNames().length;
			info.put("dbColCount", String.valueOf(colCount));

			Filter filter = new
				Filter(description, list, sql.toString(), loginUserDBID, treeId, this.getNodeId(), info);
			// add the filter to the filter list
			filterList.add(filter);
		}	

		// construct the Filter objects
		return filterList.toArray(new Filter[filterList.size()]);
	}


	/*------------------------------------------------------------------------*/

	@Override
	public String getSummaryTitle() {
		return node.getNodeName();
	}

	/* (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.queryBuilder.model.InputInterface#getConstraintSummary()
	 */
	@Override
	public String[] getConstraintSummary() {
		// Only included fields count, and only the first line of each field summary is used.
		// Returns null when nothing is collected.
		ArrayList<String> inputs = new ArrayList<String>(fieldInputs.size());
		for (FieldInputInterface fInput : fieldInputs) {
			if (fInput.isIncluded()) {
				String[] s = fInput.getConstraintSummary();
				if(s != null){
					inputs.add(s[0]);
				}
			}
		}
		if (inputs.size() == 0) {
			return null;
		}
		return (inputs.toArray(new String[inputs.size()]));
	}

	public String[] getFieldNames() {
		String[] fNames = new String[fieldInputs.size()];
		for (int i = 0; i < fieldInputs.size(); i++)
			fNames[i] = fieldInputs.get(i).getFieldName();
		return fNames;
	}

	public String[] getFieldIds() {
		String[] fId = new String[fieldInputs.size()];
		for (int i = 0; i < fieldInputs.size(); i++)
			fId[i] = fieldInputs.get(i).getFieldId();
		return fId;
	}


	/*
	 * Validation during the search start -----------------------------------
	 */
	/**
	 * Validation check for this NodeInput.
	 * @throws IncorrectInputException thrown if no included FieldInput of this 
	 *              NodeInput has query input 
	 * 
	 */
	public void validateSearchInput() throws IncorrectInputException {
		for (FieldInputInterface fInput : fieldInputs) {
			// Unlike hasQueryInput, this requires the field to be included as well as to have
			// query input.
			if (fInput.isIncluded() && fInput.hasQueryInput()) {
				return;
			}
		}
		String s = "No search condition entered.";
		throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
	}

	/*------------------------------------------------------------------------*/	

	/* (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.queryBuilder.model.InputInterface#isNodeInput()
	 */
	@Override
	public boolean isNodeInput() {
		return true;
	}

	/*======================================================================
	 * Definition of the database query: from Clause ------------------------------
	 *======================================================================*/

	/** Returns whether the database table associated with this DRNode is deprecated.
	 * @return the deprecated state of the DRNode
	 */
	public boolean isDeprecated() {
		return node.isDeprecated();
	}

	/**
	 * Returns the hit key of the given hit level, including the table alias,
	 * which will be used as key in the hit table.
	 * 
	 * @param hitLevelIndex the index of the hit level of the data store definition
	 * @return the hit key for the given hitLevelIndex of this Node
	 */
	public String getHitKeyWithAlias(int hitLevelIndex) {
		return node.getHitKeyWithAlias(hitLevelIndex);
	}

	/*---------------------------------------------------------------------------------------------
	 * The database Hint 
	 *---------------------------------------------------------------------------------------------*/

	/**
	 * Returns the DataBase Hint for this Tree Node and the specified <code>Usage</code>. 
	 * @param usage information about how the FieldData object will be used
	 * @return the DataBase Hint for this Node
	 */
	public String getDatabaseHint(XMLConstants.Usage usage) {
		if (usage == null) {
			return "";
		}
		return "";
	}
	/*---------------------------------------------------------------------------------------------*/

	/**
	 * Returns a clause which contains all tables needed for the search.
	 * @param hitLevelIndex the index of the currently used hit level
	 * according to the definition of the hit key that is used in the respective data source.
	 * @return the from clause for this node
	 */
	public String getFromClause(int hitLevelIndex) {
		// The from and where clauses are both built from getIncludedFieldsWithSQLInput, so they
		// name the same fields.
		return node.getFromClause(hitLevelIndex, getIncludedFieldsWithSQLInput());
	}

	/*======================================================================
	 * Definition of the database query: where clause  ----------------------------
	 *======================================================================*/

	@Override
	public String getWhereClause() {
		String[] searchConditions = getUserConstraints();
		String where = node.getWhereClause(XMLConstants.Usage.SEARCH, 
				getIncludedFieldsWithSQLInput(), searchConditions);
		if (where.length() > 0)
			return where;
		return "";
	}

	/**
	 * Returns the user defined search conditions for this Node as a String array.
	 * @return the user defined search conditions for this Node
	 */
	public String[] getUserConstraints() {
		// Included fields with an empty where clause are skipped. The result is an empty array,
		// never null, when no condition remains.
		FieldInputInterface[] inclInputs = getIncludedFieldInputs();
		List<String> scList = new ArrayList<String>();
		for (int i = 0; i < inclInputs.length; i++) {
			String fieldWhereClause = inclInputs[i].getWhereClause();
			if (fieldWhereClause.length() > 0)
				scList.add(fieldWhereClause);
		}		
		return scList.toArray(new String[scList.size()]);
	}

	/*---------------------------------------------------------------------------------------------*/

	/**
	 * Returns all included FieldInput objects of this NodeInput object
	 * in an FieldInput array.
	 * @return the list of included FieldInput objects
	 */
	private FieldInputInterface[] getIncludedFieldInputs() {
		// Keeps the order of fieldInputs.
		List<FieldInputInterface> fInputList = new ArrayList<FieldInputInterface>();
		for (FieldInputInterface fInput : fieldInputs) {
			if (fInput.isIncluded()) {
				fInputList.add(fInput);
			}
		}
		return fInputList.toArray(new FieldInputInterface[fInputList.size()]);
	}
	/*---------------------------------------------------------------------------------------------*/

	/**
	 * Returns included Field objects for this node which have SQL input.
	 * @return all included Field objects for this node which have SQL input
	 */
	public FieldInterface[] getIncludedFieldsWithSQLInput() {
		List<FieldInterface> fList = new ArrayList<FieldInterface>();
		for (FieldInputInterface fInput : fieldInputs) {
			if (fInput.isIncluded() &&  fInput.hasSQLInput()) {
				fList.add(fInput.getField());
			}
		}
		return fList.toArray(new FieldInterface[fList.size()]);
	}
	/*---------------------------------------------------------------------------------------------*/
}
