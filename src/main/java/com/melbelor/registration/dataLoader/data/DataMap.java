/*
 * Holds the working data for a load: variables by name, user inputs keyed by lowercased external
 * tag, and two ordered lists of outputs to prepend and append. Field values arrive through
 * putUserInputValue. validateUserInputs checks each input and copies its value into its variable.
 * getPrependOutputs and getAppendOutputs then refresh output values from those variables, and
 * reset clears the per-record state before the next record. getLoadMode picks NEW or UPDATE from
 * the current inputs. clone copies variables and inputs but shares the output objects.
 */
package com.melbelor.registration.dataLoader.data;

import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DataMap implements Cloneable {

	//all variables whether set by a user or not
	private HashMap<String,Variable> variableMap = null;
		
	//key set to lowercase
	private HashMap<String,UserInput> userInputMap = null;
	
	/**
	 * Each list keeps insertion order, and the arrays and tags returned later follow that same
	 * order.
	 */
	private List<AdditionalOutput> prependOutputs = null;
	private List<AdditionalOutput> appendOutputs = null;

	public DataMap() {
		
		variableMap = new HashMap<String,Variable>();
		userInputMap = new HashMap<String,UserInput>();
		prependOutputs = new ArrayList<AdditionalOutput>();
		appendOutputs = new ArrayList<AdditionalOutput>();
	}
	
	public boolean containsVariable(String varName) {
		if (variableMap.containsKey(varName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The first variable registered under a name wins, and later adds with the same name are
	 * silently ignored.
	 */
	public void addVariable(String varName, Variable var) {

		if (! variableMap.containsKey(varName)) {
			variableMap.put(varName,var);
		}

	}
	
	/**
	 * The result follows HashMap iteration order, so no order is guaranteed, and it is an empty
	 * array when no variable has the scope.
	 */
	public String[] getVariableNames(Variable.VariableScope scope) {
		ArrayList<String> vNameList = new ArrayList<String>();
		Variable var;
		Iterator<Variable> it = variableMap.values().iterator();
		while (it.hasNext()) {
			var = it.next();
			if (var.getScope()==scope) {
				vNameList.add(var.getName());
			}
		}
		return vNameList.toArray(new String[vNameList.size()]);
	}
	
	/**
	 * Returns null when the name is not registered.
	 */
	public Variable.VariableScope getVariableScope(String varName) {
		Variable var = variableMap.get(varName);
		if (var==null) {
			return null;
		} else {
			return var.getScope();
		}
	}
	
	public Variable.VariableDatatype getVariableType(String varName) {
		Variable var = variableMap.get(varName);
		if (var==null) {
			return null;
		} else {
			return var.getDatatype();
		}
	}

	/**
	 * Do not return reference!
	 * @param varName
	 * @return
	 */
	public Variable getVariableCopy(String varName) {
		Variable var = variableMap.get(varName);
		if (var==null) {
			return null;
		} else {
			return (Variable) var.clone();
		}
	}
	
	/**
	 * The name must already be registered, because the looked-up variable is used without a null
	 * check.
	 */
	public void putVariableValue(String varName, String varValue) throws IncorrectInputException {
		variableMap.get(varName).setValue(varValue);
	}
	
	public void putVariable(String varName, Object varObj) throws IncorrectInputException {

		variableMap.get(varName).setValue(varObj);
	}

	/**
	 * Add UserInput. If an existing object exist with the same externalTag (ignoring case), 
	 * return false.  Only the first UserInput is from the config file is added.
	 * @param usrInput
	 * @return
	 */
	public boolean addUserInput(UserInput usrInput) {
		
		// Keys are lowercased, so tags "Email" and "EMAIL" collide and the second input is
		// rejected with false.
		if (userInputMap.containsKey(usrInput.getExternalTag().toLowerCase())) {
			return false;
		} else {
			userInputMap.put(usrInput.getExternalTag().toLowerCase(),usrInput);
		}
		return true;
	}
	
	/**
	 * First tries a direct hit on the lowercased, trimmed key, so " Email " finds "email".
	 * Otherwise it scans all inputs and takes the first whose matchUserInputName accepts the key,
	 * which is how regular-expression tags are reached. If several match, the winner depends on
	 * HashMap order. A key that matches nothing is dropped silently. The untrimmed key is passed
	 * on as the input name.
	 */
	public void putUserInputValue(String key, String value) {
		
		UserInput ui = null;

		if (!userInputMap.containsKey(key.toLowerCase().trim())) {
			Iterator<UserInput> entries = userInputMap.values().iterator();
			while (entries.hasNext()) {
				UserInput entry = entries.next();
				if (entry.matchUserInputName(key)) {
					ui = entry;
					break;
				}
			}
		} else {
			ui = userInputMap.get(key.toLowerCase().trim());
		}
		
		if (ui!=null) {
			ui.setUserInput(key,value);
		}

	}
	
	/**
	 * Returns null rather than an empty array when every input passes. A null result from validate
	 * also occurs when an input's load mode does not apply, and that value is still copied into
	 * the variable.
	 */
	public Message[] validateUserInputs(DLConfigConstants.DLLoadMode currentMode) {

		ArrayList<Message> mList = new ArrayList<Message>();
		
		Iterator<UserInput> it = userInputMap.values().iterator();
		UserInput ui;
		Message[] msgs;
		Variable var;
		while (it.hasNext()) {
			ui = it.next();
			msgs = ui.validate(currentMode);
			if (msgs==null) {
				// The input's varName must name a registered variable, or the following setValue
				// call fails.
				var = variableMap.get(ui.getVarName());
				try {
					var.setValue(ui.getValue());			
				} catch (IncorrectInputException e) {
					// A value the variable cannot accept is reported as an ERROR naming the
					// variable's required datatype.
					String s = ui.getUserInputName()+" - Required type is "+var.getDatatypeName()+".";
					mList.add(new Message(s,Message.Level.ERROR,ui));					
				}
				continue;
			}
			for (int i=0;i<msgs.length;i++) {
				mList.add(msgs[i]);
			}
		}

		if (mList.size()>0) {
			return mList.toArray(new Message[mList.size()]);
		}
		
		return null;
	}
	
	public void addAdditionalOutput(AdditionalOutput addOutput, boolean prepend) {
		if (prepend) {
			prependOutputs.add(addOutput);
		} else {
			appendOutputs.add(addOutput);
		}
	}

	/**
	 * 
	 * @return array of AdditionalOutputs with value set
	 */
	public AdditionalOutput[] getPrependOutputs() {
		// An empty list gives null rather than an empty array, and DataRecord.setPrependOutputs
		// treats null as no outputs.
		if (prependOutputs == null) {
			return null;
		}
		if (prependOutputs.size()==0) {
			return null;
		}
		
		AdditionalOutput ao;
		for (int i=0;i<prependOutputs.size();i++) {
			ao = prependOutputs.get(i);
			// Each output's value is refreshed from its variable's string form. The returned array
			// holds the same objects, so a caller wanting a stable snapshot must copy them.
			ao.setValue(variableMap.get(ao.getVarName()).getValueString());
		}
		
		return prependOutputs.toArray(new AdditionalOutput[prependOutputs.size()]);
	}
	
	/**
	 * Tags are in list order, so tags[i] belongs to element i of getPrependOutputs.
	 */
	public String[] getPrependOutputTags() {
		if (prependOutputs == null) {
			return null;
		}
		if (prependOutputs.size()==0) {
			return null;
		}
		String[] tags = new String[prependOutputs.size()];
		for (int i=0;i<prependOutputs.size();i++) {
			tags[i] = prependOutputs.get(i).getExternalTag();
		}
		return tags;
	}
	
	/**
	 * 
	 * @return array of AdditionalOutputs with value set
	 */
	public AdditionalOutput[] getAppendOutputs() {
		if (appendOutputs == null) {
			return null;
		}
		if (appendOutputs.size()==0) {
			return null;
		}
		
		AdditionalOutput ao;
		for (int i=0;i<appendOutputs.size();i++) {
			ao = appendOutputs.get(i);
			ao.setValue(variableMap.get(ao.getVarName()).getValueString());
		}
		
		return appendOutputs.toArray(new AdditionalOutput[appendOutputs.size()]);
	}
	
	public String[] getAppendOutputTags() {
		if (appendOutputs == null) {
			return null;
		}
		if (appendOutputs.size()==0) {
			return null;
		}
		String[] tags = new String[appendOutputs.size()];
		for (int i=0;i<appendOutputs.size();i++) {
			tags[i] = appendOutputs.get(i).getExternalTag();
		}
		return tags;
	}
	
	/**
	 * reset local variable, user input and output values
	 */
	public void reset() {
		// Only LOCAL variables are cleared, so variables of other scopes keep their values from
		// record to record.
		Iterator<Variable> vIt = variableMap.values().iterator();
		Variable var;
		while (vIt.hasNext()) {
			var = vIt.next();
			if (var.getScope()==Variable.VariableScope.LOCAL) {
				var.setValueToNull();
			}
		}
		
		Iterator<UserInput> uIt = userInputMap.values().iterator();
		UserInput ui;
		while (uIt.hasNext()) {
			ui = uIt.next();
			ui.reset();
		}
		
		if (prependOutputs != null) {
			for (int i=0;i<prependOutputs.size();i++) {
				prependOutputs.get(i).setValue(null);
			}
		}
		if (appendOutputs != null) {
			for (int i=0;i<appendOutputs.size();i++) {
				appendOutputs.get(i).setValue(null);
			}
		}
	}

	/**
	 * Any input configured for UPDATE that holds a non-empty value switches the whole map to
	 * UPDATE. For example, an UPDATE input holding "42" gives UPDATE, while all UPDATE inputs
	 * being null gives NEW.
	 */
	public DLConfigConstants.DLLoadMode getLoadMode() {

		boolean setLoadModeToUpdate = false;
		UserInput ui;
		Iterator<UserInput> it = userInputMap.values().iterator();
		while (it.hasNext()) {
			ui = it.next();
			if (ui.getLoadMode() == DLConfigConstants.DLLoadMode.UPDATE) {
				if (ui.getValue() != null) { //has value
					if (ui.getValue().length() > 0) {
						setLoadModeToUpdate = true;
						break;
					}
				}				
			}
		}
		if (setLoadModeToUpdate) {
			return DLConfigConstants.DLLoadMode.UPDATE;
		}
		
		return DLConfigConstants.DLLoadMode.NEW;
	}
	
	@Override public Object clone() {

		// Variables and user inputs are cloned one by one. The output lists are new, but they hold
		// the same AdditionalOutput objects, so a value set through either map is visible in both.
		DataMap myClone = new DataMap();
		String key;
		
		Iterator<String> it = this.variableMap.keySet().iterator();
		while (it.hasNext()) {
			key = it.next();
			myClone.addVariable(key,(Variable)this.variableMap.get(key).clone());
		}
		
		it = this.userInputMap.keySet().iterator();
		while (it.hasNext()) {
			key = it.next();
			myClone.addUserInput((UserInput)this.userInputMap.get(key).clone());
		}
		
		if (prependOutputs != null) {
			for (int i=0;i<prependOutputs.size();i++) {
				myClone.addAdditionalOutput(prependOutputs.get(i), true);
			}
		}
		
		if (appendOutputs != null) {
			for (int i=0;i<appendOutputs.size();i++) {
				myClone.addAdditionalOutput(appendOutputs.get(i), false);
			}
		}
		
		return myClone;
	}
}
