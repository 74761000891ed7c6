package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query model.
 */
public class Query implements Serializable {
    
	private static final long serialVersionUID = 1L;

	/** Default ID for a temporary query. */
	public static final String TEMPORARYQueryId = "-1";
	
	/** Tree on which query is executed */
	private com.melbelor.reporting.drReport.dataRelationship.Tree tree;
	
	/** id of the query, -1 if temporary query */
	private long id = Integer.parseInt(TEMPORARYQueryId);
	
	/** name of the query, null if temporary query */
	private String name = null;
	
	/** accessLevel of the query */
	private String accessLevel = null;
	
	/** accessPrivilege ID if queryId is a book, null if in the my query list, or temporary query*/
	private Long privilegeDBId = null;
	
	/** list of the inputs */
	private List<InputInterface> inputList;
	
	/** true if the queryId has been altered, false is query has not changed since last save */
 	private boolean hasChanged = false;
 	
 	/** true if the queryId is in the "my query list" */
 	private boolean isMyQuery = false;
 	
	/** 
	 * Constructor used to create a temporary queryId 
	 */
	public Query(com.melbelor.reporting.drReport.dataRelationship.Tree drTree) {
		this.tree = drTree;
		
		inputList = new ArrayList<InputInterface>(10);
	}
	
	/** 
	 * Constructor used to create a book queryId 
	 */
 	public Query(com.melbelor.reporting.drReport.dataRelationship.Tree drTree,
 			long queryId,
			String queryName,
 			String accessLevelFlag,
 			Long privilegeId,
 			List<InputInterface> queryInputs) {
		assert queryName != null && queryName.length() > 0 : "Query name is mandatory for this constructor.";
 		this.tree = drTree;
		this.id = queryId;
		this.name = queryName;
		this.privilegeDBId = privilegeId;
		// A null or empty access level defaults to the PRIVATE flag.
		if (accessLevelFlag == null || accessLevelFlag.length() == 0) {
			this.accessLevel = ReportDefinition.AccessLevel.PRIVATE.getFlag();
		} else {
			this.accessLevel = accessLevelFlag;
		}
 		// The given list is kept by reference, not copied.
 		this.inputList = queryInputs;
 		
 		if (inputList == null) {
 			inputList = new ArrayList<InputInterface>(10);
 		}
 	}
	
 	/**
 	 * @return the drTree
 	 */
 	public Tree getTree() {
 		return tree;
 	}

 	/**
 	 * @return the privilegeId, null if temporary query
 	 */
 	public Long getAccessPrivilegeId() {
 		return privilegeDBId;
 	}
 	
 	/**
 	 * @return the accessLevel
 	 */
 	public String getAccessLevelFlag() {
 		return accessLevel;
 	}
 	
 	/**
 	 * @return the hasChanged
 	 */
 	public boolean hasChanges() {
 		return hasChanged;
 	}

 	/**
 	 * @return the id
 	 */
 	public long getQueryId() {
 		return id;
 	}
 	
 	/**
 	 * @return the name
 	 */
 	public String getQueryName() {
 		return name;
 	}

 	/**
 	 * @param isMyQuery flag to indicate is query is my query or not
 	 */
 	public void setAsMyQuery(boolean isMyQuery) {
 		this.isMyQuery = isMyQuery;
 	}
 	
 	/**
 	 * @return the isMyQuery flag
 	 */
 	public boolean isMyQuery() {
 		return isMyQuery;
 	}

 	/**
 	 * Marks the query as changed after it was removed from the database.
 	 */
 	public void removedQueryFromDatabase() {
 		// The id and name are left as they are; only the changed flag is set.
 		hasChanged = true;
 	}
 	
	/**
	 * Records the id, name and access settings of a saved query and marks it as unchanged.
	 */
	public void savedQueryAs(
			long queryId,
			String queryName, 
			String accessLevelId, 
			Long accessPrivilegePK) {
		this.id = queryId;
		this.name = queryName;
		this.accessLevel = accessLevelId;
		this.privilegeDBId = accessPrivilegePK;
		hasChanged = false;
		// A saved query always counts as part of the "my query" list.
		isMyQuery = true;
	}

