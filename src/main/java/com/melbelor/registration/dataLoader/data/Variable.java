package com.melbelor.registration.dataLoader.data;

import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.jdom.Element;

/**
 * A data loader variable read from a {@code variable} element. It has a name,
 * a scope, a datatype and a value. The value is kept both as a string and as a
 * Java object that matches the datatype.
 */
public class Variable implements Cloneable {
	// BASE TYPES:
	/**
	 * DATE: SQL date;
	 * <br>
	 * FLOAT: BigDecimal;
	 * <br>
	 * INT: Long;
	 * <br>
	 * MOLFILE: molfile text;
	 * <br>
	 * STRING: plain text;
	 * <br>
	 * OBJECT: any object, kept as given.
	 */
	public enum VariableDatatype {
		INT, FLOAT, STRING, DATE, MOLFILE, OBJECT;
		/**
		 * Lower-case names are the accepted type attribute values, so renaming a constant changes
		 * what input is accepted.
		 */
		public String toString() {
			return this.name().toLowerCase();
		}

		/**
		 * @param nameStr
		 *            the string representation of an object of type e.g.
		 *            VariableDatatype.
		 * @return If nameStr corresponds to one of the values of the
		 *         enumerated type the corresponding enumerated type is
		 *         returned else null.
		 */
		public static VariableDatatype toVariableDatatype(String nameStr) {
			if (nameStr == null) {
				return null;
			}
			// Lowercasing the input makes the match case-insensitive: "INT", "Int" and "int" all
			// give INT.
			String s = nameStr.toLowerCase();
			VariableDatatype[] dtypes = values();
			for (VariableDatatype dtype : dtypes) {
				if (s.equals(dtype.toString())) {
					return dtype;
				}
			}
			return null;
		}
	}

	/**
	 * Scope of a variable: APPLICATION, CONSTANT, GLOBAL or LOCAL.
	 */
	public enum VariableScope {
		APPLICATION, CONSTANT, GLOBAL, LOCAL;
		public String toString() {
			return this.name().toLowerCase();
		}

		/**
		 * @param nameStr
		 *            the string representation of an object of type e.g.
		 *            VariableScope.
		 * @return If string corresponds to one of the values of the
		 *         enumerated type the corresponding enumerated type is
		 *         returned else null.
		 */
		public static VariableScope toVariableScope(String nameStr) {
			if (nameStr == null) {
				return null;
			}
			// Lowercasing the input makes the match case-insensitive, as for datatypes.
			String s = nameStr.toLowerCase();
			VariableScope[] scopes = values();
			for (VariableScope scope : scopes) {
				if (s.equals(scope.toString())) {
					return scope;
				}
			}
			return null;
		}
	}

	private String name = null;
	/**
	 * @see VariableScope
	 */
	private VariableScope scope = null;
	private VariableDatatype datatype = null;

	/**
	 * The String representation of the value; the Java object representation
	 * is stored in valueObj.
	 */
	private String value = null;
	
	private Object valueObj = null;

