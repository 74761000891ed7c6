/*
 * Holds a table report design: an ordered list of design objects (single columns or column sets)
 * over a data tree, with the saved id, name, access level and privilege id. A change flag records
 * edits at design level, and hasChanges and isSaved also walk every object's own change state,
 * casting each to DesignObject. Editing methods change the list by position and mostly mark the
 * design changed. savedDesignAs and removeAllDesignObjects switch the design between saved and
 * unsaved identity.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDesign implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String TEMPORARYDesignId = "-1";
	
	private Tree tree;
	/**
	 * Starts at -1, the unsaved id, until savedDesignAs gives a real one.
	 */
	private long id= Integer.parseInt(TEMPORARYDesignId);
	private String name= null;
	private String accessLevel = null;
	private Long privilegeDBId = null;
	private List<DesignObjectInterface> designObjects;
	private boolean hasChanged = false;
	private boolean isMyDesign = false;
	
	public TableDesign(Tree drTree){
		tree = drTree;
		designObjects = new ArrayList<DesignObjectInterface>(10);
	}
	
	public TableDesign(Tree drTree, long designId, String designName, String accessLevelFlag, Long privilegeId, List<DesignObjectInterface> objects){
		tree = drTree;
		id = designId;
		name = designName;
		// The given list is stored, not copied, so the caller's later changes to it show here.
		designObjects = objects;
		privilegeDBId= privilegeId;
		// A missing or empty access level falls back to the private flag.
		if(accessLevelFlag==null || accessLevelFlag.length()==0)
			accessLevel = ReportDefinition.AccessLevel.PRIVATE.getFlag();
		else
			accessLevel = accessLevelFlag;
	}
	
	public TableDesign getClone(User user) throws IncorrectInputException{
		List<DesignObjectInterface> objectCopies = new ArrayList<DesignObjectInterface>();
		for(int i=0;i<designObjects.size();i++)
			objectCopies.add(designObjects.get(i).getClone(user));
		TableDesign copy = new TableDesign(tree,id,name,accessLevel,privilegeDBId,objectCopies);
		// The constructor sets no flags, so both are copied here.
		copy.hasChanged = hasChanged;
		copy.isMyDesign = isMyDesign;
		return copy;
	}

//-- group of functions to get info about this design ------------------//
	public Tree getTree(){
		return tree;
	}
	
	public Long getAccessPrivilegeId(){
		return privilegeDBId;
	}
	

	public String getAccessLevelFlag() {
		return accessLevel;
	}

	public boolean hasChanges(){
		if(hasChanged)
			return hasChanged;

		for(int i=0;i<designObjects.size();i++){
			// Every object must be a DesignObject, otherwise the cast fails.
			if(((DesignObject)designObjects.get(i)).hasChanges())
				return true;
		}
		return false;
	}

	public void isSaved(){
		hasChanged = false;
		for(int i=0;i<designObjects.size();i++)
			((DesignObject)designObjects.get(i)).isSaved();
	}

	public long getDesignId(){
		return id;
	}
	
	public String getDesignName(){
		return name;
	}
	
	public void setAsMyDesign(boolean isMyDesign){
		this.isMyDesign = isMyDesign;
	}
	
	public boolean isMyDesign(){
		return isMyDesign;
	}
	
	public void removedDesignFromDatabase(){
		hasChanged = true;
	}
	
	public void savedDesignAs(long designId, String designName, String accessLevelId, Long accessPrivilegePK){
		id = designId;
		name = designName;
		accessLevel =  accessLevelId;
		privilegeDBId= accessPrivilegePK;
		// A save-as also marks every object saved and makes the design the user's own.
		hasChanged = false;
		isMyDesign = true;
		for(int i=0;i<designObjects.size();i++)
			((DesignObject)designObjects.get(i)).isSaved();
	}
	
	
	
