/*
 * Holds the search options of a string tree field and turns user search values into an SQL
 * where-clause fragment. A value is trimmed and rewritten with the field's replace pattern,
 * checked against its format pattern (wildcards skip the check) and, for between searches, put in
 * order. getWhereClause then quotes each value, rewrites single quotes and percent signs as CHR
 * concatenations, and wraps the column and the literal in a case function when the field's case
 * rules ask for it. Case sensitivity is kept in attributeInput, which the constructor fills with a
 * default and getAllValues and setAllValues read and rebuild.
 */
package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Input for simple string field. Contains metaData information used to 
 * validate user text input, and to create SQL "where" clause.
 */
public class StringInput extends TextFieldInput  { 

	private static final long serialVersionUID = 1L;
	
	/**
	 * A quote inside a value closes the literal, appends CHR(39) and reopens it, so O'Brien is
	 * written as 'O' || CHR(39) || 'Brien'.
	 */
	private static final String ORA_SINGLE_QUOTE = "\' || CHR(39) || \'";
	private static final String SINGLE_QUOTE = "\'";
	/**
	 * A percent sign is written as a concatenated CHR(37) rather than as a literal character in
	 * the quoted text.
	 */
	private static final String DEC_PERCENT = "\'||CHR(37)||\'";
	private static final String PERCENT = "%";
	/**
	 * These are regex patterns, so * and ? are escaped; only a LIST search maps them to the like
	 * wildcards % and _.
	 */
	private static final String WILDCARD_1 = "\\*";
	private static final String ORA_WILDCARD_1 = "%";
	private static final String WILDCARD_2 = "\\?";
	private static final String ORA_WILDCARD_2 = "_";
		
	public static final String DATABASE_COLUMN_ISUPPER = "upper";
	public static final String DATABASE_COLUMN_ISLOWER = "lower";
	
	/** list of attributes that are relevant for a string field */
	private static XMLConstants.Attribute[] ATTRIBUTES  = {
			XMLConstants.Attribute.isCaseSensitive,
			XMLConstants.Attribute.disableCaseOption,
			XMLConstants.Attribute.dbCase,
			XMLConstants.Attribute.stringFormat,
			XMLConstants.Attribute.stringReplace};
	
	/**
	 * Constructor 
	 */
	protected StringInput(DBField field) { 
		super(field, QBModelConstants.InputType.STRING);
	
		// A field with no isCaseSensitive attribute defaults to case sensitive ("y"), while
		// setAttributeValue turns an empty value into "n".
		String caseSensitive = treeField.getFirstAttributeValue(XMLConstants.Attribute.isCaseSensitive);
		if (caseSensitive == null || caseSensitive.length() == 0) {
			attributeInput.put(XMLConstants.Attribute.isCaseSensitive.toString(), "y");
		} else {
			attributeInput.put(XMLConstants.Attribute.isCaseSensitive.toString(), caseSensitive);
		}
	} 
	
	/**
	 * Copy Constructor 
	 */
	private StringInput(StringInput source) {
		super(source);
	} 
	
	@Override
	public StringInput getClone(User user) {
		// The user argument is not used; the copy takes all of its state from the superclass copy
		// constructor.
		return new StringInput(this);
	}
	
	/*************************************************************************
	 * 										Input Value Methods
	 *************************************************************************/
	
