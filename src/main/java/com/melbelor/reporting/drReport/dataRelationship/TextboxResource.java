/*
 * Turns a textbox XML element into a fixed value type, column count and row count, and tests
 * candidate strings against that type. The constructor reads the "type", "cols" and "rows"
 * attributes. The schema is expected to reject bad values, so the asserts only re-check them when
 * assertions are enabled. hasCorrectValueType hands the test for each datatype to the matching
 * DataFormat check.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.DataFormat;

import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;

public class TextboxResource extends BoxResource {
	/**
	 * Datatypes a textbox may declare; consulted only by the constructor's assertion, so with
	 * assertions disabled any datatype toDatatype returns is kept.
	 */
	private static final Set<XMLConstants.Datatype> TBOX_VALUE_TYPES;
	static {
		TBOX_VALUE_TYPES = new HashSet<XMLConstants.Datatype>();
		TBOX_VALUE_TYPES.add(XMLConstants.Datatype.DATE);
		TBOX_VALUE_TYPES.add(XMLConstants.Datatype.FLOAT);
		TBOX_VALUE_TYPES.add(XMLConstants.Datatype.INTEGER);
		TBOX_VALUE_TYPES.add(XMLConstants.Datatype.STRING);
	}
	
	private final XMLConstants.Datatype valueType;
	private final int cols;
	private final int rows;
	
	public TextboxResource (Element tboxEle) {
		super(tboxEle, XMLConstants.ResourceType.TEXTBOX);
		String val = tboxEle.getAttributeValue("type");
		// A missing or empty type attribute makes the box a STRING box, which accepts any value.
		if (val == null || val.length() == 0) {
			valueType = XMLConstants.Datatype.STRING;
		}
		else {
			XMLConstants.Datatype type = XMLConstants.Datatype.toDatatype(val);
			assert (type != null) : val + ": Unknown datatype flag. Should be handled by the xsd schema.";
			assert (TBOX_VALUE_TYPES.contains(type)) : val + ": Invalid field type. Should be handled by the xsd schema.";
			valueType = type;
		}
		
		val = tboxEle.getAttributeValue("cols");
		assert (val != null) : "Missing cols attribute specification. Should handled by the xsd schema.";
		assert(DataFormat.isInteger(val) && Integer.parseInt(val) > 0) : val + ": Text cols must be an integer greater than zero. Should be handled by the xsd schema.";
		// cols is required; a non-integer value reaches parseInt here and throws
		// NumberFormatException when assertions are off.
		cols = Integer.parseInt(val);
		
		val = tboxEle.getAttributeValue("rows");
		// rows is optional and defaults to a single line.
		if (val == null || val.length() == 0) {
			rows = 1;
		}
		else {
			assert(DataFormat.isInteger(val) && Integer.parseInt(val) > 0) : val + ": Text rows must be an integer greater than zero. Should be handled by the xsd schema.";
			rows = Integer.parseInt(val);
		}
	}
	
	public int getTextboxWidth() {
		return cols;
	}
	
	public int getTextboxHeight() {
		return rows;
	}
	
	public XMLConstants.Datatype getValueType() {
		return valueType;
	}
	
	/**
	 * DATE, FLOAT and INTEGER boxes defer to DataFormat.isDate, isNumeric and isInteger
	 * respectively; every other type, STRING included, returns true without inspecting the value.
	 */
	public boolean hasCorrectValueType(String value) {
		if (valueType == XMLConstants.Datatype.DATE) {
			if (DataFormat.isDate(value)) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (valueType == XMLConstants.Datatype.FLOAT) {
			if (DataFormat.isNumeric(value)) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (valueType == XMLConstants.Datatype.INTEGER) {
			if (DataFormat.isInteger(value)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("TextBoxresource type=%s cols=%d rows=%d\n", valueType, cols, rows));
		
		return sb.toString();
	}
}