//-- group of functions to edit the design ------------------//
	public void removeDesignItem(int posIndex){
		assert posIndex < designObjects.size(): "Table Design has less than "+(posIndex+1) + " inputs";
		designObjects.remove(posIndex);
		hasChanged = true;
		
		// Removing the last object leaves an unnamed design that counts as unchanged; its id is
		// kept.
		if(getDesignObjectCount()==0 ){
			hasChanged = false;
			name=null;
		}
	}
	public void removeAllDesignObjects(){
		designObjects.clear();
		
		hasChanged = false;
		name=null;
		// Unlike removing items one by one, clearing all objects also drops the id and privilege
		// and marks the design as the user's own, but keeps the access level.
		id= Integer.parseInt(TEMPORARYDesignId);
		isMyDesign=true;
		privilegeDBId = null;
	}


	public void moveDesignObject(int fromIndex, int toIndex){
		DesignObjectInterface obj =designObjects.get(fromIndex);
		designObjects.remove(fromIndex);
		// toIndex counts positions before the removal; with [A,B,C,D], moving 0 to 3 gives
		// [B,C,A,D], and moving 3 to 1 gives [A,D,B,C].
		if(fromIndex < toIndex)
			designObjects.add(toIndex-1,obj);
		else
			designObjects.add(toIndex,obj);
	}
	
	public void includeDesignObject(int posIndex, boolean include){
		assert posIndex < designObjects.size() : "Could not include designObject. Index exceed the number of objects.";
		designObjects.get(posIndex).include(include);
		hasChanged = true;
	}
	
	public DesignObjectInterface getDesignObject(int index){
		assert index>=0 : "Index must be greater than -1.";
		assert index<designObjects.size() : "Index exceed the design object count.";
		return designObjects.get(index);
	}
	
	public void setDesignObject(DesignObjectInterface designObject ,int index){
		assert index<=designObjects.size() : "Index exceed the design object count + 1.";
		// A negative index or one equal to the size appends; any other index replaces that object.
		if(index<0 || index == designObjects.size())
			designObjects.add(designObject);
		else
			designObjects.set(index, designObject);
		hasChanged = true;
	}
	
	public void duplicateDesignObject(int posIndex,User user) throws IncorrectInputException{
		assert posIndex < designObjects.size() : "Could not include designObject. Index exceed the number of objects.";
		DesignObjectInterface newObject = (designObjects.get(posIndex)).getClone(user);
		// The copy goes directly after its original, moving later objects up by one.
		designObjects.add(posIndex+1, newObject);
	}
	
	public ColumnSet getColumnSet(int index){
		assert index>=0 : "Index must be greater than -1.";
		assert index<designObjects.size() : "Index exceed the design object count."; 
		// Returns null when the object at this index is a single column.
		if(!designObjects.get(index).isColumnSet())
			return null;
		return (ColumnSet)designObjects.get(index);
	}
	
	public ColumnInterface getColum(int index){
		assert index>=0 : "Index must be greater than -1.";
		assert index<designObjects.size() : "Index exceed the design object count."; 
		// Returns null when the object at this index is a column set.
		if(designObjects.get(index).isColumnSet())
			return null;
		return (ColumnInterface)designObjects.get(index);
	}
	
	
	public int getColumnIndex(DBField field){
		for(int i=0;i<designObjects.size();i++){
			DesignObjectInterface input = designObjects.get(i);
			// Column sets are skipped, so only top-level columns can match; the first match wins
			// and -1 means none matched.
			if(input.isColumnSet())
				continue;
			ColumnInterface fInput =(ColumnInterface)input;
			if(fInput.sameTreeField(field))
				return i;
		}
		return -1;
	}

	public int getDesignObjectCount() {
		return designObjects.size() ;
	}
	
	public boolean hasIncludedDesignObjects(){
		if(designObjects.size()==0)
			return false;
		for(int i=0;i<designObjects.size();i++)
			if(designObjects.get(i).isIncluded())
				return true;
		return false;
	}

}
