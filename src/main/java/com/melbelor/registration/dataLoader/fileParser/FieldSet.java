package com.melbelor.registration.dataLoader.fileParser;

import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of fields that may contain child field sets.
 */
public class FieldSet {
	private String originalName ;
	private String givenName ;
	/**
	 * Keyed by original name; fields holds the same objects sorted by given name.
	 */
	private Map <String, Field> fieldMap ;
	/* fields are kept ordered by their given name */
	private List <Field> fields ;
	private FieldSet parentSet ;
	private List<FieldSet> childSets ;
	private String separator ;
	/** 
	 * The position of this field set in a depth-first walk of the field set
	 * tree, assigned by setParent(): a set gets the given index and its
	 * children follow it with the next indices.
	 */
	private int myIndex ;
	
	/**
	 * Instantiate a FieldSet object by specification of fiedset name, its
	 * xml alternative and possible separator characters of data set node
	 * value objects. 
	 * @param originalName name that identifies a selector of value nodes.
	 * @param alternativeName alternative to the original name.
	 * @param separator separator of single value nodes, e.g. a carriage
	 * return \r; empty if null.
	 */
	FieldSet(String originalName, String alternativeName, String separator ) {
		assert (originalName != null) : "A field set must have a name.";
		this.originalName = originalName ;
		/* Use alternative field set name if it exists. */
		if( alternativeName == null || alternativeName.length() == 0 ) { 
			givenName = this.originalName ;
		} else {
			givenName = alternativeName ;
		}
		// A null separator is stored as "".
		this.separator = "" ;
		if( separator != null )
			this.separator = separator ;
		fieldMap = new HashMap<String, Field>() ;
		fields = new ArrayList<Field>() ;
		childSets = new ArrayList<FieldSet>() ;
		// Stays 0 until setParent() numbers the tree.
		this.myIndex = 0 ;
	}

	boolean sameSetName( final String fieldSetName ) {
		// Matches the original name, case-sensitively.
		return this.originalName.equals( fieldSetName ) ;
	}

	/**
	 * @return the original name of this field set.
	 */
	public String getOriginalName() { return originalName ; }

	/**
	 * @return the alternative name of this field set.
	 */
	public String getAlternativeName() { return  givenName ;}

	/**
	 * @return the separator of this field set.
	 */
	public String getSeparator() { return separator ; } 

	/**
	 * Return the type of the named field in this field set,
	 * or null if there is no such field.
	 * @param fieldName the original field name.
	 * @return the field type code.
	 * @see Field
	 */
	public Integer getFieldType (String fieldName) {
		Field f = fieldMap.get(fieldName);
		if( f == null )
			return null ; 
		return f.getFieldtype() ;
	}

	/** 
	 * Returns the fields of this FieldSet.
	 * The field may be of type Field.INTEGER, Field.NUMBER, Field.DATE,
	 * Field.STRING, Field.TEXT or Field.MOLFILE.
	 * @return the array of fields. 
	 * @see Field 
	 */
	public Field[] getFields() {
		return fields.toArray( new Field[fields.size()] ) ;
	}
	
	void newFieldValue(final String originalFieldName, final String alternativeName, final String fieldValue)
	throws IncorrectInputException {
		// The alternative name is used only when the field is first created; later ones are
		// ignored.
		Field f = fieldMap.get(originalFieldName);
		if( f == null ) {
			f = new Field(originalFieldName, alternativeName, fieldValue) ;
			addNewField(f) ;
		}
		f.incrementOccurrence(fieldValue) ;
	}

	void newFieldValue(final String originalFieldName, final String alternativeName, final Integer fieldType)
	throws IncorrectInputException {
		Field f = fieldMap.get(originalFieldName);
		if( f == null ) {
			f = new Field(originalFieldName, alternativeName, fieldType) ;
			addNewField(f) ;
		}
		f.incrementOccurrence(fieldType) ;
	}
	
	private void addNewField(Field field) {
		fieldMap.put(field.getOriginalName(), field ) ;

		/* Insert the field in order of its given name. */
		for(int i = 0; i < fields.size(); i++)
		{
			// Inserts before the first larger given name, so equal names keep arrival order.
			// compareTo is case-sensitive, so upper case sorts first.
			if( fields.get(i).getName().compareTo(field.getName()) > 0 )
			{
				fields.add(i, field) ;
				return ; 
			}
		}
		fields.add(field) ;		
	}
	
	/**
	 * Returns a number that marks the order of this FieldSet in the
	 * field set tree, as assigned by setParent().
	 */
	public int getIndex() { return myIndex ; }

	/**
	 * Returns the parent FieldSet of this FieldSet.
	 * @return the parent FieldSet.
	 */
	public FieldSet getParent() {
		return parentSet ;
	}

	/**
	 * Numbers the tree depth-first and returns the next free index. Root 0 with children A (child
	 * A1) and B gives A=1, A1=2, B=3 and returns 4. Children added afterwards keep index 0.
	 */
	int setParent(final FieldSet parent, final int index) {
		this.parentSet = parent ;
		this.myIndex = index ;
		int nextIndex = this.myIndex+1 ;
		if( this.childSets.size() == 0 ) 
			return nextIndex ;
		for( FieldSet child : this.childSets ) {
			nextIndex = child.setParent(this, nextIndex) ;
		}
		return nextIndex ;
	}

	boolean hasChildSet(String childFieldSetName ) {
		if(this.childSets.size() == 0 )
			return false ;
		for(FieldSet set : this.childSets) {
			if( set.sameSetName(childFieldSetName))
				return true ;
		}
		return false ;
	}
	
	/**
	 * Return the child field sets of this field set.
	 * @return an array of FieldSets or null.
	 */
	public FieldSet[] getChildren() {
		// Returns null, not an empty array, when there are no children.
		if( this.childSets.size() == 0 ) {
			return null ;
		}
		return childSets.toArray(new FieldSet[this.childSets.size()]) ;
	}

	void addChildSet(final FieldSet child) {
		// Duplicates are not checked here; callers use hasChildSet().
		this.childSets.add(child) ;
	}
}
