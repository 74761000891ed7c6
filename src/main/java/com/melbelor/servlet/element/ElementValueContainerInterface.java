package com.melbelor.servlet.element;

/**
 * This interface is an abstraction of HTTPRequest parameters, so Servlet Forms
 * can easily be composed without Servlets.
 * <p>
 * As the interface only allows String access to the data, the resolving
 * of elementNames to specialized element Objects must be done by the Servlet.
 * You can use anything as elementName but be sure, that each name is unique in
 * the application as elements can not be split into frames.
 *
 * @see ServletData
 * @see ElementValueContainer
 */
public interface ElementValueContainerInterface
{

	/**
	 * This method should return the value associated with the given
	 * elementName or null if no such value exists or the empty string "" if no
	 * value exist, but nothing was submitted.
	 * <p>
	 * For this method, it does not matter, if the value was submitted through
	 * GET or POST or if it was given as an parameter to a forward or include
	 * call.
	 *
	 * @param elementName
	 *            the name of the element. May not be null.
	 * @return the value of the element or "" or null if there is no such element
	 */
	public String getElementValue(String elementName);

	/**
	 * This method should return the values associated with the given elementName 
	 * or null if no such value exists or the empty array if no value exist, but nothing was submitted.
	 * <p>
	 * For this method, it does not matter, if the value was submitted through GET or POST or if it 
	 * was given as an parameter to a forward oder include call.
	 * @param elementName The name of the elementValue. May not be null.
	 * @return The value of the elementValue or "" or null if there is no such elementName.
	 */
	public String[] getElementValues(String elementName);
	
	
	
	
	
	/**
	 * Stores an elementName and its elementValue in the container.
	 * @param elementName The name of the elementValue, which will be saved. May not be null.
	 * @param elementValue The value which will be saved with elementName as key. May be null or "".
	 */
	public void setElementValue(String elementName, String elementValue);

	/**
	 * Stores an elementName and its elementValue in the container.
	 * @param elementName The name of the elementValue, which will be saved. May not be null.
	 * @param elementValue The value which will be saved with elementName as key. May be null or "".
	 */
	public void setElementValues(String elementName, String[] elementValue);

	/**
	 * In ElementValueContainer this removes both the single value and the value array stored under
	 * the name.
	 */
	public void removeElementValue(String elementName);

	/**
	 * Empties the container. The shared empty container ignores it.
	 */
	public void removeAllValues();
}
