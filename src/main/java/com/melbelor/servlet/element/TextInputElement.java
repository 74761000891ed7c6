package com.melbelor.servlet.element;

/**
 * An input that takes text or numbers.
 *
 */
public class TextInputElement {

	// member variables:
	
	/** The name of the (field) */
	private String name=null;
	/** The placeholder text */
	private String placeHolder="";
	/** The size of the input field */
	private int size=50;
	/** The values of the object */
	private final ElementValueContainerInterface values;

	/**
	 * Stays null until setClass is called; toString then writes it as a class attribute.
	 */
	private String className;
	
	/**
	 * toString fills every marker with String.replace, which replaces all occurrences.
	 */
	private static final String tmplt="<input #class# type='text' name='#name#' value='#val#' size='#size#' placeholder='#pHolder#'/>";

	/**
	 * Initialize the input with its name
	 * @param values 	The container holding the values
	 * @param elementName 	The name of the element
	 */
	public TextInputElement(ElementValueContainerInterface values, String elementName) {
		assert(elementName!=null): "name is null";
		this.name=elementName;
		this.values=values;
	}
	/**
	 * Sets the name of this element
	 * @param aName The name of the element
	 */
	public void setName(String aName){
		this.name=aName;
	}
	/**
	 * Return the name of this attribute 
	 * @return	the name of this attribute
	 */
	public String getName(){
		assert(name!=null): "name is null";
		return name;
	}
	/**
	 * Sets the size of the input field.
	 * @param size
	 */
	public void setSize(int size) {
		this.size=size;
	}
	/**
	 * Sets the place holder text.
	 * @param txt
	 */
	public void setPlaceHolder(String txt) {
		placeHolder=txt;
	}
	
	/**
	 * Return the HTML string for this object
	 */
	@Override
	public String toString() {
		String value=values.getElementValue(name);
		// A missing value renders as an empty value attribute.
		if (value==null) value="";
		String classNme="";
		// Without a class the marker becomes empty, leaving only an extra space in the tag.
		if (className!=null)  classNme="class='"+className+"'";

		return tmplt.replace("#class#",classNme)
				.replace("#name#", name)
				.replace("#size#", String.valueOf(size))
				.replace("#val#", HiddenInputElement.escapeHtml(value))
				.replace("#pHolder#", placeHolder);
	}
	
	/** Sets the class of this element */
	public void setClass(String name) {
		className=name;
	}
}//class
