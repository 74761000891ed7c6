package com.melbelor.registration.dataLoader.data;

import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Describes a field input from the user to be mapped to variable.
 * Regular expressions are used to find formatted strings
 *
 */
public class UserInput implements Cloneable {

	private String varName; //output variable name
	private String externalTag; 
	private Pattern externalTagRE = null;
	private boolean externalTagIsRequired;
	private boolean isRequired;
	private DLConfigConstants.DLLoadMode loadMode;
	
	//use regular expression
	private String formatRE = null;	
	private boolean doTrim; // trim value when mapped to this variable

	private String inputName = null;
	private String inputValue = null;

	/**
	 * All attribute errors are collected and then thrown once. tagIsRequired, required and trim
	 * default to y, and loadMode defaults to ALL.
	 */
	public UserInput(Element userInput) throws IncorrectInputException {
		
		String s;
		ArrayList<Message> msgs = new ArrayList<Message>();
		Message msg;
		
		boolean externalTagIsRE = false;
		//isRegularExpression
		s = userInput.getAttributeValue("externalTagIsRE");
		if (s == null) {
		} else {
			// Any value other than y, in any case, leaves the tag matched as a plain name.
			if (s.equalsIgnoreCase("y")) {
				externalTagIsRE = true;
			}
		}
		//externalTag
		s = userInput.getAttributeValue("externalTag");
		if (s == null) {
			msg = new Message("No externalTag given.",Message.Level.ERROR,null);
			msgs.add(msg);
		} else {
			externalTag = s.trim(); //always trim
			if (externalTagIsRE) {
				externalTagRE = Pattern.compile(s,Pattern.CASE_INSENSITIVE);
			}
		}
		
		//is tag used for lookup
		s = userInput.getAttributeValue("tagIsRequired");
		if (s==null || s.toLowerCase().equals("y")) {
			externalTagIsRequired = true;
		} else if (s.toLowerCase().equals("n")) {
			externalTagIsRequired = false;
		} else {
			msg = new Message(s+": Incorrect flag; expect required=[y|n].",Message.Level.ERROR,this);
			msgs.add(msg);
		}
		//variable name
		s = userInput.getAttributeValue("varName");
		if (s == null) {
			msg = new Message("No varName given.",Message.Level.ERROR,externalTag);
			msgs.add(msg);
		} else {
			varName = s;
		}
		
		//is required
		s = userInput.getAttributeValue("required");
		if (s==null || s.toLowerCase().equals("y")) {
			isRequired = true;
		} else if (s.toLowerCase().equals("n")) {
			isRequired = false;
		} else {
			msg = new Message(s+": Incorrect flag; expect required=[y|n].",Message.Level.ERROR,this);
			msgs.add(msg);
		}		

		//regular expression to verify input format
		s = userInput.getAttributeValue("formatRE");
		if ((s != null) && (!DataFormat.isRegularExpression(s))) {
			msg = new Message(s+": Not a regular expression.",Message.Level.ERROR,this);
			msgs.add(msg);
		} else {
			// This branch is also taken when s is null, so formatRE stays null and no format check
			// runs.
			formatRE = s; //use input value, even if null
		}
		
		//trim value before moving to variable
		s = userInput.getAttributeValue("trim");
		if (s==null || s.toLowerCase().equals("y")) {
			doTrim = true;
		} else if (s.equals("n")) {
			doTrim = false;
		} else {
			msg = new Message(s+": Incorrect flag; expect required=[y|n].",Message.Level.ERROR,this);
			msgs.add(msg);
		}
		s = userInput.getAttributeValue("loadMode");
		if (s==null) {
			loadMode = DLConfigConstants.DLLoadMode.ALL;
		} else {
			DLConfigConstants.DLLoadMode dm = DLConfigConstants.toDLLoadMode(s);
			if (dm==null) {
				s = s+": Unknown mode for UserInput . Expect "+"loadMode"
						+"=["+DLConfigConstants.DLLoadMode.NEW.toString()+"|"
						+DLConfigConstants.DLLoadMode.UPDATE.toString()+"|"
						+DLConfigConstants.DLLoadMode.ALL.toString()+"(default)].";
				msgs.add(new Message(s,Message.Level.ERROR,this));
			} else {
				loadMode=dm;
			}
		}
		
		if (msgs.size() > 0) {
			throw new IncorrectInputException(msgs.toArray(new Message[msgs.size()]));
		}
		
	}
	
