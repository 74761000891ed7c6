package com.melbelor.registration.dataLoader.fileParser;

import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

/**
 * Holds a field name, its type, maximum character length, occurence and
 * maximum repeats.
 *
 */
public class Field {
	
	/* Field type constants. */
	/** Integer value code 1 */
	public static final Integer INTEGER = 1 ;
	/** Numeric value code 2. */
	public static final Integer NUMBER = 2 ;
	/** Date value code 4. */
	public static final Integer DATE = 4 ;
	/** String value code 5. */
	public static final Integer STRING = 5 ;
	/** Text value code 6. */
	public static final Integer TEXT = 6 ;
	/** Molfile value code 7. */
	public static final Integer MOLFILE = 7 ;
	
	/**
	 * Package-private so FieldSet can read them directly.
	 */
	String  originalName ;
	String  givenName ;
	Integer fieldtype ;
	int maxStringLength ;
	int occurrence ;
	int maxRepeats ;

	/**
	 * Field instance with its original name, its alternative given name and
	 * a field value. 
	 * The value determines the data type of the field.
	 *
	 * @param originalFieldName the field name (original name in the data file).
	 * @param alternativeName the field name (not necessarily original name in the data file).
	 * @param fieldValue a field value that determines the data type.
	 * @throws IncorrectInputException
	 */
	Field( String originalFieldName, String alternativeName, String fieldValue ) throws IncorrectInputException {
		// A sample value is required because it sets both the type and the initial maximum length.
		if( originalFieldName == null || originalFieldName.length() == 0 || fieldValue == null ) {
			String errorText = "Fieldname and/or field value specification are required." ;
			throw new IncorrectInputException(new Message(errorText, Message.Level.ERROR, null) ) ;
		}
		
		originalName = originalFieldName ;
		/* Use the alternative name if it is given. */
		if( alternativeName == null || alternativeName.length() == 0 ) {
			givenName = originalName ;
		} else {
			givenName = alternativeName ;
		}
		/* Convert name characters that are invalid in xml */
		givenName = givenName.replaceAll("[\\.:,]", "_") ;
		
		fieldtype = toFieldType( fieldValue ) ;
		maxStringLength = fieldValue.length() ;
		// The constructor does not count the sample; the caller calls incrementOccurrence()
		// afterwards, which re-evaluates the same type unchanged.
		maxRepeats = 0 ;
		occurrence = 0 ;
	}
	
	/**
	 * Field instance with its original name, its alternative given name and
	 * a field type. 
	 *
	 * @param originalFieldName the field name (original name in the data file).
	 * @param alternativeName the field name (not necessarily original name in the data file).
	 * @param fieldType the data type code of the field.
	 * @throws IncorrectInputException
	 */
	Field( String originalFieldName, String alternativeName, Integer fieldType ) throws IncorrectInputException  {
		if( originalFieldName == null || originalFieldName.length() == 0 || fieldType == null ) {
			String errorText = "Fieldname and/or field value specification are required." ;
			throw new IncorrectInputException(new Message(errorText, Message.Level.ERROR, null) ) ;
		}
		
		// This form leaves maxStringLength and occurrence at 0.
		this.fieldtype = fieldType ;
		this.originalName = originalFieldName ;
		/* Use the alternative name if it is given. */
		if( alternativeName == null || alternativeName.length() == 0 ) {
			this.givenName = originalName ;
		} else {
			this.givenName = alternativeName ;
		}
		/* Convert name characters that are invalid in xml */
		this.givenName = this.givenName.replaceAll("[\\.:,]", "_") ;
	}
	
	/**
	 * Return the data type code of the field given the prospected value.
	 * @param datumValue a field value that effects the data type.
	 * @return the type code.
	 */
	static Integer toFieldType( String datumValue) {
		// Integer is tested before numeric so a value that passes both is typed INTEGER. TEXT and
		// MOLFILE never come from a value, only from the type constructor.
		if( DataFormat.isInteger(datumValue))
			return INTEGER ;
		if( DataFormat.isNumeric(datumValue))
			return NUMBER ;
		if( DataFormat.isDate(datumValue))
			return DATE ;
		return STRING ;
	}

	/**
	 * Resolves the field type from the old type and the type of a new value.
	 * A missing or equal old type or a new {@code STRING} gives the new type.
	 * A new {@code INTEGER} keeps the old type unless it is {@code DATE},
	 * a new {@code NUMBER} promotes an old {@code INTEGER};
	 * every other combination gives {@code STRING}.
	 * @param oldFType the old type.
	 * @param newFType the new type.
	 * @return the resolved type precedence code.
	 */
	private static Integer evalFieldTypePrecedence(Integer oldFType, Integer newFType) {
		// Codes are compared with ==, so callers must pass these constants or small autoboxed
		// values. Examples: INTEGER then NUMBER gives NUMBER, NUMBER then INTEGER stays NUMBER,
		// DATE then INTEGER gives STRING, STRING then INTEGER stays STRING.
		if(oldFType == null || oldFType ==  newFType || newFType == STRING ) {
			return newFType;
		}
		
		if(newFType == INTEGER) {
			/* Dates mixed with integers become strings. */
			if( oldFType == DATE) {
				return STRING ;
			}
			/* Keep existent type. */
			return oldFType ;
		} 
		if(newFType == NUMBER) {
			if( oldFType == INTEGER) {
				/* Promotes type to the new. */
				return newFType;
			}
			return STRING ;
		} 
		/* Any other combination falls back to string. */
		return STRING ;
	}

	private static int getMaxValue(int value1, int value2) {
		if( value1 < value2 ) {
			return value2 ;
		}
		return value1 ;
	}

	public String getOriginalName() { return originalName ; }

	public String getName() { return givenName ; }

	public Integer getFieldtype() {
		return fieldtype ;
	}

	public int getMaxStringLength() {
		return maxStringLength ;
	}
	
	/**
	 * Returns the new count; the value must not be null because its length is taken.
	 */
	int incrementOccurrence(final String newFieldValue) {
		/* Determine the precedence type. */
		Integer newFieldtype = toFieldType( newFieldValue ) ;
		fieldtype = evalFieldTypePrecedence( fieldtype, newFieldtype ) ;
		maxStringLength = getMaxValue( maxStringLength, newFieldValue.length() ) ;
		return ++occurrence ;
	}
	
	/**
	 * A type-only update leaves maxStringLength unchanged.
	 */
	int incrementOccurrence(final Integer newFieldType) {
		/* Determine the precedence type. */
		fieldtype = evalFieldTypePrecedence( fieldtype, newFieldType ) ;
		return  ++occurrence ;
	}
}