	@Override
	public Map<String, String[]> getAllValues() {
		Map<String, String[]> nvp = super.getAllValues();
		if (attributeInput.size() == 0) {
			return nvp;
		}
		Iterator<Map.Entry<String, String>> it = attributeInput.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			// Each attribute becomes a one-element array and replaces any entry with the same key
			// from the superclass map.
			nvp.put(entry.getKey(), new String[] {entry.getValue()});
		}
		return nvp;
	}
	
	@Override
	public void setAllValues(Map<String, String[]> allValues) throws IncorrectInputException {
		// The map is rebuilt on each call; for each listed attribute a value in the request wins,
		// otherwise the field's first value is used, but setAttributeValue only keeps
		// isCaseSensitive.
		attributeInput = new HashMap<String, String>();
		for (int i=0; i < ATTRIBUTES.length; i++) {
			XMLConstants.Attribute aName = ATTRIBUTES[i];
			String[] aVals = allValues.get(aName.toString());
			if (aVals == null) {
				aVals = getField().getAttributeValues(aName);
				if (aVals != null) {
					setAttributeValue(aName.toString(), aVals[0]);
				}
			} else {
				setAttributeValue(aName.toString(), aVals[0]);
			}
		}
		// The attributes are stored before the superclass handles the values, so isCaseSensitive
		// is already in place at that point.
		super.setAllValues(allValues);
	}
	
	@Override
	public void setAttributeValue(String name, String value) {
		XMLConstants.Attribute attributeName = XMLConstants.Attribute.toAttribute(name);
		// Any attribute name other than isCaseSensitive, including an unknown one, is silently
		// ignored.
		if (attributeName != null &&
				attributeName == XMLConstants.Attribute.isCaseSensitive) {
			if (value == null || value.length() == 0) {
				attributeInput.put(name, "n");
			} else {
				assert value.equals("y") || value.equals("n") : String.format("Invalid value. Expected y or n got '%s'.", value);
				attributeInput.put(name, value);
			}
		}
	}
	
	/**
	 * @param isCaseSensitive
	 */
	public void setIsCaseSensitive(boolean isCaseSensitive) {
		if (isCaseSensitive) {
			attributeInput.put(XMLConstants.Attribute.isCaseSensitive.toString(), "y");
		} else {
			attributeInput.put(XMLConstants.Attribute.isCaseSensitive.toString(), "n");
		}
	}
	
	/**
	 * @return true if the search is case sensitive
	 */
	public boolean isCaseSensitive() {
		// A missing entry counts as not case sensitive.
		return "y".equals(attributeInput.get(XMLConstants.Attribute.isCaseSensitive.toString()));	
	}
	
	/**
	 * @return true if case option should be hidden from user. 
	 */
	public boolean caseOptionDisabled() {
		// if database columns are in all upper or lower case, then case sensitive option is irrelevant.
		if (this.databaseColumnCase() != null) {
			return true;
		}
		boolean disableCaseOption = false;
		String aVal = treeField.getFirstAttributeValue(XMLConstants.Attribute.disableCaseOption);
		if (aVal != null) {
			// Only the exact value "y" disables the option.
			disableCaseOption = aVal.equals("y");
		}
		return disableCaseOption;
	}
	
	
	/**
	 * @return DatabaseColumnCase or null if undefined
	 */
	public XMLConstants.DBCase databaseColumnCase() {
		String dbCase = treeField.getFirstAttributeValue(XMLConstants.Attribute.dbCase);
		if (dbCase == null) {
			return null;
		}
		return XMLConstants.DBCase.toDBCase(dbCase);
	}
	
	/*************************************************************************
	 * 										Abstract Input Methods
	 *************************************************************************/
	
	/**
	 * Transform search value into the expected format
	 * @param searchValue value from user
	 * @return value in standard format.
	 */
	@Override
	protected String transformSearchValue(String searchValue) {
		if (searchValue == null) {
			return null;
		}
		searchValue = searchValue.trim();
		// apply the field's replacement pattern
		String[] transformREs = treeField.getAttributeValues(XMLConstants.Attribute.stringReplace);
		if (transformREs != null) {
			// The first attribute value is a regex and the second its replacement; with "-" and ""
			// the input "12-34" becomes "1234".
			searchValue = searchValue.replaceAll(transformREs[0], transformREs[1]);
		}
		return searchValue;
	}
	
	/**
	 * Verify that search value is the expected format
	 * @param searchValue
	 * @return true if valid
	 */
	@Override
	protected boolean hasRequiredFormat(String searchValue) {
		assert searchValue != null : "searchValue is null";
	
		if (searchValue.indexOf('*') >= 0 || searchValue.indexOf('?') >= 0) {
			// assume value is valid if wild card are present
			return true; 
		}
		// check if matches regular expression.
		String formatRE = treeField.getFirstAttributeValue(XMLConstants.Attribute.stringFormat);
		if (formatRE != null) {
			if (isCaseSensitive()) {
				// When case insensitive, both the value and the pattern are lowercased before
				// matching.
				if (!searchValue.matches(formatRE)) {
					// do not match expected format
					return false;
				} 
			} else if (!searchValue.toLowerCase().matches(formatRE.toLowerCase())) {
				// do not match expected format
				return false;
			}
		}
		return true; // format matches or no format was defined
	}
	
	@Override
	public void orderBetweenValues(String[] values) {
		if (values != null && values[0] != null && values[1] != null) {
			String oldVal_0 = values[0];
			// Sorts with String.compareTo, so ["m", "c"] becomes ["c", "m"]; the array is changed
			// in place.
			if (values[0].compareTo(values[1]) > 0) {
				// alphabetical order required for between.
				values[0] = values[1];
				values[1] = oldVal_0;
			}
		}
	}
	
	/**
	 * @return SQL "where" clause for the selected search type and its search values
	 */
	@Override
	public String getWhereClause() {
		// Only the field's first table column is searched.
		String dbColName = treeField.getDBTableColumnNames()[0];
		String[] searchValues = searchInput.get(selectedSearchType);
		XMLConstants.DBCase dbColumnCase = this.databaseColumnCase();
		String inputTransform = null;
		// With a fixed column case only the literal is wrapped, for example upper('abc'); a
		// case-insensitive search lowers both the column and the literal; a case-sensitive search
		// wraps neither.
		if (dbColumnCase != null) {
			inputTransform = dbColumnCase.toString();
		} else if (!isCaseSensitive()) {
			dbColName = XMLConstants.DBCase.LOWER.toString() + "(" + dbColName + ")";
			inputTransform = XMLConstants.DBCase.LOWER.toString();
		}
		StringBuilder sb = new StringBuilder(1000);
			
		if (selectedSearchType == QBModelConstants.TextSearch.EXISTS) {
			// EXISTS uses the bare column name, never the lowered one.
			sb.append(treeField.getDBTableColumnNames()[0]).append(" is not null");
		} 
		
		else if (selectedSearchType == QBModelConstants.TextSearch.BETWEEN) {
			// Both bounds are escaped the same way, for example a'b becomes 'a' || CHR(39) || 'b'.
			String input1 = SINGLE_QUOTE + searchValues[0].replaceAll(SINGLE_QUOTE, ORA_SINGLE_QUOTE).replaceAll(PERCENT, DEC_PERCENT) + SINGLE_QUOTE;
			String input2 = SINGLE_QUOTE + searchValues[1].replaceAll(SINGLE_QUOTE, ORA_SINGLE_QUOTE).replaceAll(PERCENT, DEC_PERCENT) + SINGLE_QUOTE;
			if (inputTransform != null) {
				input1 = inputTransform + "(" + input1 + ")";
				input2 = inputTransform + "(" + input2 + ")";
			}
			sb.append(dbColName).append(" between ").append(input1).append(" and ").append(input2);	
		}
		
		else if (selectedSearchType == QBModelConstants.TextSearch.LIST) {
			String lStart = SINGLE_QUOTE;
			String lEnd = SINGLE_QUOTE;
			if (inputTransform != null) {
				lStart = inputTransform + "(" + SINGLE_QUOTE ;
				lEnd = SINGLE_QUOTE + ")";
			}
			boolean isFirst = true;
			// A list is one newline-separated string; each line becomes one term, and the terms
			// are joined by or inside parentheses.
			String[] inputs = searchValues[0].split("\n");
			for (int i=0; i < inputs.length; i++) {
				if (isFirst) {
					sb.append("(\n");
					isFirst = false;
				} else {
					sb.append(" or\n");
				}
				// Quotes and percent signs are escaped before the wildcards are mapped, so the %
				// that comes from * is not rewritten to CHR(37); for ab* the result is ab%.
				String newStr = inputs[i]
						.replaceAll(SINGLE_QUOTE, ORA_SINGLE_QUOTE)
						.replaceAll(PERCENT, DEC_PERCENT)
						.replaceAll(WILDCARD_1, ORA_WILDCARD_1)
						.replaceAll(WILDCARD_2, ORA_WILDCARD_2);

				// if the input was altered by escaping or wildcards, then '=' changed to 'like'
				String operator = " like ";
				// An unchanged line compares with =, so abc gives = 'abc', while any change,
				// whether a wildcard or an escaped quote, switches to like, for example ab* gives
				// like 'ab%'.
				if (newStr.equals(inputs[i])) {
					operator = " = ";
				}
				sb.append("      ").append(dbColName).append(operator).append(lStart)
					.append(newStr).append(lEnd);
			}
			sb.append("  )");
		} 
		
		else {
			// Only LESS_EQUAL and GREATER_EQUAL reach this branch with a valid type; any other
			// search type throws an Error.
			String input = SINGLE_QUOTE + searchValues[0].replaceAll(SINGLE_QUOTE, ORA_SINGLE_QUOTE).replaceAll(PERCENT, DEC_PERCENT) + SINGLE_QUOTE;
			if (inputTransform != null) {
				input = inputTransform + "(" + input + ")";
			}
			if (selectedSearchType == QBModelConstants.TextSearch.LESS_EQUAL) {
				sb.append(dbColName).append(" <= ").append(input);
			} else if (selectedSearchType == QBModelConstants.TextSearch.GREATER_EQUAL) {
				sb.append(dbColName).append(" >= ").append(input);
			} else {
				throw new Error("Unknown Search Type.");
			}
		}
		return sb.toString();
	}
}
