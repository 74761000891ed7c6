package com.melbelor.servlet.element.structure;

/**
 * The Interface for Molecule Structure Editors in HTML
 *
 */
public interface MolEditorElementInterface {


	/**
	 * return the Java Script to be placed in the  page HEAD element.
	 *
	 * @return
	 */
	public String getPageJScript();


	/**
	 * return the clear button specific part of the HTML
	 *
	 * @return
	 */
	public String getClearButtonHtml();

	/**
	 * return the on click handler used to submit the form
	 *
	 * @return
	 */
	public String getSubmitAddOnClick();


	/**
	 * return the HTML of the editor showing the given molfile
	 *
	 * @param molfile
	 * @return
	 */
	public String toString( String molfile );


}
