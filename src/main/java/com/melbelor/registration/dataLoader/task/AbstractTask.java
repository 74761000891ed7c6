/*
 * Shared base for data-loader tasks: the constructor reads the instruction text, printing flag,
 * optional value sets, error text and load mode from a task element, collecting all problems into
 * one IncorrectInputException. execute runs the subclass's executeInstruction either once or once
 * per value set; for each set it first writes the set's input values into the data map and
 * afterwards copies output parameters back to the variables the set names. Error texts are filled
 * from the data map or the current set when an instruction fails, and elapsed time accumulates
 * across calls.
 */
package com.melbelor.registration.dataLoader.task;

import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.registration.dataLoader.data.Variable;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Comment;
import org.jdom.Element;

public abstract class AbstractTask implements TaskInterface {
	static final String DOLLAR_SIGN_PLACEHOLDER = "#d#";
	
    /**
     * PARAM marks a variable whose value comes from the value sets rather than from the data map.
     */
    public enum VariableUse {INPUT, OUTPUT, INOUTPUT, PARAM};

    protected boolean   recordHasBeenSet = false;
	protected final boolean printVariableValues;

	final String            instruction;
	/**
	 * Filled through replaceVariableNames; instructionVarUses is parallel to it, with one entry
	 * per occurrence in the instruction.
	 */
	String[] instructionVarNames;
	VariableUse[] instructionVarUses;

	// valueSet handling
	final int valueSetCount;
	String[] inVarParamNames = null;
	String[] outVarParamNames = null;
	/**
	 * Maps each parameter named in the first value set to its values, one array slot per set; null
	 * when the task has no value sets.
	 */
	Map<String, String[]> valSetParamMap = null;
	
	String[]   taskVarNames;
	VariableUse[]  taskVarUses;
	
	String   errorText = null;
	String[] errTextVarNames;
	VariableUse[]  errTextVarUses;
	
	DLConfigConstants.DLLoadMode loadMode = null;
	String                   name = null;

	private long totalElapsedTime;

	private static final String ERR_UnknownParam =  " - Error: Unknown parameter. ";

	/**
	 * used by subclasses. 
	 * 
	 * @param taskEle
	 * 
	 * @throws IncorrectInputException
	 */
	AbstractTask(final Element taskEle) throws IncorrectInputException {
		List<Message> msgs = new ArrayList<Message>();
		String s = taskEle.getTextTrim();
		if (s == null) {
			instruction = null;
			s = "Instruction is required.";
			msgs.add(new Message(s, Message.Level.ERROR, taskEle));
		} else {
			instruction = s;
		}
		if ("y".equals(taskEle.getAttributeValue("printVariableValues"))) {
			printVariableValues = true;
		} else {
			printVariableValues = false;
		}

		valSetParamMap = compileValueSets(taskEle, msgs);
		if (valSetParamMap == null) {
			valueSetCount = 0;
		} else {
			Iterator<String[]> paramValuesIt = valSetParamMap.values().iterator();
			// Every array is created with one slot per set element, so any one of them gives the
			// set count.
			valueSetCount = paramValuesIt.next().length;
		} 
		
		Element child = taskEle.getChild("error");
		if (child != null) {
			errorText = child.getAttributeValue("text");
		}
		// Only $name forms in the error text are recorded; their uses are PARAM or INPUT depending
		// on whether the name is a value-set parameter.
		errTextVarNames = compileErrorTextVarNames(errorText);
		errTextVarUses  = compileErrorTextVarUses (errTextVarNames, valSetParamMap);

		s = taskEle.getAttributeValue("loadMode");
		if (s == null) {
			loadMode = DLConfigConstants.DLLoadMode.ALL;
		} else {
			final DLConfigConstants.DLLoadMode mode = DLConfigConstants.toDLLoadMode(s);
			if (mode == null) {
				s = s+": Unknown mode for tasks. Expect "+"loadMode"+"=[" + DLConfigConstants.DLLoadMode.NEW.toString() 
				+ "|" + DLConfigConstants.DLLoadMode.UPDATE.toString()+"|" + DLConfigConstants.DLLoadMode.ALL.toString()+"(default)].";

				msgs.add(new Message(s, Message.Level.ERROR, taskEle));
			} else {
				loadMode = mode;
			}
		}
		name = taskEle.getAttributeValue("name");

		if (msgs.size() > 0) {
			throw new IncorrectInputException(msgs.toArray(new Message[msgs.size()]));
		}
	}