	public String getVarName() {
		return varName;
	}
	
	public boolean matchUserInputName(String name) {
		//has RE name
		if (externalTagRE != null) {
			// matches() needs the whole name to fit the pattern, and it ignores case.
			return externalTagRE.matcher(name).matches();
		}
		//otherwise simple match
		return externalTag.equalsIgnoreCase(name);
	}
	
	public String getExternalTag() {
		return this.externalTag;
	}
	
	/**
	 * @return null if no value is set
	 */
	public String getValue() {
		return inputValue;
	}
	
	public void reset() {
		this.inputName = null;
		this.inputValue=null;
	}
	
	/**
	 * If value is null or empty, set this UserInput value to null.
	 */
	public void setUserInput(String name, String value) {
		
		assert (name != null && name.length() > 0) : "Missing UserInput name.";
		inputName = name;
		if (value != null && doTrim) {
			inputValue = value.trim();
		} else {
			inputValue = value;
		}
		// With doTrim on, a blank value such as "  " trims to "" and is stored as null. With it
		// off, the spaces are kept.
		if (inputValue != null && inputValue.length() ==0 ) {
			inputValue = null;
		}
	}
	
	public String getUserInputName() {
		// Falls back to the configured tag when no input name has been set, so messages still name
		// the field.
		if (inputName==null) {
			return this.externalTag;
		} else {
			return this.inputName;
		}
	}
	
	public DLConfigConstants.DLLoadMode getLoadMode() {
		return loadMode;
	}
	
	/**
	 * Returns null both when the input is valid and when its loadMode is neither ALL nor
	 * currentMode. A non-null result always holds at least one message.
	 */
	public Message[] validate(DLConfigConstants.DLLoadMode currentMode) {

		ArrayList<Message> msgs = new ArrayList<Message>();
		Message msg;

		//check if read mode  != this then skip validation
		if (! ( (loadMode == DLConfigConstants.DLLoadMode.ALL) || (loadMode == currentMode) )) {
			return null;
		}
		
		if (inputValue==null) {
			// A required input needs a value. An optional one still needs its column present when
			// the tag is required, so an empty value under a present column passes.
			if (isRequired) {
				msg = new Message(" Input required",Message.Level.ERROR,this);
				msgs.add(msg);				
			} else {
				//if tag is required then input name must present
				if (externalTagIsRequired) {
					if (inputName == null) {
						msg = new Message(" Column/field required",Message.Level.ERROR,this);
						msgs.add(msg);				
					}					
				}
			}
		} else {
			//need to check RE
			if (formatRE != null) {
				// String.matches needs the whole value to match formatRE, and it compiles the
				// pattern on each call.
				if (! inputValue.matches(formatRE)) {
					msg = new Message(externalTag+"="+inputValue+" does not match '"+formatRE+"'.",Message.Level.ERROR,this);
					msgs.add(msg);										
				}
			}
		}
		
		if (msgs.size() > 0) {
			return msgs.toArray(new Message[msgs.size()]);
		}
		return null;
	}
	
	@Override public Object clone() {

		try {
			// The shallow copy also carries the current input name and value, so reset the clone
			// if it should start empty.
			UserInput myClone = (UserInput) super.clone();
			//Pattern is immutable, so it is shared
			if (this.externalTagRE == null) {
				myClone.externalTagRE = null;
			} else {
				myClone.externalTagRE = externalTagRE;
			}
			return myClone;
		} catch (CloneNotSupportedException e) {
			//should not happen
			throw new Error(e);
		}		
	}
}
