package com.melbelor.reporting.drReport.queryBuilder.model;

/**
 * This class contains the constants used in the Input classes
 * of package <i>com.melbelor.reporting.drReport.queryBuilder.model</i>.
 */
public class QBModelConstants {

	/**Value for the property: excludeRangeNumber**/
	public static final String EXCLUDE_RANGE_NUMBER = "excludeRangeNumber";

	/**
	 * The private Constructor.
	 */
	private QBModelConstants() {}

	/*-----------------------------------------------------------------------*/


	/**
	 * The QueryBuilder Input types for the <code>XXXFieldInput</code> objects
	 */
	public static enum InputType {
		DATE, NUMBER, STRING, STRUCTURE, FILTER;

		@Override
		public String toString() {
			// Gives lower-case names such as "number". toInputType upper-cases its argument, so
			// toString and toInputType round-trip.
			return name().toLowerCase().intern();
		}
		/**
		 * Returns an InputType for a given String that may be one of the InputType String values
		 * @param str a String that may be one of the InputType String values
		 * @return an InputType for a given String or <code>null</code> if the
		 * given String is not an InputType String.
		 */
		public static InputType toInputType(String str) {
			// A null str throws a NullPointerException here, unlike toSearchType, which returns
			// null.
			String s = str.toUpperCase();
			InputType itype = null;
			try {
				itype = InputType.valueOf(s);
			}
			catch (IllegalArgumentException e) {
				// "s" is invalid
				return null;
			}
			return itype;
		}
	}

	/**
	 * A String Search Type to determine the type of search e.g. higher, lower, between, is member of
	 */
	public static enum TextSearch {
		/**
		 * getSearchString builds its summary from these labels; for example BETWEEN with 1 and 5
		 * gives "between 1 and 5".
		 */
		EXISTS("exists", ""),
		LESS_EQUAL("<=", ""),
		GREATER_EQUAL(">=", ""),
		BETWEEN("between", "and"),
		LIST("=", "is one of");

		private final String label1;
		private final String label2;

		/**
		 * Constructs a search type
		 * @param label1 a String label that sets the first label of the search type
		 * @param label2 a String label that sets the second label of the search type
		 */
		TextSearch(String label1, String label2) {
			this.label1 = label1.intern();
			this.label2 = label2.intern();
		}

		/**
		 * Returns the first label for the search type
		 * @return the first label for the search type
		 */
		String getLabelOne() {
			return this.label1;
		}
		
		/**
		 * Returns the second label for the search type
		 * @return the second label for the search type
		 */
		String getLabelTwo() {
			return this.label2;
		}
		
		/**
		 * Returns the TextSearch type for the given String <code>str</code>.
		 * @param str is the String that represents the TextSearch type
		 * @return the TextSearch type for the given String
		 */
		public static TextSearch toSearchType(String str) {
			// Matching uses the enum constant name, case-insensitively, not the label:
			// "less_equal" resolves, "<=" gives null.
			if (str == null) {
				return null;
			}
			String s = str.toUpperCase();
			TextSearch itype = null;
			try {
				itype = TextSearch.valueOf(s);
			}
			catch (IllegalArgumentException e) {
				// "s" is invalid
				return null;
			}
			return itype;
		}}

	/*------------------------------------------------------------------------*/

	/**
	 * Returns the condition summary for a given search type and value array.
	 * @param	searchType	the search type
	 * @param	values		the String array that relays to the given search type
	 * @return	the condition summary for the given search type and value array
	 */
	public static String getSearchString(TextSearch searchType, String[] values) {
		assert searchType != null : "Parameter searchType is null.";
		// EXISTS needs no values, so it is answered before the values check.
		if (searchType == TextSearch.EXISTS)
			return searchType.getLabelOne();
		if( values == null || values.length == 0 || values[0] == null)
			return null;
		if (searchType == TextSearch.BETWEEN) {
			// BETWEEN reads values[1], so an array of length 1 throws
			// ArrayIndexOutOfBoundsException.
			if (values[1] == null) {
				return null;
			}
			return searchType.getLabelOne() + ' ' + values[0] + ' ' +
				   searchType.getLabelTwo() + ' ' + values[1];
		}
		if(searchType == TextSearch.LIST) {
			StringBuilder sb = new StringBuilder(100);
			// A carriage return after a line break is absorbed by the split. "3\n\r5\n7" gives "is
			// one of 3, 5, ..." and a single "3" gives "= 3".
			String[] items = values[0].split("\n\r*");
			if(items.length == 1)	sb.append(searchType.getLabelOne());
			else 					sb.append(searchType.getLabelTwo());
			sb.append(' ').append(items[0]);
			if(items.length > 1)	sb.append(", ").append(items[1]);
			if(items.length > 2)	sb.append(", ...");
			return sb.toString();
		}
		// LESS_EQUAL and GREATER_EQUAL use only the first value, for example "<= 5".
		return searchType.getLabelOne() + ' ' + values[0];
	}
	
	/*------------------------------------------------------------------------*/
}