	/**
	 * Reads the name and type attributes of a variable element.
	 * 
	 * @param variable the variable element.
	 * @param scope the scope of the variable.
	 * @throws IncorrectInputException if the name or type is missing or invalid.
	 */
	public Variable(Element variable, VariableScope scope)
			throws IncorrectInputException {
		this.scope = scope;
		
		// Name and type problems are collected first and thrown together, so one exception reports
		// all of them.
		ArrayList<Message> msgs  = new  ArrayList<Message>();

		// -- Set "name"
		String nameAttr = variable.getAttributeValue("name");
		if (nameAttr == null || nameAttr.length() == 0) {
			// An empty name keeps the later type messages readable instead of printing "null".
			name = "";
			Message msg = new Message("Variable name is missing",
					Message.Level.ERROR, this);
			msgs.add(msg);
		} else {
			name = nameAttr;
			// Removing every allowed character leaves only the rejected ones, e.g. "a-b.c" gives
			// "-.", which the message lists.
			String invalidChars = name.replaceAll("[a-zA-Z_0-9]", ""); 
			if (invalidChars.length() > 0){
				Message msg = new Message(name + ": Exclude special characters (" +
						invalidChars + "). Only a-zA-Z_0-9 characters are accepted.",
						Message.Level.ERROR, null);
				msgs.add(msg);
			}
		}
		// -- Set "type"
		String typeAttr = variable.getAttributeValue("type");
		// If the type is missing or unknown, datatype stays null, but the constructor then always
		// throws.
		if (typeAttr == null) {
			Message msg = new Message(name + ": Type attribute is not set",
					Message.Level.ERROR, this);
			msgs.add(msg);
		} else {
			VariableDatatype type = Variable.VariableDatatype.toVariableDatatype(typeAttr);
			if (type == null) {
				String message = new StringBuilder()
				.append(name)
				.append(".").append(typeAttr)
				.append(": Unknown datatype. Expected ").append("type")
				.append("=[")
				.append(Variable.VariableDatatype.DATE.toString())
				.append("|")
				.append(Variable.VariableDatatype.FLOAT.toString())
				.append("|")
				.append(Variable.VariableDatatype.INT.toString())
				.append("|")
				.append(Variable.VariableDatatype.MOLFILE.toString())
				.append("|")
				.append(Variable.VariableDatatype.STRING.toString())
				.append("|")
				.append(Variable.VariableDatatype.OBJECT.toString())
				.append("].").toString();
				Message msg = new Message(message, Message.Level.ERROR, this);
				msgs.add(msg);
			} else {
				this.datatype = type;
			}
		}
		
		if (msgs.size() > 0) {
			throw new IncorrectInputException(msgs.toArray(new Message[msgs.size()]));
		}
	}

	public String getName() {
		return name;
	}

	public VariableScope getScope() {
		return scope;
	}

	/**
	 * The scope is whatever the caller passed to the constructor; it is not checked here.
	 */
	public String getScopeName() {
		return scope.toString();
	}

	public VariableDatatype getDatatype() {
		return datatype;
	}

	/**
	 * Datatype is always set once the constructor has returned.
	 */
	public String getDatatypeName()	{
		return datatype.toString();
	}
	
	/**
	 * Set the variable value. If the Object is a String a synonym to {@link #setValue(String)}.
	 * @param valObj date, big decimal, long, String or null
	 * @throws IncorrectInputException
	 * @see #setValue(String)
	 */
	public void setValue(Object valObj)	throws IncorrectInputException {
		if (valObj == null) {
			this.valueObj = null ;
			this.value = null ;
			return ;
		}
		
		// Strings go through the parsing overload so they get the same trimming and format checks.
		if (valObj instanceof String) {
			setValue((String) valObj) ;
			return ;
		}
		
		String text = null;
		
		try {
			// Each case casts before it checks; a value of the wrong class fails the cast and is
			// reported through the catch below.
			switch (datatype) {
				case DATE:
					this.value = DataFormat.dateToString((java.util.Date) valObj);
					if (!(valObj instanceof java.util.Date))
						if (DataFormat.isDate(this.value))
							text = "date";
					break;
				case FLOAT:
					this.value = ((java.math.BigDecimal) valObj).toString();
					if (!(valObj instanceof java.math.BigDecimal))
						if (!DataFormat.isNumeric(this.value))
							text = "float number";
					break;
				case INT:
					this.value = ((Long) valObj).toString();
					if (!(valObj instanceof Long))
						if (!DataFormat.isInteger(this.value))
							text = "integer number";
					break;
				case MOLFILE:
					this.value = (String) valObj;
					if (!(valObj instanceof String))
						if (!com.melbelor.chemistry.molecule.util.MolFileParser.isMolfile ((String) valObj))
							text = "molfile";
					break;
				case STRING:
					this.value = (String) valObj;
					if (!(valObj instanceof String))
						text = "string";
					break;
				case OBJECT:
					// OBJECT accepts any class; its string form comes from its own toString().
					this.value = valObj.toString();
					break;
				default:
					throw new Error(getName() + ": Variable.setValue() - Unknown datatype object.");
			}
		} catch (Exception e) {
			Message msg = new Message(String.format(
					"Error in setValue for variable %s value=%s (%s)",
					getName(), valObj, e.getMessage()), Message.Level.ERROR, this);
			this.valueObj = null;
			this.value = null;
			throw new IncorrectInputException(msg, e);
		}

		if (text != null) {
			Message msg = new Message(value + ": Not a " + text + ".",
					Message.Level.ERROR, this);
			this.valueObj = null;
			this.value = null;
			throw new IncorrectInputException(msg);
		}

		// The given object is stored as is, so getValue() returns the caller's instance, not a
		// parsed one.
		this.valueObj = valObj ;
	}

