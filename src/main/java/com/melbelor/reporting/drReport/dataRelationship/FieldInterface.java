package com.melbelor.reporting.drReport.dataRelationship;

/**
 * Field of a data-relationship tree node: identity, database columns, attributes and usage rules.
 * Implementations hand out modified copies through replaceMyTreeNode.
 */
public interface FieldInterface extends DRObjectInterface{

	public String getMyTreeNodeId();
	/** name of the node where this field is located */
	public String getMyTreeNodeName();
	/** field id */
	public String getFieldId();
	public String getFieldName();
	
	public XMLConstants.Datatype getDatatype();
	
	public boolean isSearchField();
	public boolean isFilter();
	
	/**
	 * check if the field should be activated in and after initialization
	 */
	public boolean defaultActive();
	
	/**
	 * table alias and column names
	 */
	public String[] getTableAlias();
	public String[] getDBTableColumnNames();

	/**
	 * all accessible attributes
	 */
	public FieldAttribute[] getFieldAttributes();
	/**
	 * list of values which are separated by left or right space
	 * @param key XMLConstants.Attribute
	 * @return the attribute values which are separated by spaces or null, empty array if the attribute is defined without value
	 */
	public String[] getAttributeValues(XMLConstants.Attribute key);
	/**
	 * @param key XMLConstants.Attribute
	 * @return the first attribute value or null
	 */
	public String getFirstAttributeValue(XMLConstants.Attribute key);

	public String[] getRequiredPrivileges();

	/**
	 * True means the field must not be offered for the given usage; filter fields allow only
	 * SEARCH.
	 */
	public boolean excludeFromUse(XMLConstants.Usage use);
	
	/**
	 * FilterField returns itself, not a copy, when either argument is null or empty.
	 */
	public FieldInterface replaceMyTreeNode(String newNodeId, String newNodeName);
	public String getSelectClause();
	public String getWhereClause(String comparisonOperator);
	/**
	 * used to sort fields
	 */
	public String getFieldOrder();
	public boolean hasListOfValues();
	
	public ListValueResource getListOfValuesResource();
	public boolean hasAutoFilter();
}
