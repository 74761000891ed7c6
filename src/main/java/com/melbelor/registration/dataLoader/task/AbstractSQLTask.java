/*
 * Base for tasks that run SQL: it validates the task element's output requirement and error text,
 * rewrites $-variables in the instruction into JDBC placeholders, and maps the recorded variables
 * to data-access types and parameter modes. replaceVariableNames has to run first, since it fills
 * instructionVarNames and instructionVarUses, which getVariableDATypes and getVariableUseDAMode
 * read index by index so the i-th placeholder, type and mode line up.
 */
package com.melbelor.registration.dataLoader.task;

import com.melbelor.io.dataAccess.DADataType;
import com.melbelor.io.dataAccess.DAParameterUse;
import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.registration.dataLoader.data.Variable;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public abstract class AbstractSQLTask extends AbstractTask {
	/**
	 * Stays null only when the attribute holds an unknown flag, and the constructor then throws.
	 */
	DLConfigConstants.TaskResultRequired outputRequired = null;

	/**
	 * <p>
	 * For database related task.
	 * </p>
	 * 
	 * @param taskEle
	 * @throws IncorrectInputException
	 */
	public AbstractSQLTask(final Element taskEle) throws IncorrectInputException {
		super(taskEle);
		ArrayList<Message> msgList = new ArrayList<Message>();
		
		String s = taskEle.getAttributeValue("outputRequired");
		if (s == null) {
			outputRequired = DLConfigConstants.TaskResultRequired.Y;
		} else {
			DLConfigConstants.TaskResultRequired rr = DLConfigConstants.toTaskResultRequired(s);
			if (rr == null) {
				s = s+": Unknown flag for result requirement. Expect -"+"outputRequired"+" [" + DLConfigConstants.TaskResultRequired.Y.toString()+"|" + DLConfigConstants.TaskResultRequired.IF_INPUT_NOT_NULL.toString()+"|" + DLConfigConstants.TaskResultRequired.N.toString()+"].";
				msgList.add(new Message(s, Message.Level.ERROR, taskEle));
			}
			outputRequired = rr;
		}

		// Both Y and IF_INPUT_NOT_NULL demand an error text of at least three characters so a
		// failure can be reported; N does not.
		if (outputRequired == DLConfigConstants.TaskResultRequired.Y 
			|| outputRequired == DLConfigConstants.TaskResultRequired.IF_INPUT_NOT_NULL) { 
			
			if (errorText == null || errorText.length() < 3){
				s = "Error messages needed for failed task performance."; 
				msgList.add(new Message(s, Message.Level.ERROR, taskEle));
			}
		}

 		if (msgList.size() > 0) {
			throw new IncorrectInputException(msgList.toArray(new Message[msgList.size()]));
		}
	}

	/**
	 * <p>Replaces the variables in the instruction by placeholders and records their names and uses.</p>
	 * 
	 * @param outputNameReplacement The "&gt;"-replacement string. It differs in QUERYs and sql query blocks in UPDATEs. 
	 * @return the instruction with the variables replaced
	 */
	protected String replaceVariableNames(final String outputNameReplacement) {
		List<String>          varNameList  = new ArrayList<String>();
		List<VariableUse> varUseList   = new ArrayList<VariableUse>();
		// A match is $name (input), $>name (output) or $<>name (in-out); an escaped \$ has been
		// swapped for the placeholder beforehand so it is never matched.
		Pattern varPat     = Pattern.compile("\\$(>|<>)?[a-zA-Z_][a-zA-Z_0-9]*");
		Pattern inVarPat   = Pattern.compile("\\$[a-zA-Z_][a-zA-Z_0-9]*");
		Pattern outVarPat  = Pattern.compile("\\$>[a-zA-Z_][a-zA-Z_0-9]*");

		String       tmpStr = instruction.replaceAll("\\\\\\$", DOLLAR_SIGN_PLACEHOLDER);

		StringBuffer sb     = new StringBuffer(tmpStr.length());
		Matcher      varMatch = varPat.matcher(tmpStr);
		while (varMatch.find()) {
			String var = varMatch.group();
			// inVarPat only matches when a letter or underscore directly follows the $, so $>x and
			// $<>x fall through to the later branches.
			if (inVarPat.matcher(var).find()) {
				varMatch.appendReplacement(sb, "?");
				varUseList.add(VariableUse.INPUT);
			} else if (outVarPat.matcher(var).find()) {
				// outputNameReplacement goes through appendReplacement, so any $ or backslash in
				// it is treated as a group reference or escape.
				varMatch.appendReplacement(sb, outputNameReplacement);
				varUseList.add(VariableUse.OUTPUT);
			} else {
				varMatch.appendReplacement(sb, "?");
				varUseList.add(VariableUse.INOUTPUT);
			}
			// Example: "select $>a from t where b = $c" with "?" yields "select ? from t where b =
			// ?", names [a, c], uses [OUTPUT, INPUT].
			varNameList.add(var.replaceAll("\\$(>|<>)?", ""));
		}
		varMatch.appendTail(sb);
		instructionVarNames = varNameList.toArray(new String[varNameList.size()]);
		instructionVarUses  = varUseList.toArray(new VariableUse[varUseList.size()]);
		setTaskVariables(varNameList, varUseList, valSetParamMap);

		// Restores escaped dollars as a plain $, dropping the backslash.
		return sb.toString().replaceAll(DOLLAR_SIGN_PLACEHOLDER, "\\$");
	}

	/**
	 * 
	 * 
	 * @see com.melbelor.registration.dataLoader.task.TaskInterface#outcomeExpectationIsSet()
	 */
	@Override
	public boolean outcomeExpectationIsSet() {
		if (outputRequired == null) {
			return false;
		} else {
			return true;
		}
	}

	// instructionVarNames
	protected DADataType[] getVariableDATypes(final DataMap dataMap) 
	throws IncorrectInputException {
		DADataType[] daTypes = new DADataType[instructionVarNames.length];
		for (int i=0; i<instructionVarNames.length; i++) {
			// Types come from the data map's definitions, so every instruction variable must be
			// declared there before this runs.
			Variable.VariableDatatype vType = dataMap.getVariableType(instructionVarNames[i]);
			if (vType == null) {
				throw new IncorrectInputException(new Message("Variable not defined: "+instructionVarNames[i], Message.Level.ERROR, this));
			} else {
				daTypes[i] = variableTypeToSQLTYPE(vType);
			} 
		}
		return daTypes;
	}

	protected DADataType variableTypeToSQLTYPE(final Variable.VariableDatatype vType) 
	throws IncorrectInputException {
		if (vType == null) {return null;}
		switch (vType) {
		case DATE:
			return DADataType.DATE;
		case FLOAT:
			return DADataType.FLOAT;
		case INT:
			return DADataType.INT;
		// Mol files are passed to the database as strings.
		case MOLFILE:
			return DADataType.STRING;
		case STRING:
			return DADataType.STRING;
		case OBJECT:
			throw new IncorrectInputException(new Message("SQLTasks do not support the object datatype", Message.Level.ERROR, vType));
		}
		return null;
	}

	protected DAParameterUse[] getVariableUseDAMode() {
		DAParameterUse[] damodes = new DAParameterUse[instructionVarNames.length];
		for (int i=0; i<instructionVarNames.length; i++) {
			damodes[i] = variableUseToDAMODE(instructionVarUses[i]);
		}
		return damodes;
	}

	private static DAParameterUse variableUseToDAMODE (final VariableUse vUse) {
		// PARAM has no case here and yields null.
		switch (vUse) {
		case INPUT:
			return DAParameterUse.IN;
		case OUTPUT:
			return DAParameterUse.OUT;
		case INOUTPUT:
			return DAParameterUse.INOUT;
		}
		return null;
	}

	/**
	 * <p>SQL tasks always return true.</p>
	 * @return true
	 */
	@Override
	public boolean isSQLTask() {
		return true;
	}

}