	/**
	 * Set the value from its string representation. A null or empty string
	 * sets the value to null.
	 * @see #setValueToNull()
	 */
	public void setValue( String val ) throws IncorrectInputException { 
		// Only null and "" clear the value; a blank string still reaches the switch and fails the
		// DATE, FLOAT and INT checks after trimming.
		if ((val == null) || (val.length() == 0)) {
			this.valueObj = null ;
			this.value = null ;
			return;
		}
		
		String text = null;
		
		switch (this.datatype) {
		case DATE:
			// DATE, FLOAT and INT store and report the trimmed text; MOLFILE, STRING and OBJECT
			// keep the text exactly as given.
			this.value = val = val.trim();
			if (DataFormat.isDate(this.value)) { 
				this.valueObj = DataFormat.stringToSQLDate(this.value) ;
			}
			else text = "date";
			break;
		case FLOAT:
			this.value = val = val.trim();
			if (DataFormat.isNumeric(this.value)) {
				this.valueObj = new BigDecimal(this.value) ;
			}
			else text = "float number";
			break;
		case INT:
			this.value = val = val.trim();
			if (DataFormat.isInteger(this.value)) {
				this.valueObj = new Long(this.value) ;
			}
			else text = "integer number";
			break;
		case MOLFILE:
			if (com.melbelor.chemistry.molecule.util.MolFileParser.isMolfile (val)) {
				this.value = val; 
				this.valueObj = val ;
			}
			else text = "molfile";
			break;
		case STRING:
			this.value = val;
			this.valueObj = val ;
			break;
		case OBJECT:
			// An OBJECT set from text holds that String as its object.
			this.value = val;
			this.valueObj = val ;
			break;
		default:
			assert (false) : "Unexpected datatype: " + this.datatype;
			break;
		}
		
		if (text != null) {
			Message msg = new Message("Variable: " + name + ": '" + val + "' is not a " + text + ".", 
					Message.Level.ERROR, this) ;
			// Both forms are cleared before throwing, so a rejected value also drops the previous
			// one.
			this.value = null ;
			this.valueObj = null ;
			throw new IncorrectInputException(msg) ;
		}
	}

	/**
	 * Set value to null
	 * @see #getValue()
	 */
	public void setValueToNull() 
	{
		this.value = null ;
		this.valueObj = null ;
	}

	/**
	 * @return A java object (String, BigDecimal, Long, Date or null) according
	 *         to variable type.
	 * @see #getValueString()
	 */
	public Object getValue() 
	{
		return valueObj ;
	}

	/**
	 * @return A string representation of the variable value.
	 * @see #getValue()
	 */
	public String getValueString() 
	{
		// Falls back to the object's own text when no string form is stored.
		if( value == null ) {
			if( valueObj == null )
				return null ;
			else
				return valueObj.toString() ;
		}
		else
			return value ;
	}
	
	/**
	 * Object.clone() is shallow: the copy shares valueObj; name, value and the enums are
	 * immutable.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}
}
