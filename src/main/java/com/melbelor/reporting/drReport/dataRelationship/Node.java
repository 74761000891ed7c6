/*
 * Holds the definition of one data-relationship graph node: its id, its name, and a primary key
 * written as a table alias and a column joined by a dot. It also holds the neighboring nodes keyed
 * by their node id, its tables, its fields keyed by field id, and optional required privileges.
 * The constructor builds the two lookup maps once; the accessors read from them or from the
 * arrays, and hand out copies of the table, field and privilege arrays. The static checkInput
 * validates the same raw inputs and gathers every problem into one IncorrectInputException, and
 * getPrimaryKeyName relies on the dot format that it demands.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("serial")
public abstract class Node implements NodeInterface, DRObjectInterface, Serializable{

	private static final long serialVersionUID = 1L;
	
	final boolean isTemplate;
	final boolean isDeprecated;

	final String id; // Node.ID
	final String	name; // Node.Node
	final String primaryKey; // Table.Column
	final String groupId; // Node.GroupId

	/**
	 * Keyed by each neighbor's node id; when two neighbors share an id the later one overwrites
	 * the earlier, a case checkInput reports as an error.
	 */
	final HashMap<String, Neighbor> neighborMap;

	final Table[] tables; // Node.Table

	/**
	 * Same fields as the array, keyed by field id for getField; the array keeps the declared
	 * order.
	 */
	final HashMap<String, FieldInterface> fieldMap;
	final FieldInterface[] fields;

	/**
	 * May be null, which getRequiredPrivileges turns into an empty array.
	 */
	String[] privileges; // A required privilege to view the node

	protected Node(boolean isTemplate, String nodeGroupId, String nodeId, String nodeName, String nodePrimaryKey, boolean isDeprecated, Neighbor[] neighbors, Table[] tables, FieldInterface[] fields, String[] requiredPrivileges) {
		this.isTemplate = isTemplate;
		this.isDeprecated = isDeprecated;
		this.id = nodeId;
		this.name = nodeName;
		this.primaryKey = nodePrimaryKey;
		this.privileges = requiredPrivileges;
		
		// An empty group id is stored as null, so only null has to be tested for later.
		if (nodeGroupId == null || nodeGroupId.length()==0)
			this.groupId = null;
		else
			this.groupId = nodeGroupId;
		
		neighborMap = new HashMap<String, Neighbor>();
		// The neighbor array may be null or contain null entries; both are skipped here.
		if (neighbors != null)
			for (int i=0; i!=neighbors.length; ++i)
				if (neighbors[i] != null)
					neighborMap.put(neighbors[i].getNeigborNodeId(), neighbors[i]);

		this.tables = tables;
		this.fields = fields;
		fieldMap = new HashMap<String, FieldInterface>();

		// Unlike neighbors, fields must be non-null here, since its length is read directly.
		for (int i=0; i!=fields.length; ++i)
			fieldMap.put(fields[i].getFieldId(), fields[i]);
	}
	
	@Override
	public boolean isTemplate() {
		return isTemplate;
	}

	@Override
	public boolean isDeprecated() {
		return isDeprecated;
	}

	@Override
	public String getGroupId() {
		return groupId;
	}

	@Override
	public String getId() {
		return getNodeId();
	}

	@Override
	public String getNodeId() {
		return id;
	}
	
	public boolean hasNodeId(String nodeId) {
		return nodeId.equals(getNodeId());
	}

	@Override
	public String getNodeName() {
		return name;
	}

	@Override
	public String getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * Returns the column part of the key, e.g. "T1.ID" gives "ID"; with no dot, indexOf gives -1
	 * and the whole key is returned.
	 */
	public String getPrimaryKeyName() {
		int index = primaryKey.indexOf('.'); // It cannot be -1 is it is assured before (in checkInput)
		return primaryKey.substring(index+1);
	}
	
	@Override
	public Neighbor getNeighbor(String nodeId) {
		return neighborMap.get(nodeId);
	}
	
	@Override
	public Neighbor[] getNeighbors() {
		return neighborMap.values().toArray(new Neighbor[neighborMap.size()]);
	}
	
	/**
	 * Resolves each alias listed on the neighbor to one of this node's tables, keeping the alias
	 * order; an alias with no matching table gives a null entry. Expects a neighbor to exist for
	 * nodeId.
	 */
	public Table[] getNeighborTables(String nodeId) {
		Neighbor neig = getNeighbor(nodeId);
		assert neig != null : String.format("Neighbor info not found from %s to %s", getId(), nodeId);

		String[] alias = neig.getTableAlias();
		Table[] nTables = new Table[alias.length];
		
		for (int i=0; i!=alias.length; ++i)
			nTables[i] = getTable(alias[i]);

		return nTables;
	}
	
	@Override
	public Table getTable(String tableAlias) {
		for (int i=0; i!=tables.length; ++i)
			if (tableAlias.equals(tables[i].getTableAlias()))
				return tables[i];
		
		// Node doesn't contain table tableAlias
		return null;
	}
	
	@Override
	public Table[] getTables() {
		Table[] copy = new Table[tables.length];
		System.arraycopy(tables, 0, copy, 0, tables.length);
		return copy;
	}
	
	/**
	 * Scans the field array and, unlike getField, ignores usage.
	 */
	public boolean hasField(String fieldId) {
		// TODO optimize this method? HashMap?
		for (FieldInterface field : fields) {
			if (field.getFieldId().equals(fieldId))
				return true;
		}
			
		return false;
	}
	
	@Override
	public FieldInterface getField(String fieldId, XMLConstants.Usage currentUsage) {
		// A null id finds nothing, a null usage skips the exclusion test, and a field excluded for
		// the given usage is treated as absent.
		if (fieldId == null)
			return null;

		FieldInterface field = fieldMap.get(fieldId);

		if (field == null || (currentUsage != null && field.excludeFromUse(currentUsage)))
			return null;

		return field;
	}

	public FieldInterface[] getFields(XMLConstants.Usage currentUsage) {
		List<FieldInterface> fList = new ArrayList<FieldInterface>(fields.length);
		for (int i=0; i!=fields.length; ++i)
			if (!fields[i].excludeFromUse(currentUsage))
				fList.add(fields[i]);
			
		return fList.toArray(new FieldInterface[fList.size()]);
	}

	@Override
	public FieldInterface[] getFields() {
		FieldInterface[] copy = new FieldInterface[fields.length];
		System.arraycopy(fields, 0, copy, 0, fields.length);
		return copy;
	}

	/**
	 * Keeps every field that is not a filter, in declared order; each one is cast to DBField, so a
	 * non-filter field of another type throws ClassCastException.
	 */
	public DBField[] getDBFields() {
		List<DBField> copy = new ArrayList<DBField>(fields.length);
		for (int i=0; i!=fields.length; ++i)
			if (!fields[i].isFilter()) // TODO adhoc check this
				copy.add((DBField) fields[i]);

		return copy.toArray(new DBField[copy.size()]);
	}

	/**
	 * Shared zero-length result for a node with no privileges; having no elements, it cannot be
	 * altered by callers.
	 */
	private final static String[] NO_STRINGS = {};
	@Override
	public String[] getRequiredPrivileges() {
		if (privileges == null)
			return NO_STRINGS;
		
		String[] copy = new String[privileges.length];
		System.arraycopy(privileges, 0, copy, 0, privileges.length);
		return copy;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(String.format("NodeId=%s, Name=%s, pk=%s\n", id, name, primaryKey));
		if (privileges != null) {
			sb.append("Privileges:\n\t");
			for (String p : privileges)
				sb.append(String.format("%s ", p));
		}
		sb.append("\nNeighbors:\n");
		
		// Each nested description is indented by a tab at the start of every one of its lines,
		// through the multiline anchor in the regex.
		for (Neighbor n : neighborMap.values())
			sb.append(String.format("%s\n", n.toString().replaceAll("(?m)^", "\t")));

		sb.append("\nTables:\n");
		for (Table t : tables)
			sb.append(String.format("%s\n", t.toString().replaceAll("(?m)^", "\t")));

		sb.append("\nFields:\n");
		for (FieldInterface f : getFields())
			sb.append(String.format("%s\n", f.toString().replaceAll("(?m)^", "\t")));

		// trim drops the trailing newline left by the last entry.
		return sb.toString().trim();
	}

	/**
	 * Validates the raw node inputs without stopping at the first problem: each check adds Message
	 * entries, and only at the end is one IncorrectInputException thrown carrying all of them plus
	 * a description of the node. Returning normally means no problem was found.
	 */
	public static void checkInput(String nodeId, String nodeName, String nodePrimaryKey, Neighbor[] neighbors, Table[] tables, FieldInterface[] fields) throws IncorrectInputException {
		List<Message> mList = new ArrayList<Message>();
		if (nodeId == null || nodeId.length()==0){
			final String s = "Missing node id.";
			mList.add(new Message(s, Message.Level.ERROR, "id"));
		}
		if (nodeName == null || nodeName.length()==0){
			final String s = "Missing node name.";
			mList.add(new Message(s, Message.Level.ERROR, "name"));
		}
		if (nodePrimaryKey == null || nodePrimaryKey.length()==0){
			final String s = "Missing primary key information.";
			mList.add(new Message(s, Message.Level.ERROR, "primaryKey"));
		} else {
			// Node pk is in table.column format
			String[] splits = nodePrimaryKey.split("\\.");
			// Exactly two parts are required: "T.ID" passes, "ID" gives one part, "A.B.C" three,
			// and "T." also one, since split drops trailing empty strings.
			if (splits.length != 2) {
				String s = nodePrimaryKey + ": Correct format for primary key is table alias and column name separated by dot.";
				mList.add(new Message(s, Message.Level.ERROR, "primaryKey"));
			} else {
				try {
					// Only the alias part is checked against the node's tables; messages from that
					// check are merged into the list instead of aborting.
					Table.checkTableAlias(new String[]{splits[0]}, tables);
				} catch (IncorrectInputException ie) {
					Message[] ms = ie.getMessages();
					for (int k=0; k!=ms.length; ++k)
						mList.add(ms[k]);
				}
			}
		}

		if (neighbors != null && neighbors.length != 0) {
			// Check neighbors...
			for (int i=0; i != neighbors.length; ++i) {
				// Pairwise comparison reports each duplicated neighbor id with positions counted
				// from 1; three equal ids give three messages.
				for (int j=i+1; j != neighbors.length; ++j) {
					if (neighbors[i].getNeigborNodeId().equals(neighbors[j].getNeigborNodeId())) {
						String s = "Neighbor #" + (i+1) + " and #" + (j+1) + " have the same node id ("+neighbors[i].getNeigborNodeId()+").";
						mList.add(new Message(s, Message.Level.ERROR, "neighbors"));
					}
				}
				try {
					Table.checkTableAlias(neighbors[i].getTableAlias(), tables);
				} catch (IncorrectInputException ie) {
					Message[] ms = ie.getMessages();
					for (int k=0; k!=ms.length; ++k)
						mList.add(ms[k]);
				}
			}
		}

		if (tables == null || tables.length ==0){
			final String s = "Missing table information.";
			mList.add(new Message(s, Message.Level.ERROR, "tables"));
		} else {
			// Check tables...
			for (int i=0; i != tables.length-1; ++i) {
				for (int j=i+1; j != tables.length; ++j) {
					if (tables[i].getTableAlias().equals(tables[j].getTableAlias())) {
						String s = "Table #" + (i+1) + " and #" + (j+1) + " have the same alias ("+tables[i].getTableAlias()+").";
						mList.add(new Message(s, Message.Level.ERROR, "tables"));
					}
				}
			}
		}

		if (fields == null || fields.length ==0) {
			final String s = "Missing field information.";
			mList.add(new Message(s, Message.Level.ERROR, "fields"));
		} else {
			for (int i=0; i != fields.length; ++i) {
				for (int j=i+1; j != fields.length; ++j) {
					if (fields[i].getFieldId().equals(fields[j].getFieldId())) {
						String s = "Field #" + (i+1) + " and #" + (j+1) + " have the same id ("+fields[i].getFieldId()+").";
						mList.add(new Message(s, Message.Level.ERROR, "fields"));
					}
				}
				
				try {
					Table.checkTableAlias(fields[i].getTableAlias(), tables);
				} catch (IncorrectInputException ie) {
					Message[] ms = ie.getMessages();
					for (int k=0; k!=ms.length; ++k)
						mList.add(ms[k]);
				}
			}
		}
		
		// The final message carries the full input description, tagged with the node id, so the
		// bad node can be located.
		if (mList.size()>0) {
			String nodeDesc = toString(nodeId, nodeName, nodePrimaryKey, neighbors, tables, fields);
			mList.add(new Message(nodeDesc, Message.Level.ERROR, nodeId));
			throw new IncorrectInputException (mList.toArray(new Message[mList.size()]));
		}
	}
	
	/**
	 * Describes unvalidated inputs; null tables or fields leave their sections empty, while null
	 * neighbors omit that section entirely.
	 */
	private static String toString(String id, String name, String primaryKey, Neighbor[] neighbors, Table[] tables, FieldInterface[] fields) {
		StringBuilder sb = new StringBuilder();

		sb.append(String.format("NodeId=%s, Name=%s, pk=%s\n", id, name, primaryKey));
		if (neighbors != null) {
			sb.append("\nNeighbors:\n");
			
			for (Neighbor n : neighbors)
				sb.append(String.format("%s\n", n.toString().replaceAll("(?m)^", "\t")));
			sb.toString().trim();
		}
		sb.append("\nTables:\n");
		if (tables != null)
			for (Table t : tables)
				sb.append(String.format("%s\n", t.toString().replaceAll("(?m)^", "\t")));
		sb.toString().trim();

		sb.append("\nFields:\n");
		if (fields != null)
			for (FieldInterface f : fields)
				sb.append(String.format("%s\n", f.toString().replaceAll("(?m)^", "\t")));
		sb.toString().trim();

		return sb.toString();
	}

	/**
	 * Reports by returning messages instead of throwing: an absent or empty array gives one
	 * message, otherwise there is one message per null entry with its 1-based position, and null
	 * is returned when there is nothing to report.
	 */
	public static Message[] checkNeighborExistence(Neighbor[] neighbors) {
		List<Message> mList = new ArrayList<Message>();
		if (neighbors == null || neighbors.length ==0) {
			final String s = "Missing neighbor node information.";
			mList.add(new Message(s, Message.Level.ERROR, "neighbors"));
		} else {
			for (int i=0; i != neighbors.length; ++i) {
				if (neighbors[i] == null) {
					final String s = "Neigbor #"+(i+1)+" is null.";
					mList.add(new Message(s, Message.Level.ERROR, "neighbors"));
				}
			}
		}

		if (mList.size()>0) {
			return mList.toArray(new Message[mList.size()]);
		}
		
		return null;
	}
	
}
