/*
 * Reads one output field from its element. The name is required and must be non-empty, and the
 * type is parsed like option types, defaulting to STRING when absent. Either fault raises
 * IncorrectInputException tied to the element.
 */
package com.melbelor.reporting.filter;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import org.jdom.Element;

/**
 * A field written by a filter program, stored with each candidate.
 */
public class OutputField {

	private final String fieldName;
	private final SimpleOption.OptionType fieldType;

	public OutputField(Element fieldEle) throws IncorrectInputException {
		fieldName = fieldEle.getAttributeValue("name");
		if (fieldName == null || fieldName.length() == 0) {
			String msg = "Missing name of an output field.";
			throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, fieldEle));
		}
		String type = fieldEle.getAttributeValue("type");
		// toOptionType ignores case: type="Integer" gives INTEGER, while type="date" gives null
		// and leads to the error below.
		fieldType = type == null ? SimpleOption.OptionType.STRING : SimpleOption.OptionType.toOptionType(type);
		if (fieldType == null) {
			String msg = type + ": Invalid type of the output field " + fieldName;
			throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, fieldEle));
		}
	}

	public String getFieldName() {
		return fieldName;
	}

	public SimpleOption.OptionType getFieldType() {
		return fieldType;
	}
}