	/**
	 * Derives the variable list reported for the task: without value sets it is the instruction's
	 * list; otherwise each parameter becomes PARAM and is followed by every variable its set
	 * values refer to, carrying the instruction's use. Example: p used as INPUT with values ["a",
	 * "$x"] gives names [p, x] and uses [PARAM, INPUT].
	 */
	protected void setTaskVariables(final List<String> instructionVarNameList, final List<VariableUse> instructionVarUseList, final Map<String, String[]> valueSetMap) {
		if (valueSetMap == null) {
			taskVarNames = instructionVarNameList.toArray(new String[instructionVarNameList.size()]);
			taskVarUses   = instructionVarUseList.toArray(new VariableUse[instructionVarUseList.size()]);
			return;
		}

		List<String>          taskVarNamList  = new ArrayList<String>(instructionVarNameList.size());
		List<VariableUse> taskVarUseList   = new ArrayList<VariableUse>();
		Pattern varPat     = Pattern.compile("\\$(>|<>)?[a-zA-Z_][a-zA-Z_0-9]*");
		
		for (int i=0; i<instructionVarUseList.size(); i++) {
			taskVarNamList.add(instructionVarNameList.get(i));
			String[] paramValues = valueSetMap.get(instructionVarNameList.get(i));
			if (null == paramValues) {
				taskVarUseList.add(instructionVarUseList.get(i));
			} else {
				taskVarUseList.add(VariableUse.PARAM);
				// if the param values include a variable, add it
				for (String val : paramValues) {
					if (varPat.matcher(val).find()) {
						taskVarNamList.add(val.replaceAll("\\$(>|<>)?", ""));
						taskVarUseList.add(instructionVarUseList.get(i));
					}
				}
			}
		}
		taskVarNames = taskVarNamList.toArray(new String[instructionVarNameList.size()]);
		taskVarUses   = taskVarUseList.toArray(new VariableUse[instructionVarUseList.size()]);
	}

	private static String[] compileErrorTextVarNames(final String errTxt) {
		if (errTxt == null) {return null;}
		List<String>               varNameList  = new ArrayList<String>();
		Pattern      inVarPat   = Pattern.compile("\\$[a-zA-Z_][a-zA-Z_0-9]*");

		Matcher      varMatch = inVarPat.matcher(errTxt);
		while (varMatch.find()) {
			String var = varMatch.group();
			varNameList.add(var.replaceAll("\\$(>|<>)?", ""));
		}

		// Null, as for a missing text, also makes compileErrorTextVarUses return null.
		if (varNameList.size() == 0) {return null;}
		return varNameList.toArray(new String[varNameList.size()]);
	}

	private static VariableUse[] compileErrorTextVarUses(final String[] errTxtVarNames, final Map<String, String[]> paramNames) {
		if (errTxtVarNames == null) {return null;}

		Map<String, String[]> pns = paramNames;
		if (pns == null) {pns = new HashMap<String, String[]>();}

		List<VariableUse> varUseList   = new ArrayList<VariableUse>();
		for (String varNam : errTxtVarNames) {
			if (pns.containsKey(varNam)) {
				varUseList.add(VariableUse.PARAM);
			} else {
				varUseList.add(VariableUse.INPUT);
			}
		}

		return  varUseList.toArray(new VariableUse[varUseList.size()]);
	}

	/**
	 * Builds the map from parameter names to their values in each value set.
	 * 
	 * @param taskEle
	 * @param msgs collects errors for unknown parameters
	 * 
	 * @return the map, or null if the task has no value sets
	 */
	private Map<String, String[]> compileValueSets(final Element taskEle, List<Message> msgs) {
		Element valSetsEle = taskEle.getChild("valueSets");
		if (valSetsEle == null) {return null;}

		Map<String,String[]> map = new HashMap<String, String[]> ();		
		assert valSetsEle.getChildren("set") != null : "This should not happened because of the xsd check.";
		int valSetSize = valSetsEle.getChildren("set").size();;

		// ---------- get paramName-Value arrays ----------
		@SuppressWarnings("unchecked")
		Iterator<Element> vsIt = valSetsEle.getChildren("set").iterator();
		int i=0;
		while (vsIt.hasNext()) {
			Element vsEle = vsIt.next();
			assert vsEle.getChildren("param") != null : "This should not happened because of the xsd check.";
			@SuppressWarnings("unchecked")
			Iterator<Element> pIt = vsEle.getChildren("param").iterator();
			while (pIt.hasNext()) {
				Element pEle = pIt.next();
				String paramName  =  pEle.getAttributeValue("name");
				String paramVal   =  pEle.getAttributeValue("value");
				// Only the first set defines parameter names; a name that first appears in a later
				// set is reported and marked with a comment inside that set element, while a name
				// missing from a later set leaves null in that slot. Example: sets {p=a} and {p=b}
				// give p -> [a, b].
				if (i==0) {
					map.put(paramName, new String[valSetSize]);
				} 
				if (!map.containsKey(paramName)) {
					String s = "Unknown parameter"+ paramName + " in the "+(i+1)+" set.";
					msgs.add(new Message(s, Message.Level.ERROR, taskEle));
					vsEle.addContent(new Comment(ERR_UnknownParam + "(" +paramName+")"));
					vsEle.addContent("\n"); // pretty print
					continue;
				} 
				String[] vals = map.get(paramName);
				vals[i] = paramVal;
			}
			i++;
		}

		return map;
	}