 	/**
 	 * @param posIndex
 	 */
 	public void removeInput(int posIndex) {
 		assert posIndex < inputList.size() : "Query has less than " + (posIndex+1) + " inputs";
 		inputList.remove(posIndex);
		hasChanged = true;
		// When the last input is removed, the query goes back to being temporary: the name is
		// cleared and it counts as unchanged. The id, access level and privilege id keep their
		// values.
		if (getInputCount() == 0) {
			hasChanged = false;
			name = null; // set query to temporary  
		}
	}

	/**
	 * Will remove all inputs from query
	 */
	public void removeAllInputs() {
 		inputList.clear();
 		hasChanged = false;
 		name = null;
 	}
 	
 	/**
	 * @param input
	 * @param posIndex
	 */
 	public void setInput(InputInterface input, int posIndex) {
 		// Any out-of-range index, including a negative one, appends the input instead of replacing
 		// one.
 		if (posIndex < 0 || posIndex >= inputList.size()) {
 			// add to the list
 			inputList.add(input);
 		} else {
 			// replace in the list
 			inputList.set(posIndex, input);
 		}
 		hasChanged = true;
 		assert input.hasQueryInput() : "Missing constraint input.";
 		// Setting an input always includes it, even if it was excluded before.
 		input.includeInput();
 	}
 	
 	/**
	 * @param posIndex
	 */
	public void includeInput(int posIndex) {
		assert posIndex < inputList.size() : "Could not include query input. Index exceed the number of inputs.";
		inputList.get(posIndex).includeInput();
		hasChanged = true;
	}

	/**
	 * @param posIndex
	 */
	public void excludeInput(int posIndex) {
		// There is no bounds assert here; a bad index throws from the list itself.
		inputList.get(posIndex).excludeInput(); 
		hasChanged = true;
	}
	
