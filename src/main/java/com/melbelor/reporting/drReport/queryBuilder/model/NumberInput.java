package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.utility.DataFormat;

/**
 * A NumberInput object manages the user input for a text field that expects and allows
 * only numeric inputs i the search conditions.
 */
public class NumberInput extends TextFieldInput {

	private static final long serialVersionUID = 1L;
	
	/**
	 * False unless set; InputFactory sets it for the ID datatype.
	 */
	private boolean isID;
	
	protected NumberInput(DBField field) {
		super(field, QBModelConstants.InputType.NUMBER);
		this.isID = false;
		// Range limits are excluded by default. excludeRangeValue() reads this same key and calls
		// equals on it, so the default must stay set or that call throws a NullPointerException.
		attributeInput.put("excludeRangeNumber", "y");
	}
	
	/*------------------------------------------------------------------------*/
	
	@Override
	public NumberInput getClone(User user) {
		// The copy constructor takes isID from this input; super(source) copies the rest.
		return new NumberInput(this);
	}


	/**
	 * This a clone constructor.
	 * @param source the NumberInput to copy
	 */
	private NumberInput(NumberInput source) {
		super(source);
		this.isID = source.isID;
	}

	/*------------------------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.queryBuilder.model.TextFieldInput#setAttributeValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void setAttributeValue(String name, String value) {
	}
	
	/**
	 * Sets the value of the parameter 'isID' of this Input. If the parameter 'isID' = <code>true</code>, 
	 * the number refers to an ID, such that only integer values are allowed.
	 * @param isID if <code>false</code>, then every number is allowed as search term input, otherwise only integers
	 */
	public void setIsID(boolean isID) {
		this.isID = isID;
	}
	
	/**
	 * Returns the state of the parameter <code>isID</code> 
	 * @return <code>true</code> if the number refers to an ID and only integers are allowed, 
	 * otherwise <code>false</code>
	 */
	public boolean IsID() {
		return isID;
	}

	/**
	 * Sets the value of the parameter <code>EXCLUDE_RANGE_NUMBER</code> of this Input to "y" or "n".
	 * @param exclude if <code>true</code>, then the range limits are marked as excluded
	 */
	public void setExcludeRangeValue(boolean exclude) {
		if (exclude)
			attributeInput.put(QBModelConstants.EXCLUDE_RANGE_NUMBER, "y");
		else
			attributeInput.put(QBModelConstants.EXCLUDE_RANGE_NUMBER, "n");
	}
	
	/**
	 * Returns the range value which has been set by the method 
	 * <code>setExcludeRangeValue(boolean exclude)</code>
	 * @return the range value which has been set by the method 
	 * <code>setExcludeRangeValue(boolean exclude)</code>
	 */
	public boolean excludeRangeValue() {
		return attributeInput.get(QBModelConstants.EXCLUDE_RANGE_NUMBER).equals("y");
	}

	
	/*======================================================================
	 * Methods that access the user values ===================================
	 *======================================================================*/

	/* (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.queryBuilder.model.TextFieldInput#transformSearchValue(java.lang.String)
	 */
	@Override
	protected String transformSearchValue(String searchValue) {
		if(searchValue == null) return null;
		return searchValue.trim();
	}


	/* (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.queryBuilder.model.TextFieldInput#hasRequiredFormat(java.lang.String)
	 */
	@Override
	protected boolean hasRequiredFormat(String searchValue) {
		// ID inputs accept integers only; other number inputs accept any value
		// DataFormat.isNumeric allows.
		assert searchValue != null : "searchValue is null";
		if( (isID && !DataFormat.isInteger(searchValue)) ||
			( !isID && !DataFormat.isNumeric(searchValue)) ) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.queryBuilder.model.TextFieldInput#orderBetweenValues(java.lang.String[])
	 */
	@Override
	public void orderBetweenValues(String[] values) {
		// Needs at least two elements. If either value is not a valid number, the array is left as
		// is.
		if (values == null || values[0] == null || values[1] == null)
			return;
		if (!hasRequiredFormat(values[0]) || !hasRequiredFormat(values[1]))
			return;
		// values[0] has the smaller value
		String oldVal_0 = values[0];
		// Values are compared numerically, not as text: ["10", "2"] becomes ["2", "10"].
		if ( Float.parseFloat(values[0]) > Float.parseFloat(values[1])) {
			values[0] = values[1];
			values[1] = oldVal_0;
		}
	}

	
	/*======================================================================
	 * Methods that access the database query  ===============================
	 *======================================================================*/

	/**
	 * Returns the String that is used as condition in the SQL query for
	 * this search box.
	 * @return the condition String for the SQL query
	 */
	@Override
	public String getWhereClause() {
		// The condition is written for exactly one column per field.
		assert treeField.getDBTableColumnNames().length == 1 : "Accept only one database table column per Field";
		
		String dbColName = treeField.getDBTableColumnNames()[0];

		String[] searchValues = searchInput.get(selectedSearchType);
		StringBuilder sb = new StringBuilder(1000);
		// EXISTS ignores the search values.
		if (selectedSearchType == QBModelConstants.TextSearch.EXISTS) {
			sb.append(dbColName).append(" is not null");
		} else if (selectedSearchType == QBModelConstants.TextSearch.LESS_EQUAL) {
			sb.append(dbColName).append(" <= ").append(numericValue(searchValues[0]));
		} else if (selectedSearchType == QBModelConstants.TextSearch.GREATER_EQUAL) {
			sb.append(dbColName).append(" >= ").append(numericValue(searchValues[0]));
		} else if (selectedSearchType == QBModelConstants.TextSearch.BETWEEN) {
			sb.append(dbColName).append(" between ").append(numericValue(searchValues[0]))
							.append(" and ").append(numericValue(searchValues[1]));
		} else if (selectedSearchType ==  QBModelConstants.TextSearch.LIST) {
			// the expicite column names have to be added
			boolean isFirst = true;
			// LIST takes one value per line, and each value is checked by numericValue. Example:
			// "3\n5" on column c gives "(\n      c = 3 or\n      c = 5  )".
			String[] inputs = searchValues[0].split("\n");
			for (int i =0; i < inputs.length; i++) {
				if (isFirst) {
					sb.append("(\n");
					isFirst = false;
				} else {
					sb.append(" or\n");
				}
				sb.append("      ").append(dbColName).append(" = ").append(numericValue(inputs[i])); 
			}
			sb.append("  )");
		} else {
			// An unknown search type throws an Error, which a catch of Exception does not stop.
			throw new Error("Unknown Search Type.");
		}
		return sb.toString();
	}

	/**
	 * Returns the trimmed search value if it has the required number format.
	 * @param value a search value of this Input
	 * @return the trimmed search value
	 */
	private String numericValue(String value) {
		// Every value placed in the condition passes hasRequiredFormat after trimming; null or
		// non-numeric values throw IllegalArgumentException.
		String v = (value == null) ? null : value.trim();
		if (v == null || !hasRequiredFormat(v))
			throw new IllegalArgumentException("The search value is not a valid number.");
		return v;
	}
	/*---------------------------------------------------------------------------------------------*/

}
