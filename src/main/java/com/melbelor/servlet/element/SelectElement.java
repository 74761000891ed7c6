package com.melbelor.servlet.element;

import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;

import java.util.ArrayList;
import java.util.InputMismatchException;

/**
 * A select HTML element with options groups {@link OptionGroupElement} and options
 * {@link OptionElement}.<p>
 * The select element can be initialized from
 * <ul>
 * <li> labels and values
 * <li> a SQL query is executed and the first column is interpreted as values 
 * together with the optional second column which is interpreted as labels
 * and the optional third column which is interpreted as group labels.     
 * <li> existing option group.      
 * </ul>
 * 
 * Existing option groups are added with addOptionGroup.
 */
public class SelectElement {

	/**
	 * Read under name when rendering: a single value, or all values when multiple selection is on.
	 */
	private final ElementValueContainerInterface selected;
	private String name;
	private boolean addEmptyOption=false;
	private boolean isMultiple=false;
	/**
	 * Size 1 renders a drop-down list; setSize only accepts positive row counts.
	 */
	private int size=1;
	private String styleClass=null;
	private String onFocusScript=null;
	private String onChangeScript=null;
	private ArrayList<OptionGroupElement> optionGroups=new ArrayList<OptionGroupElement>();


	/** 
	 * Initializes an empty element and stores the element name and selected object
	 * under which the selected value(s) are stored.
	 * @param selected	Where to store the selected value[s]
	 * @param name	The name of the element
	 */
	public SelectElement(ElementValueContainerInterface selected, String name){
		this.name=name; 
		this.selected=selected;
	}

	/**
	 * Initializes the selection and option groups from the labels and values.
	 * If the values are not given then they are set equal to the labels.
	 * @param selected Holds the selected value[s]
	 * @param name The name of the element
	 * @param labels The labels of the select options; must not be null!
	 * @param values The values of the labels; if null, then it is set to labels 
	 * @throws NullPointerException
	 * @throws InputMismatchException
	 */
	public SelectElement(ElementValueContainerInterface selected, String name, String[] labels, String[] values) throws NullPointerException, InputMismatchException{
		this.name=name; 
		this.selected=selected;
		if (labels==null)
			throw new NullPointerException("Missing option labels.");
		// Without values the labels also serve as values; otherwise both arrays must have the same
		// length, e.g. 3 labels need 3 values.
		if (values==null)
			values=labels;
		else 
			if (labels.length!=values.length)
				throw new InputMismatchException("labels and values have different length.");
		// All options go into one unlabeled group, so they render without an optgroup tag.
		OptionGroupElement optGrp=new OptionGroupElement(null);
		for (int i=0; i<labels.length; i++) {
			OptionElement opt=new OptionElement(labels[i],values[i]);
			optGrp.addOption(opt);
		}
		addOptionGroup(optGrp);
	}

	/**
	 * Initializes an element and retrieves the labels and values from the database.
	 * The first column holds the values; the optional second column holds the labels,
	 * otherwise the labels are equal to the values. An optional third column holds
	 * the group label; each change of it starts a new option group.
	 * @param selected The container holding the selected value[s]
	 * @param name The name of the element
	 * @param query The query that retrieves the data
	 * @param parameters The parameters for the query
	 */
	public SelectElement(ElementValueContainerInterface selected,String name,  SQLStatement query, Object[] parameters) {
		this.name=name; 
		this.selected=selected;
		// Unlabeled start group; it holds every row when the query returns fewer than three
		// columns.
		OptionGroupElement optGrp=new OptionGroupElement(null);
		Selecter sel=Selecter.factory(query);
		sel.select(parameters);
		// The column count decides the layout: 1 column gives value equal to label, 3 columns add
		// a group label, any other count is read as value and label.
		String[] fNames=sel.getFieldNames();
		String grpName=null;
		while (sel.hasNext()) {
			Record r=sel.next();
			// third field: if not equal to group label, then create new group
			if (fNames.length==3 && !r.getStrg(2).equals(grpName)) {
				// The unlabeled start group is dropped when the first row already opens a group,
				// so no empty group is stored.
				if (optGrp.countOptions()>0)
					addOptionGroup(optGrp);
				grpName=r.getStrg(2);
				optGrp=new OptionGroupElement(grpName);
			}
			// second field is name, first field value; if only one field then
			// both are equal 
			String val=r.getStrg(0);
			String label=fNames.length==1?val:r.getStrg(1);
			// field is new option
			OptionElement opt=new OptionElement(label,val);
			optGrp.addOption(opt);

		}
		// Stores the last open group; with no rows this is an empty unlabeled group, which renders
		// as nothing.
		addOptionGroup(optGrp);
		sel.close();
	}