	/**
	 * @param index >= 0
	 * @return input at index, null if field input
	 */
	public NodeInput getNodeInput(int index) {
		assert index >= 0 : "Index must be greater than -1.";
		if (inputList.get(index).isNodeInput()) {
			return (NodeInput)inputList.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * @param index >= 0
	 * @return input at index, null if node input
	 */
	public FieldInputInterface getFieldInput(int index) {
		assert index >= 0 : "Index must be greater than -1.";
		if (inputList.get(index).isNodeInput()) {
			return null;
		} else {
			return (FieldInputInterface)inputList.get(index);
		}
	}
	
	/**
	 * @param field
	 * @return input for field, null if no corresponding field input
	 */
	public FieldInputInterface getFieldInput(FieldInterface field) {
		int index = getFieldInputIndex(field);
		// A negative index means no field input matches the tree field.
		if (index < 0) {
			return null; // not impossible if disabled field input from list
		} else {
			return getFieldInput(index);
		}
	}
	
	/**
	 * @param field
	 * @return index of the input for field, -1 if no corresponding field input
	 */
	public int getFieldInputIndex(FieldInterface field) {
		for (int i=0; i < inputList.size(); i++) {
			InputInterface input = inputList.get(i);
			if (!input.isNodeInput()) {
				FieldInputInterface fInput = (FieldInputInterface)input;
				if (fInput.sameTreeField(field)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * @return input for index
	 */
	public InputInterface getInput(int index) {
		assert index >= 0 : "Index must be greater than -1.";
		assert index < inputList.size() : "Index exceed the input list size.";
		return inputList.get(index);
	}
 	
	/**
	 * @return all inputs, null if there are none
	 */
	public InputInterface[] getInputs() {
		// Callers get null rather than an empty array when there are no inputs.
		if (inputList.size() == 0) {
			return null;
		}
		return inputList.toArray(new InputInterface[inputList.size()]);
	}
	
	/**
	 * @return number of inputs
	 */
	public int getInputCount() {
		return inputList.size();
	}

	/**
	 * @return true if one of the input is included
	 */
	public boolean hasIncludedInputs() {
		if (inputList.size() == 0) {
			return false;
		}
		for (int i=0; i<inputList.size(); i++) {
			if (inputList.get(i).isIncluded()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param tree
	 * @param hitLevelIndex zero based
	 * @return SQL string to retrieve from database the list of hit keys that
	 * 			matches query inputs
	 */
	public String toSearchSQL(
			Tree tree,
			int hitLevelIndex,
			String hitListId,
			User user) {
		List<NodeInput> nodeInputs = compileListOfNodeInputs(tree, user);
		if (nodeInputs == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(2000);
		// Each node input with an included SQL input adds one sub-select, joined by INTERSECT, so
		// a hit key must match every such node. With two nodes the result reads "select ...
		// distinct hit.hitKey from ( select ... INTERSECT select ... ) hit where hit.hitKey is not
		// null". The Oracle CURSOR_SHARING hint matters because search values are written into the
		// SQL as literals.
		sb.append("select /*+ opt_param('CURSOR_SHARING','FORCE') */ distinct hit.").append("hitKey").append(" from (");
		int count = 0;
		for (int i=0; i < nodeInputs.size(); i++) {
			NodeInput ni = nodeInputs.get(i);
			if (ni.hasIncludedSQLInput()) {
				if (++count > 1) {
					sb.append("\n  INTERSECT");
				}
				String hint = ni.getDatabaseHint(XMLConstants.Usage.SEARCH); 
				sb.append("\n    select /*+ ").append(hint).append("*/ ").append(ni.getHitKeyWithAlias(hitLevelIndex));
				sb.append("\n    from ").append(ni.getFromClause(hitLevelIndex));
				sb.append("\n    where ").append(ni.getWhereClause());
			}
		}
		// This is reached when inputs are included but none carries an SQL input. The query then
		// selects every key of the hit node.
		if (count == 0) {
			// base of tree is included. i.e. no input
			TreeNode hitNode = tree.getNode(tree.getHitNodeId(hitLevelIndex)); // zero based
			return hitNode.getSelectAllSQL();
		}
		sb.append("\n) hit\nwhere hit.").append("hitKey").append(" is not null");
		return sb.toString();
	}
	
	/**
	 * @param tree
	 * @param hitLevelIndex
	 * @return Filter[] if filter are included, null if no filter or filters
	 */
	public Filter[] getFilters(Tree tree, int hitLevelIndex, User user) {
		List<NodeInput> nodeInputs = compileListOfNodeInputs(tree, user);
		if (nodeInputs == null) {
			return null;
		}
		List<Filter> filters = new ArrayList<Filter>();
		for (int i=0; i < nodeInputs.size(); i++) { 
			if (nodeInputs.get(i).hasIncludedFilterInput()) {
				Filter[] nfs = nodeInputs.get(i).getFilters(hitLevelIndex, user.getUserDBId(), tree.getTreeId());
				assert nfs != null : "Should not happened.";
				for (int j=0; j < nfs.length; j++) {
					filters.add(nfs[j]);
				}
			}
		}
		// Null is returned both when no node has filter inputs and when those nodes yield no
		// filters.
		if (filters.size() == 0) { 
			return null;
		}
		return filters.toArray(new Filter[filters.size()]);
	}
	
	/**
	 * @param tree
	 * @return included node inputs, with included field inputs grouped under a node input per node id;
	 * 			null if no input is included
	 */
	private List<NodeInput> compileListOfNodeInputs(Tree tree, User user) {
		if (!hasIncludedInputs()) {
			return null;
		}
		List<NodeInput> dbNodeInputs = new ArrayList<NodeInput>();
		Map<String, NodeInput> nodeIdMap = new HashMap<String, NodeInput>();
		// compile inputs. Make a copy of all node input, then remove/add all included node/field input
		for (int i=0; i < inputList.size(); i++) {
			if (getInput(i).isIncluded()) {
				assert getInput(i).hasQueryInput() : "Should not happened.";
				if (getInput(i).isNodeInput()) {
					dbNodeInputs.add(((NodeInput)getInput(i)));
				} else {
					NodeInput nc;
					String nodeId = getInput(i).getNodeId();
					if (nodeIdMap.get(nodeId) == null) {
						try {
							// The factory node input starts with its default field inputs, so they
							// are removed. Only the included field inputs of this query end up
							// under it.
							nc = InputFactory.create(nodeId, tree, user);
							nc.removeAllFieldInputs();
						} catch (IncorrectInputException e) {
							e.printStackTrace();
							// A failure here is turned into an Error, so callers see no checked
							// exception.
							throw new Error("Should not happened.\n");
						} 
						dbNodeInputs.add(nc);
						nodeIdMap.put(nodeId, nc);
					} else {
						nc = nodeIdMap.get(nodeId);
					}
					nc.addFieldInput(getFieldInput(i));
				}
			}
		}
		return dbNodeInputs;
	}
}
