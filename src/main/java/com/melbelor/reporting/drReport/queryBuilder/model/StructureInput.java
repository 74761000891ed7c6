package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.Settings;
import com.melbelor.chemistry.depict.DepictHelper;
import com.melbelor.chemistry.depict.ImageType;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.utility.exception.IncorrectInputException;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Super class for all input of type Structure. All StructureInput share the
 * following feature:
 * <ul>
 * <li>1 structure editor
 * <li>Includes the following searches condition.
 * <ul>
 * <li>one or more search parameter
 * </ul>
 * </ul>
 * Although its super class is extending {@link FieldInput} no subclass should
 * try to get its values from the super class implementation. Subclass should
 * use the provided method to get their value.
 */
public abstract class StructureInput extends FieldInput implements
		DBFieldInputInterface {

	/**
	 * The constant names, not the labels, are the keys read from the submitted value map and the
	 * text returned by getSelectedSearchTypeText. Renaming a constant changes the request key that
	 * is expected.
	 */
	public static enum StructureSearch {
		EXACT("Exact"), ISOMER("Stereo Isomers"), SSS_STEREO(
				"Substructure (stereo specific)"), SSS("Substructure"), SSS_APROX(
				"Substructure (aprox)"), SIM_VERY_HI("Similarity (very high)"), SIM_HI(
				"Similarity (high)"), SIM_MED("Similarity (medium)"), SIM_LOW(
				"Similarity (low)");

		private final String label;

		StructureSearch(String label) {
//TODO: check the usage of intern vs equals.			
			this.label = label.intern();
		}

		public String getLabel() {
			return label;
		}
		
		/**
		 * Matches constant names regardless of case, so "sss" gives SSS. A label such as
		 * "Substructure", or any unknown name, gives null, and a null argument throws
		 * NullPointerException.
		 */
		public static StructureSearch toStructureSearch(String str) {
			String s = str.toUpperCase();
			try {
				return valueOf(s);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	};

	private static final long serialVersionUID = 1L;

	protected static final StructureInput create(DBField field) {
		return instantiate(field);
	}

	/**
	 * The field's own engine class name takes precedence over the one in Settings. The named class
	 * must extend StructureInput and have a public constructor taking a DBField. Every failure is
	 * rethrown as an Error.
	 */
	private static StructureInput instantiate(DBField field) {
		Class<?> meClass;
		String searchEngine = null;

		searchEngine = field.getSearchEngineClassName();
		if (searchEngine == null) {
			if (Settings.CHEM_STRUCTURE_SEARCH_ENGINE == null)
				throw new Error(
						"No chemical structure search engine specified in the properties file.");
			searchEngine = Settings.CHEM_STRUCTURE_SEARCH_ENGINE;
		}

		try {
			meClass = Class.forName(searchEngine);
			Constructor<?> constructor = meClass.getConstructor(DBField.class);

			StructureInput si = (StructureInput) constructor
					.newInstance(new Object[] { field });
			return si;
		} catch (ClassNotFoundException e) {
			throw new Error(searchEngine + ": Unknown class", e);
		} catch (NoSuchMethodException e) {
			throw new Error(searchEngine
					+ "( DBField field ): Unknown constructor", e);
		} catch (IllegalAccessException e) {
			throw new Error(searchEngine
					+ ": Problem accessing the constructor", e);
		} catch (Exception e) {
			// This also covers a constructor that throws and a class that is not a StructureInput,
			// since the cast sits inside the try.
			throw new Error(searchEngine + ": Problem instantiating the object",
					e);
		}
	}

	/**
	 * Default value for input search (Substructure)
	 */
	public static final StructureSearch DEFAULT_SEARCHTYPE = StructureSearch.SSS;

	private StructureSearch searchType = null;
	private String molfile = null;

	/**
	 * These hold the previous values for restore(); only one level of undo is kept.
	 */
	private StructureSearch oldSearchType = null;
	private String oldMolfile = null;

	/**
	 * @param field
	 *            the database field this structure is associated with.
	 */
	protected StructureInput(DBField field) {
		super(field, QBModelConstants.InputType.STRUCTURE);
		// Set default values.
		// default is no structure sub-search
		this.attributeInput.put("_ANYFragment_", "n");
	}

	/**
	 * Copy constructor
	 */
	protected StructureInput(StructureInput source) {
		// The old values are copied as well, so restore() on the clone reverts to the same state
		// as it would on the source.
		super(source.getField(), QBModelConstants.InputType.STRUCTURE);
		this.searchType = source.searchType;
		this.molfile = source.molfile;
		this.oldSearchType = source.oldSearchType;
		this.oldMolfile = source.oldMolfile;
		this.isIncluded = source.isIncluded;
		this.attributeInput = source.copyAttributeMap();
	}

	/**
	 * Get all the options available for this structure field to search against.
	 * 
	 * @return the all the options available for this structure field to search
	 *         against.
	 */
	public abstract StructureSearch[] getSearchOptions();

	public boolean isStructureInput() {
		return true;
	}

	public void includeInput() {
		// Without a molfile the flag is left as it was; it is never set to false here.
		if (this.hasQueryInput())
			this.isIncluded = true;
	}

	/**
	 * Checks that a molfile is defined. Other parameter like searchType and
	 * multi-structure search are not considered. No additional checks are done
	 * for the same reason.
	 * 
	 * @return true if a molfile is associated with this input, false if no
	 *         molfile is defined.
	 */
	public boolean hasQueryInput() {
		if (molfile == null ||
				molfile.length() == 0)
			return false;
		return true;
	}

	public void setAttributeValue(String name, String value) {
		assert "_ANYFragment_".equals(name);

		// Null or empty is stored as "n". Anything else must be "y" or "n", but that is checked
		// only when assertions are enabled.
		if (value == null || value.length() == 0)
			this.attributeInput.put(name, "n");
		else {
			assert value.equals("y")
					|| value.equals("n") : String.format(
					"Invalid value for %s. Expected y or n got '%s'.", name,
					value);
			this.attributeInput.put(name, value);
		}
	}

	/**
	 * Resets the attribute map and reads only the first element of "_ANYFragment_". Search type
	 * and molfile are not touched here; subclasses set them from the same map.
	 */
	public void setAllValues(Map<String, String[]> allValues)
			throws IncorrectInputException {
		// reset all existing input.
		this.attributeInput.clear();

		// default: no whole molecule search.
		String val = "n";
		if (allValues.get("_ANYFragment_") != null
				&& "y".equals(allValues.get("_ANYFragment_")[0]))
			val = "y";

		this.setAttributeValue("_ANYFragment_", val);
	}

	/**
	 * Clears the searchType associated with this input.
	 */
	public void removeSelectedSearchType() {
		// Clears the molfile too, so hasQueryInput() turns false. The saved old values stay, so
		// restore() can still bring the selection back.
		this.searchType = null;
		this.molfile = null;
	}

	/**
	 * Retrieves the structure search type currently defined for this instance.
	 * 
	 * @return the {@link StructureSearch} for this structure.
	 */
	public StructureSearch getSelectedSearchType() {
		return searchType;
	}

	/**
	 * Retrieves the structure search type text for this instance. Returns empty
	 * string if no search type previously selected.
	 * 
	 * @return the String representation of the last {@link StructureSearch}
	 *         selected for this structure.
	 */
	public String getSelectedSearchTypeText() {
		StructureSearch type = this.getSelectedSearchType();
		if (type == null)
			return "";
		// Returns the constant name, e.g. "SSS", not the label.
		return type.toString();
	}

	private void setSelectedSearchType(StructureSearch type) {
		assert type != null;
		// The current type is saved before it is overwritten. On the first selection the saved
		// type is null, so restore() will do nothing.
		this.oldSearchType = this.searchType;
		this.searchType = type;
	}

	/**
	 * Retrieves the molfile define for this structure. No checks are made on
	 * this molfile when this method is called.
	 * 
	 * @return the molfile associated with this structure.
	 */
	public String getInputMolfile() {
		return this.molfile;
	}

	private void setInputMolfile(String newMolfile) {
		this.oldMolfile = this.molfile;
		this.molfile = newMolfile;
	}

	/**
	 * Checks if this molecules searches is set as 'searching for a match of any
	 * molecules parts'. This means the molfile is not considered as a query in
	 * itself, but as a list of queries.
	 * 
	 * @return true if current molecule is a series of queries (one per
	 *         molecules part) or false if the molfile define a query by itself.
	 */
	public boolean isMultiMolSearch() {
		return "y".equals(this.attributeInput.get("_ANYFragment_"));
	}

	/**
	 * Defines this molecule as a series of queries (one per molecule parts) or
	 * defines it as a query by itself.
	 * 
	 * @param isMultiMolSearch
	 *            The molecule associated with this input will be a series of
	 *            queries if true, the molecule will be a query by itself if
	 *            false.
	 */
	private void setMultiMolSearch(boolean isMultiMolSearch) {
		this.attributeInput.put("_ANYFragment_",
				isMultiMolSearch ? "y" : "n");
	}

	public String[] getSelectedSearchValues() {
		return new String[] { getInputMolfile() };
	}

	public void restore() {
		// Undoes only the last change, and only if a type had been selected before it. Clearing
		// the saved values makes a second call do nothing.
		if (this.oldSearchType == null)
			return;
		this.searchType = this.oldSearchType;
		this.molfile = this.oldMolfile;
		this.oldSearchType = null;
		this.oldMolfile = null;
	}

	public String[] getConstraintSummary() {
		if (!this.hasQueryInput())
			return null;

		StringBuilder sb = new StringBuilder(2000);
		sb.append("Query Molecule ").append(
				DepictHelper.DEFAULT.getMolfileImageElement(80, 50,
						ImageType.PNG, this.molfile, null));

		// The molfile is only ever set together with a non-null search type, so searchType is set
		// whenever hasQueryInput() passed.
		sb.append(", Search type [").append(this.searchType.getLabel())
					.append(this.isMultiMolSearch() ? " (Any)" : " (All)")
					.append(']');

		return new String[] { "<b>" + this.getFieldName() + ":</b>  "
				+ sb.toString() };
	}

	protected boolean setStructureSearchValues(
			StructureSearch[] searchOptions, Map<String, String[]> allValues) {
		String[] d = allValues.get("_ANYFragment_");
		// The multi-part flag is set even when no search option is found below.
		this.setMultiMolSearch(d != null && "y".equals(d[0]));
		// Options are tried in array order and the first key present wins, so each subclass's
		// SEARCH_OPTIONS order decides priority when a request carries several. Only the first
		// molfile of the array is used.
		for (int i = 0; i < searchOptions.length; i++) {

			String[] vals = allValues.get(searchOptions[i].toString());

			if (vals != null) {
				//This way we search only on one search type per structure input.
				// If one of the search option is found, then only one molecule can
				// be given as input.
				this.setSelectedSearchType(searchOptions[i]);
				this.setInputMolfile(vals[0]);
				return true;
			}

		}
		return false;
	}

	// //////////////////////////////
	// / ABSTRACT METHODS //
	// //////////////////////////////

	/**
	 * Retrieves the "powered by" link text. Could a text = label + link ie: <a
	 * href='<i>insert_URL_here</i>' ...
	 * 
	 * @return the string of powered by link + text.
	 */
	public abstract String getPoweredByText();

};