	public void setAddEmptyOption(boolean addEmptyOption) {
		this.addEmptyOption = addEmptyOption;
	}


	/** Sets the number of values that are displayed at the same time */
	public void setSize(int nRows) { 
		assert(nRows>0):"Number of rows to be displayed at once is less than 1.";
		this.size=nRows;
	}
	
	/** Enables multiple selections */
	public void setIsMultiple(boolean isMultiple) {
		this.isMultiple=isMultiple;
	}
	
	/** Sets the style sheet class name to be used */
	public void setStyleSheetClass(String className) {
		// Null or empty class names are ignored and keep the previous class.
		if (className!=null && className.length()>0)
			styleClass=className;
	
	}
	
	/** Adds option groups to the selection */
	public void addOptionGroup(OptionGroupElement optionGroupArray[]){
		assert(optionGroupArray!=null):"OptionGroupElement array is null";
		for (int i=0; i<optionGroupArray.length; i++){
			addOptionGroup(optionGroupArray[i]);
		}

	}
	
	/** Adds a single option groups to the selection */
	public void addOptionGroup(OptionGroupElement optionGroup){
		// Null groups are ignored, so the render loop never meets a null.
		if (optionGroup!=null) 
			optionGroups.add(optionGroup);
	}

	/** Adds script to be executed when the selection get the focus */
	public void setOnFocusScript(String jScript) {
		onFocusScript=jScript;
	}
	/** Adds script to be executed when the selection changes */
	public void setOnChangeScript(String jScript) {
		onChangeScript=jScript;
	}
	

	/** Returns the HTML code for this input element */
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder(500).append("\n");
		sb.append("<select name='"+name+"' size='"+size+"'");
		if (isMultiple)
			sb.append(" multiple");
		if (styleClass!=null)
			sb.append(" class='"+styleClass+"'");
		// Script text goes between single quotes as given, so it must not contain a single quote
		// itself.
		if (onFocusScript!=null)
			sb.append(" onFocus='").append(onFocusScript).append("'");
		if (onChangeScript!=null)
			sb.append(" onChange='").append(onChangeScript).append("'");
		sb.append(">\n");
		
		// The empty option is written before all groups, so it is always the first entry.
		if (addEmptyOption) sb.append("  <option></option>\n");
		// Multiple selection passes all selected values to the groups, single selection only one;
		// each group marks its matching options.
		if (isMultiple) {
			String[] selectedValues=selected.getElementValues(name);
			for (int i=0; i<optionGroups.size(); i++) {
				OptionGroupElement optGroup=optionGroups.get(i);
				// empty groups render as null
				String groupHtml=optGroup.toString(selectedValues);
				if (groupHtml!=null)
					sb.append(groupHtml);
			}
		}
		else {
			String selectedValue=selected.getElementValue(name);
			for (int i=0; i<optionGroups.size(); i++) {
				OptionGroupElement optGroup=optionGroups.get(i);
				// empty groups render as null
				String groupHtml=optGroup.toString(selectedValue);
				if (groupHtml!=null)
					sb.append(groupHtml);
			}
		}
		sb.append("</select>\n\n");
		return sb.toString();
	}
	


}