	/**
	 * Splits value-set parameters by how the instruction uses them: INPUT and INOUTPUT go to the
	 * input list, OUTPUT and INOUTPUT to the output list, with one entry per occurrence. It relies
	 * on instructionVarNames being filled, so it has to run after replaceVariableNames.
	 */
	protected void createParamNameLists() {
		if (valSetParamMap == null) {return;}

		assert instructionVarNames != null : "This method should be called at the end of the instantiation."; 
		List<String> inVarParamList = new ArrayList<String>();
		List<String> outVarParamList = new ArrayList<String>();
		
		Iterator<String> paramNameIt = valSetParamMap.keySet().iterator();
		while (paramNameIt.hasNext()) {
			String paramName = paramNameIt.next();
			for (int i=0; i<instructionVarNames.length; i++) {
				String    varName = instructionVarNames[i];
				VariableUse  varUse = instructionVarUses[i]; 
				
				if (varName.equals(paramName)) {
					if (varUse == VariableUse.INOUTPUT || varUse == VariableUse.INPUT) {
						inVarParamList.add(varName);
					}
					if (varUse == VariableUse.INOUTPUT || varUse == VariableUse.OUTPUT) {
						outVarParamList.add(varName);
					}
				}
			}
		}
		inVarParamNames  = inVarParamList.toArray(new String[inVarParamList.size()]);
		outVarParamNames = outVarParamList.toArray(new String[outVarParamList.size()]);
	}

	@Override
	public String[] getErrorTextVarNames() {
		return errTextVarNames;
	}
	@Override
	public VariableUse[] getErrorTextVarUses() {
		return errTextVarUses;
	}
	
	@Override
	public String[] getTaskVariables() {
		return taskVarNames;
	}
	
	@Override
	public VariableUse[] getTaskVariableUses() {
		return taskVarUses;
	}
	
	@Override
	public DLConfigConstants.DLLoadMode getLoadMode() {
		return loadMode;
	}
	
