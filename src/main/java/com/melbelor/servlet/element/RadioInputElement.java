package com.melbelor.servlet.element;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Radio input
 *
 */
public class RadioInputElement {

	/**
	 * values and labels are parallel lists: entry i of one belongs to entry i of the other, and
	 * every change keeps their sizes equal.
	 */
	private ArrayList<String> values=null;
	private ArrayList<String> labels=null;
	private String name;
	/**
	 * The selected value lives in the container under this element's name, so all buttons of this
	 * element share one selection.
	 */
	private final ElementValueContainerInterface selected;
	/**
	 * Created on the first disableInput call; null means no value is disabled.
	 */
	private HashMap<String,Boolean> disabled=null;
	
	/**
	 * Initializes without values
	 * @see addRadioBox().
	 * @param name 	The name of the form element
	 * @param selected	Attribute holding the currently selected value
	 */
	public RadioInputElement(ElementValueContainerInterface selected,String name) {
		assert(name!=null);
		values=new ArrayList<String>();
		labels=new ArrayList<String>();
		this.selected=selected;
		this.name=name; 
	}
	/**
	 * Initialize with a single value, use addRadioBox to add further values.
	 * @param name	The name of the form element
	 * @param value	A single value the radio input can have
	 * @param label The label for the value
	 * @param selected	Attribute holding the currently selected value
	 */
	public RadioInputElement(ElementValueContainerInterface selected,String name, String value, String label){
		this(selected,name);
		assert(value!=null):"No value for the RadioInputElement.";
		assert(name!=null);
		addRadioBox(value, label);
	}
	
	/**
	 * Add element with the given value and label.
	 * @param value	The value
	 * @param label	The label
	 */
	public void addRadioBox(String value, String label) {
		assert(value!=null):"No value for the RadioInputElement.";
		values.add(value);
		labels.add(label);
	}
	/** 
	 * Sets the value and label for the last element added with addRadioBox.
	 * Warning: Should only be used after previously adding radio box.
	 * @param value
	 * @param label
	 */
	public void setValue(String value, String label){
		assert(value!=null):"No value for the RadioInputElement.";
		assert(values.size()>0):"This should only be used after adding at least RadioBox!"; 
		// Overwrites the last entry of both lists, keeping them in step.
		values.set(values.size()-1, value);
		labels.set(labels.size()-1, label);
	}

	/** 
	 * Makes the given value the selected value.
	 * @param value	The new selected value
	 **/
	public void selectInput(String value){
		assert(value!=null):"No value for the RadioInputElement.";
		selected.setElementValue(name, value);
	}
	/**
	 * Disable/Enable a input value
	 * @param value	The value of the input
	 * @param isDisabled	flag to disable/enable the value, true == disable 
	 */
	public void disableInput(String value, boolean isDisabled) {
		assert(value!=null):"No value for the RadioInputElement.";
		if (disabled==null)
			disabled=new HashMap<String,Boolean>();
		disabled.put(value, isDisabled);
	}
	
	/** 
	 * Clears all disabled flags
	 */
	public void clearDisabledFlag() {
		if (disabled!=null)
			disabled.clear();
	}

	@Override
	public String toString() {
		// Capacity estimate of 250 characters per button, e.g. 4 buttons reserve 1000.
		StringBuilder sb=new StringBuilder(values.size()*250);
		for (int i=0; i<values.size(); i++) {
			sb.append(getRadioString(i));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the HTML radio input string for the i-th element
	 * @param i The index of the element
	 * @return The HTML string
	 */
	public String getRadioString(int i) {
		// Only the upper bound is asserted; i must also be zero or more.
		assert(i<values.size()):"No RadioInputElement at position "+(i+1)+".";
		String value=values.get(i);
		
		// construct the HTML radio button string
		StringBuilder sb=new StringBuilder(300);

		// append name and value
		sb.append("<input type='radio' name='").append(name).append("' value='").append(value).append("'");
		
		// checked?
		boolean isChecked=value.equals(selected.getElementValue(name));
		// Calling equals on the stored value tolerates a null selection: then no button is
		// checked.
		if (isChecked)
			sb.append(" checked=''");

		// disabled?
		if (disabled!=null) {
			Boolean isDisabled=disabled.get(value);
			// A missing entry and an explicit false both mean enabled; the null check avoids
			// unboxing a null Boolean.
			if (isDisabled!=null && isDisabled)
				sb.append(" disabled=''");
		}
		// append label
		sb.append(" /> ").append(labels.get(i)).append("\n");
		
		return sb.toString();
	}

}
