package com.melbelor.servlet.element;

/**
 * An text area input.
 *
 */
public class TextAreaElement {

	// member variables:
	
	/** The name of the (field) */
	private String name=null;
	/** Number of row to display */
	private int rows=3;
	/** Number of column to display */
	private int cols=50;
	/** The placeholder text */
	private String placeHolder="";
	/** The style attribute, e.g., width:100px; */
	private String style="";
	/** The values of the object */
	private final ElementValueContainerInterface values;

	private Object className;
	
	/**
	 * toString fills every marker with String.replace, which replaces all occurrences.
	 */
	private static final String tmplt="<textarea #class# name='#name#' rows='#rows#' cols='#cols#' placeholder='#pHolder#'>#text#</textarea>";

	/**
	 * Initialize the text area with its name and size
	 * @param values 	The container holding the values
	 * @param elementName 	The name of the element
	 * @param rows 	The number of rows
	 * @param col 	The number of columns
	 */
	public TextAreaElement(ElementValueContainerInterface values, String elementName, int rows, int col){
		// Sets rows and columns after the two-argument constructor, overriding the defaults of 3
		// rows and 50 columns.
		this(values, elementName);
		this.rows=rows;
		this.cols=col;
	}
	/**
	 * Initialize the text area with its name
	 * @param values 	The container holding the values
	 * @param elementName The name of the element
	 */
	public TextAreaElement(ElementValueContainerInterface values, String elementName) {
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
	 * Sets the place holder text.
	 * @param txt
	 */
	public void setPlaceHolder(String txt) {
		placeHolder=txt;
	}
	
	/** Set the numbers of text line shown */
	public void setRows(int rows) {
		this.rows=rows;
	}
	/** Set the numbers of text columns shown */
	public void setCols(int col) {
		this.cols=col;
	}

	
	/**
	 * Return the HTML string for this object
	 */
	@Override
	public String toString() {
		String value=values.getElementValue(name);
		// A missing value renders as an empty text area.
		if (value==null) value="";
		// The value is escaped because it becomes element content between the textarea tags.
		value=HiddenInputElement.escapeHtml(value);
		String classNme="";
		// Without a class the marker becomes empty, leaving only an extra space in the tag.
		if (className!=null)  classNme="class='"+className+"'";

		return tmplt.replace("#class#",classNme)
				.replace("#name#", name)
				.replace("#rows#", String.valueOf(rows))
				.replace("#cols#", String.valueOf(cols))
				.replace("#text#", value)
				.replace("#pHolder#", placeHolder);
	}
	
	/** Sets the class of this element */
	public void setClass(String name) {
		className=name;
	}
}//class
