/*
 * Pairs an external tag with a variable name and carries a string value that is filled in later.
 * Both names come either from an XML element, whose missing attributes are gathered as error
 * messages and thrown together, or from two strings. DataMap sets the value from the named
 * variable before output, and DataRecord keeps its own copies, made through the copy constructor.
 */
package com.melbelor.registration.dataLoader.data;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class AdditionalOutput implements Cloneable {
	private final String externalTag;
	private final String varName;
	private String value = null;

	/**
	 * Both attributes are checked before anything is thrown, so one IncorrectInputException
	 * reports every missing attribute at once.
	 */
	public AdditionalOutput (Element additionalOutputEle) throws IncorrectInputException {

		List<Message> mL = new ArrayList<Message>();
		
//		--- --- --- --- --- --- get external tag
		String s = additionalOutputEle.getAttributeValue("externalTag");

		if (s == null) {
			Message msg = new Message("No externalTag given.",Message.Level.ERROR,null);
			mL.add(msg);
			externalTag = null;
		} else {
			externalTag = s;
		}
		
//		--- --- --- --- --- --- get associated variable name (for value) during run
		s = additionalOutputEle.getAttributeValue("varName");

		if (s == null) {
			// The externalTag, which may be null here, is attached to the message as context.
			Message msg = new Message("No varName given.",Message.Level.ERROR,externalTag);
			mL.add(msg);
			varName = null;
		} else {
			varName = s;
		}
		
//		--- --- --- --- --- --- finish up
		if (mL.size() > 0) {
			throw new IncorrectInputException(mL.toArray(new Message[mL.size()]));
		}
		
	}
	
	/**
	 * @param externalTag
	 * @param varName
	 */
	public AdditionalOutput(String externalTag, String varName) {
		this.externalTag = externalTag;
		this.varName = varName;		
	}
	
	/**
	 * Copies the value along with both names, which keeps a snapshot of the value at the moment of
	 * copying.
	 */
	AdditionalOutput(AdditionalOutput source) {
		this.externalTag = source.getExternalTag();
		this.varName = source.getVarName();
		this.value = source.getValue();
	}
	
	public String getExternalTag() {
		return externalTag;
	}

	public String getVarName() {
		return varName;
	}


	public void setValue(String val) {
		value = val;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * A field-by-field copy is enough because every field is a String. The Error branch cannot
	 * run, since the class implements Cloneable.
	 */
	@Override public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}
	
	@Override public String toString() {
		// For example, varName "id" with value "7" prints "id=7", and with no value it prints
		// "id=null".
		return varName+'='+value;
	}
	
}