	/**
	 * Substitutes each $name in the error text; quoteReplacement keeps $ and backslashes in values
	 * literal, and a null value becomes empty text. Index -1 is passed only when there are no
	 * value sets, so no array is then indexed.
	 */
	private String getErrorText(final DataMap dataMap, int valueSetIndex) {
		if (errorText == null) {return null;}

		Pattern inVarPat   = Pattern.compile("\\$[a-zA-Z_][a-zA-Z_0-9]*");
		StringBuffer sb     = new StringBuffer(errorText.length());
		Matcher      varMatch = inVarPat.matcher(errorText);
		while (varMatch.find()) {
			String var = varMatch.group();
			String varName = var.replaceAll("\\$(>|<>)?", "");
			String value   = getReplacementText(dataMap, varName, valueSetIndex);
			if (value == null) {value = "";}  
			varMatch.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		varMatch.appendTail(sb);
		return sb.toString();
	}

	/**
	 * A value-set parameter yields its value for the given set; when that value contains $ it is
	 * read as a variable reference, with $, $> or $<> stripped. Example: "$x" gives the value of
	 * x, "abc" gives "abc". Other names read the data map directly.
	 */
	private String getReplacementText(final DataMap dataMap, final String variableName, final int valueSetIndex) {
		if (valSetParamMap == null) {
			return dataMap.getVariableCopy(variableName).getValueString();
		}
		String[]  params = valSetParamMap.get(variableName);
		if (params == null) {
			return dataMap.getVariableCopy(variableName).getValueString();
		}
		String paramValue = params[valueSetIndex];
		if (paramValue.indexOf('$') == -1) {return paramValue;}
		return dataMap.getVariableCopy(paramValue.replaceAll("\\$(>|<>)?", "")).getValueString();
	}

	/**
	 * Same lookup as getReplacementText but returns the value object, and literal set values as
	 * String.
	 */
	private Object getReplacementObject(final DataMap dataMap, final String variableName, final int valueSetIndex) {
		if (valSetParamMap == null) {
			return dataMap.getVariableCopy(variableName).getValue();
		}
		String[]  params = valSetParamMap.get(variableName);
		if (params == null) {
			return dataMap.getVariableCopy(variableName).getValue();
		}
		String paramValue = params[valueSetIndex];
		if (paramValue.indexOf('$') == -1) {return paramValue;}
		return dataMap.getVariableCopy(paramValue.replaceAll("\\$(>|<>)?", "")).getValue();
	}

	@Override
	public String getName() {
		return name;
	}
	
	/** {@inheritDoc}
	 * @see com.melbelor.registration.dataLoader.task.TaskInterface#execute(com.melbelor.registration.dataLoader.data.DataMap)
	 */
	@Override
	public Message[] execute(final DataMap dataMap)
	throws IncorrectInputException {
		long startTime = System.currentTimeMillis();
		if (valSetParamMap == null) {
			// Timing is printed only on success and only with printVariableValues set.
			if (executeInstruction(dataMap) == true) {
				recordElapsedTime(startTime);
				if (printVariableValues) {
					System.err.printf("%s Elapsed: %f\n", getName(), (double) (System.currentTimeMillis()-startTime) / 1000.0);
				}
				return null;
			} else {
				Message   msg = new Message(getErrorText(dataMap, -1), Message.Level.ERROR, getName());
				recordElapsedTime(startTime);
				return new Message[]{msg};
			}
		} 

		List<Message> msgList = new ArrayList<Message>();
		for (int i=0; i<valueSetCount; i++) {
			// pick value for variables with value set. 
			for (String paramName: inVarParamNames) {
				// Input parameters are written into the data map under their own names before each
				// run, so the instruction sees the current set's value.
				Object value = getReplacementObject(dataMap, paramName, i);
				dataMap.putVariable(paramName, value);
			}

			// A failing set does not stop the loop; its message is collected and later sets still
			// run.
			if (executeInstruction(dataMap) == false) {
				Message   msg = new Message(getErrorText(dataMap, i), Message.Level.ERROR, getName());
				msgList.add(msg);
			}

			// Output copying happens only when recordHasBeenSet is true; each output parameter's
			// value goes to the variable named by this set's value, e.g. q with set values ["$r1",
			// "$r2"] fills r1 on the first pass.
			if (recordHasBeenSet) {
				// update the dataMap
				for (String paramName: outVarParamNames) {
					String paramValue = valSetParamMap.get(paramName)[i];
					Object value = dataMap.getVariableCopy(paramName).getValue();
					dataMap.putVariable(paramValue.replaceAll("\\$(>|<>)?", ""), value);
				}
			}
		}

		// return messages or null
		recordElapsedTime(startTime);
		// null, not an empty array, signals that every set succeeded.
		if (msgList.size() == 0) {
			return null;
		} else {
			return msgList.toArray(new Message[msgList.size()]);
		}
	}

	/**
	 * <p>
	 * The executeInstruction method (in contrast to the execute method) 
	 * only returns success or failure but not the error messages. The error 
	 * messages are generated by the execute method, which calls this method.
	 * </p>
	 * 
	 * @param dataMap
	 * @throws IncorrectInputException
	 * 
	 */
	abstract boolean executeInstruction(final DataMap dataMap) throws IncorrectInputException;

	/**
	 * Cuts a value at its first newline, carriage return or tab, e.g. "ab\ncd" becomes "ab", so
	 * each value stays one tab-separated column.
	 */
	private static final Pattern DELETE_MULTILINE = Pattern.compile("[\n\r\t].*", Pattern.DOTALL);
	/**
	 * Prints the non-output instruction variables to standard error as a line of names followed by
	 * a line of values.
	 */
	protected void printInVariableValues(String name, DataMap dataMap) {
		StringBuilder sbNames = new StringBuilder(200);
		StringBuilder sbVals  = new StringBuilder(200);
		for (int i=0; i<instructionVarNames.length; i++) {
			Variable var = dataMap.getVariableCopy(instructionVarNames[i]);
			if (instructionVarUses[i] != VariableUse.OUTPUT) {
				sbNames.append(instructionVarNames[i]).append('\t');
				Object val = var.getValue();
				String valStr = (val == null) ? "null" : val.toString();
				valStr = DELETE_MULTILINE.matcher(valStr).replaceAll("");
				sbVals.append(valStr).append('\t');
			}			
		}
		System.err.printf("%s: %s\n",name, sbNames);
		System.err.println(sbVals);
	}
	
	@Override
	public long getTotalTime() {
		return totalElapsedTime;
	}
	
	private void recordElapsedTime(long startTime) {
		// Adds milliseconds, so getTotalTime is the sum over execute calls that return normally.
		totalElapsedTime += (System.currentTimeMillis()-startTime);
	}

	
}
