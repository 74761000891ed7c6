package com.melbelor.servlet.element;

import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Encapsulates an option group in a selection list {@link SelectElement}.
 * 
 */
public class OptionGroupElement implements Comparable<OptionGroupElement> {
	/** The group label. Will be ignored if missing */
	private String label=null;
	/** The {@link OptionElement options} of this group. */
	private ArrayList<OptionElement> options=new ArrayList<OptionElement>();
	
	/** Initialize the group to no label */
	public OptionGroupElement(){
		label=null;
	}

	/** Initialize the group with the given label */
	public OptionGroupElement(String label){
		this.label=label;
	}

	public void setLabel(String label) {
		this.label=label;
	}
	/** Runs a query without parameters, see {@link #addQuery(SQLStatement, Object[])}. */
	public boolean addQuery(SQLStatement query) {
		return addQuery(query, new Object[0]);
	}

	/**
	 * Run the given query with the given parameters and add {@link OptionElement}'s
	 * based on the result of the query. The first column of each row gives the
	 * label and the second column the value of an option.
	 * @param query
	 * @param parameters
	 * @return true if everything went well, otherwise false
	 */
	public boolean addQuery(SQLStatement query, Object[] parameters) {
		assert(query!=null):"No query given.";
		// Declared outside the try so the finally block can close it; it stays null if the factory
		// call throws, hence the null check there.
		Selecter selecter	= null;
		try{
			selecter=Selecter.factory(query);
			// A failed select adds no option and returns false; the finally block still closes the
			// selecter.
			if (!selecter.select(parameters))
				return false;
			else
				while (selecter.hasNext()) {
					Record rec=selecter.next();
					// Column 0 becomes the label and column 1 the value; options are appended in
					// result order.
					OptionElement option=new OptionElement(rec.getStrg(0),rec.getStrg(1));
					addOption(option);
				}
			return true;
		} 
		finally {
			if (selecter!=null)	selecter.close();
		}
	}
	

	/** Adds a single option to this group */
	public void addOption(OptionElement option){
		// Null options are dropped silently, so the array and query helpers never store a null.
		if (option!=null) options.add(option);
	}
	/** Adds a collection of option to this group */
	public void addOption(OptionElement optionArray[]){
		assert(optionArray!=null):"OptionElement array is null";
		for (int i=0; i<optionArray.length; i++){
			addOption(optionArray[i]);
		}
	}
	
	/** Adds the options of another group to this group */
	public void addOption(OptionGroupElement otherOptionGroup){
		assert(otherOptionGroup!=null):"OptionGroupElement array is null";
		// Appends the other group's OptionElement objects themselves, not copies; the other group
		// keeps its own list unchanged.
		options.addAll(otherOptionGroup.options);
	}
	
	/**
	 * Returns the {@link OptionGroupElement} as a string to be integrated in
	 * a HTML form.
	 * @param value	The selected value or null
	 * @return The group as string, or null if the group has no options
	 */
	String toString(String value) {
		// Returning null rather than an empty string lets SelectElement skip groups without
		// options, so no empty optgroup tag is written.
		if (options.size()==0)
			return null;
		// Capacity estimate only: 50 characters for the optgroup tags plus about 100 per option,
		// e.g. 3 options reserve 350.
		StringBuilder sb=new StringBuilder(50+options.size()*100);
		// A group without label writes its options directly into the select, without an optgroup
		// wrapper.
		if (label!=null)
			sb.append("  <optgroup label='"+HiddenInputElement.escapeHtml(label)+"'>\n");
		for (int i=0; i<options.size(); i++) {
			OptionElement option=options.get(i);
			sb.append(option.toString(value));
		}
		if (label!=null)
			sb.append("  </optgroup>\n");
		return sb.toString();
	}

	/**
	 * Returns the {@link OptionGroupElement} as a string to be integrated in
	 * a HTML form.
	 * @param values	The selected values or null
	 * @return The group as string, or null if the group has no options
	 */
	String toString(String values[]) {
		if (options.size()==0)
			return null;
		StringBuilder sb=new StringBuilder(50+options.size()*100);
		if (label!=null)
			sb.append("  <optgroup label='"+HiddenInputElement.escapeHtml(label)+"'>\n");
		for (int i=0; i<options.size(); i++) {
			OptionElement option=options.get(i);
			sb.append(option.toString(values));
		}
		if (label!=null)
			sb.append("  </optgroup>\n");
		return sb.toString();
	}

	
	/**
	 * Sorts the options in their natural order.
	 */
	public void sortOptionElement() {
		// Arrays.sort needs OptionElement to be Comparable; its object sort is stable, so equal
		// options keep their insertion order.
		OptionElement tmpOptions[]=options.toArray(new OptionElement[options.size()]);
		Arrays.sort(tmpOptions);
		options.clear();
		options.addAll(Arrays.asList(tmpOptions));
	}
	
	/** Runs the query and create the {@link OptionGroupElement} based on the result.
	 * For queries that return the values and labels of the options please see
	 * {@link #addQuery(SQLStatement, Object[])}.
	 * @param name The label of the group
	 * @param query
	 * @param parameters
	 * @return	the new {@link OptionGroupElement}.
	 */
	public static OptionGroupElement optionGroup(String name, SQLStatement query, Object[] parameters) {
		assert(query!=null):"No query given.";
		OptionGroupElement optGroup=new OptionGroupElement(name);
		// The result of addQuery is not checked, so a failed query gives a group with no options
		// from that query.
		optGroup.addQuery(query, parameters);
		return optGroup;
	}

	public int countOptions() {
		return options.size();
	}

	/**
	 * Runs the queries and create the {@link OptionGroupElement} based on the results.
	 * For queries that return the values and labels of the options please see
	 * {@link #addQuery(SQLStatement, Object[])}.
	 * @param name The label of the group
	 * @param queries
	 * @param parameters The parameters for each query
	 * @return	the new {@link OptionGroupElement}.
	 */
	public static OptionGroupElement optionGroup(String name, SQLStatement[] queries,
			Object[][] parameters) {
		assert(queries!=null && queries.length>0): "No queries given.";
		assert(parameters!=null): "No parameter given.";
		OptionGroupElement optGroup=new OptionGroupElement(name);
		// Queries and parameters are paired by index, so parameters needs at least as many entries
		// as queries; options accumulate in query order.
		for (int i=0; i<queries.length; i++)
			optGroup.addQuery(queries[i], parameters[i]);
		return optGroup;
	}

	@Override
	public int compareTo(OptionGroupElement anotherOptionGroupElement) {
		// Orders groups by label ignoring case through lowercasing; both labels must be non-null.
		return label.toLowerCase().compareTo(anotherOptionGroupElement.label.toLowerCase());
	}

	
}
