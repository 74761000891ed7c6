/*
 * Read-only view of a graph node that Node implements: identity and flags, neighbors looked up by
 * node id, tables by alias, fields by id with a usage filter, and required privileges.
 */
package com.melbelor.reporting.drReport.dataRelationship;

public interface NodeInterface {

	public boolean isTemplate();
	public boolean isDeprecated();
	public String getGroupId();
	public String getId();
	public String getNodeId(); // TODO prettify this
	public String getNodeName();
	public String getPrimaryKey();

	public Neighbor getNeighbor(String neigborId);
	public Neighbor[] getNeighbors();

	public Table getTable(String tableAlias);
	public Table[] getTables();

	public FieldInterface getField(String fieldId, XMLConstants.Usage currentUsage);
	public FieldInterface[] getFields();

	public String[] getRequiredPrivileges();
}
