package com.melbelor.servlet.element.conditionalFormatting;

/**
 *  The interface to a class encoding the functionality of Conditional Formatting.<br />
 *  
 *  It parses a string encoding a series of numeric or String conditions, and allows to specify what color should be used for the
 *  cell fill.
 *   
 * 
 *
 */
public interface CondFormatParserInterface {
	
	/**
	 * Returns the defined color for the given value.
	 * 
	 * @param val
	 * @return
	 */
	public String getColor( String val );

	/**
	 * Number of conditions kept after parsing; pairs dropped as unusable are not counted.
	 */
	public int getNConditions();

}
