/*
 * Turns a task element whose text is a Groovy script into a runnable task. The constructor reads
 * the expectStatus and connectionVarName attributes, strips the variable markers from the script
 * text and records each variable's name and use, then appends an addMessages helper and compiles
 * the script. All configuration problems are collected and thrown together in one
 * IncorrectInputException. executeInstruction builds a fresh Binding from the DataMap inputs and
 * the optional connection, runs the script, checks its return value against expectStatus, and
 * converts output variables back into the DataMap by their declared type.
 */
package com.melbelor.registration.dataLoader.task;

import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.registration.dataLoader.data.Variable;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.control.CompilationFailedException;
import org.jdom.Element;

/**
 * Represents a task to perform something via a groovy script. Variables in the
 * script are written as $name (input), $&gt;name (output) or $&lt;&gt;name
 * (input and output); an escaped \$ is kept as a literal $.
 * 
 * The script can ask for the database connection by the connectionVarName
 * attribute.
 *
 */
public class GroovyTask extends AbstractTask
{
	/**
	 * Binding name under which the script's addMessages stores its messages.
	 */
	private final static String	GROOVYMesseageListOutputName	= "_DLInternalMessgeMList";

	/**
	 * Compiled script classes keyed by script text, shared by all GroovyTask instances and safe
	 * for concurrent access.
	 */
	private final static ConcurrentHashMap<String, Class<? extends Script>>	SCRIPTCash	= new ConcurrentHashMap<String, Class<? extends Script>>(100);

	/**
	 * Script instance owned by this task; its binding is replaced on every executeInstruction
	 * call.
	 */
	final private Script				groovyScript;

	private final ConnectionWrapper	con;

	/**
	 * If null the return value is not checked, otherwise the script must
	 * return this value for the task to succeed.
	 */
	private Boolean			expectStatus	= null;

	/**
	 * Binding name under which the connection is handed to the script, or null when the element
	 * has no connectionVarName attribute; no script variable may use the same name.
	 */
	final private String	groovyConnectionVarName;

	GroovyTask(Element groovyTaskElem, ConnectionWrapper con)
			throws IncorrectInputException
	{
		super(groovyTaskElem);
		this.con = con;

		Script script = null;

		List<Message> errorList = new ArrayList<>();
		String tmpString;

		// An unknown value is collected as an error rather than thrown, so every problem of the
		// element is reported at once; "none" leaves the status unchecked.
		tmpString = groovyTaskElem.getAttributeValue("expectStatus");
		if(tmpString != null) {
			if(tmpString.equals("true")) {
				expectStatus = true;
			} else if(tmpString.equals("false")) {
				expectStatus = false;
			} else if(tmpString.equals("none")) {
				expectStatus = null;
			} else {
				tmpString += ": Unknown flag for result requirement. "
						+ "Expect expectStatus=[true|false].";
				errorList.add(new Message(tmpString, Message.Level.ERROR, groovyTaskElem));
			}

			// A checked status needs an errorText of at least two characters to report a failure;
			// an unknown flag leaves expectStatus null and skips this check.
			if((expectStatus != null) && ((errorText == null) || (errorText.length() < 2))) {
				tmpString = "Error messages needed for failed task performance.";
				errorList.add(new Message(tmpString,
						Message.Level.ERROR, groovyTaskElem));
			}
		}

		tmpString = groovyTaskElem.getAttributeValue("connectionVarName");
		if(tmpString == null) {
			groovyConnectionVarName = null;
		} else {
			groovyConnectionVarName = tmpString;
		}

		List<String> varNameList = new ArrayList<>();
		List<VariableUse> varUseList = new ArrayList<>();

		// varPat finds every marker; inVarPat and outVarPat then tell $name (input) from $>name
		// (output), and anything else is $<>name. For example "$<>count" has no letter right after
		// a $ and no $>, so neither matches and it becomes INOUTPUT.
		final Pattern varPat = Pattern.compile("\\$(>|<>)?[a-zA-Z_][a-zA-Z_0-9]*");
		final Pattern inVarPat = Pattern.compile("\\$[a-zA-Z_][a-zA-Z_0-9]*");
		final Pattern outVarPat = Pattern.compile("\\$>[a-zA-Z_][a-zA-Z_0-9]*");
		// Escaped \$ is hidden behind the placeholder first so varPat cannot take it for a
		// variable marker; it is turned back into $ after the markers are stripped.
		final String tmpStr = instruction.replaceAll("\\\\\\$", DOLLAR_SIGN_PLACEHOLDER);

		final StringBuffer stringBuff = new StringBuffer(tmpStr.length());
		final Matcher varMatch = varPat.matcher(tmpStr);
		final Map<String, Integer> varCounts = new HashMap<String, Integer>();

		while(varMatch.find()) {
			String var = varMatch.group();
			String varName = var.replaceAll("\\$(>|<>)?", "");
			if(varName.equals(groovyConnectionVarName)) {
				errorList.add(new Message("Collision of varname with connectionName: "
						+ varName,
						Message.Level.ERROR, null));
			}
			if(varName.equals(GROOVYMesseageListOutputName)) {
				errorList.add(new Message("Collision of varname with internal name: "
						+ GROOVYMesseageListOutputName,
						Message.Level.ERROR, null));
			}

			// Only the first occurrence of a name fixes its use; a later $>x after $x is still
			// treated as INPUT.
			if(!varCounts.containsKey(varName)) {
				varCounts.put(varName, 1);
				varNameList.add(varName);
				if(inVarPat.matcher(var).find())
					varUseList.add(VariableUse.INPUT);
				else if(outVarPat.matcher(var).find())
					varUseList.add(VariableUse.OUTPUT);
				else
					varUseList.add(VariableUse.INOUTPUT);
			}
			// The marker is replaced by the bare name; appendReplacement treats $ and backslash
			// specially, but these names only hold letters, digits and underscores.
			varMatch.appendReplacement(stringBuff, varName);
		}
		varMatch.appendTail(stringBuff);

		instructionVarNames = varNameList.toArray(new String[varNameList.size()]);
		instructionVarUses = varUseList.toArray(new VariableUse[varUseList.size()]);

		setTaskVariables(varNameList, varUseList, valSetParamMap);

		String executionInstruction = stringBuff.toString().replaceAll(DOLLAR_SIGN_PLACEHOLDER,
				"\\$");

		// The helper lets the script call addMessages(msgs); assigning an undeclared name inside a
		// script method stores it in the script binding, where executeInstruction looks for it
		// after the run.
		executionInstruction += String
				.format("\n\ndef void addMessages("
						+ "com.melbelor.utility.Message[] msgs)\n"
						+ "{  %s = msgs; }\n", GROOVYMesseageListOutputName);

		createParamNameLists();

		// A class found in the cache is instantiated rather than recompiled; an instantiation
		// failure is raised as an Error, not collected as a configuration message.
		Class<? extends Script> scriptClass = SCRIPTCash.get(executionInstruction);
		if(scriptClass != null) {
			try {
				script = scriptClass.newInstance();
			} catch (Exception e) {
				throw new Error("could not instanciate copy of Script: " + getName(), e);
			}
		} else {
			try {
				GroovyShell shell = new GroovyShell();
				// The name comes from the document file name plus the task name, with characters
				// other than word characters and dots turned into underscores; e.g. base URI
				// file:/cfg/my-load.xml and name "step 1" give my_load.xml.step_1.
				String scriptName = groovyTaskElem.getDocument().getBaseURI();
				if(scriptName == null)
					scriptName = "";
				scriptName = scriptName.replaceFirst(".*[\\/]", "");
				scriptName += "." + name;
				scriptName = scriptName.replaceAll("[^\\.\\w]", "_");
				executionInstruction += " // " + scriptName;
				script = shell.parse(executionInstruction, scriptName);
				SCRIPTCash.putIfAbsent(executionInstruction, script.getClass());
			} catch (CompilationFailedException e) {
				// A compile error leaves script null, but the collected errors are then thrown, so
				// groovyScript is never assigned null.
				errorList.add(new Message(e.toString(), Message.Level.ERROR, groovyTaskElem));
			}
		}
		if(errorList.size() > 0)
			throw new IncorrectInputException(errorList
					.toArray(new Message[errorList.size()]));

		this.groovyScript = script;
	}

	@Override
	public boolean isSQLTask()
	{
		return false;
	}

	@Override
	boolean executeInstruction(DataMap dataMap)
			throws IncorrectInputException
	{
		recordHasBeenSet = false;
		boolean success = false;

		// A new Binding per run keeps values from the previous record out of this one.
		Binding binding = new Binding();

		/**
		 * Set input variables to groovyScriptBinding.
		 * The variable name with all escape characters removed.
		 */
		for(int i = 0;i < instructionVarNames.length;i++) {
			String varName = instructionVarNames[i];
			VariableUse varUse = instructionVarUses[i];
			if((varUse == VariableUse.INPUT) || (varUse == VariableUse.INOUTPUT)) {
				binding.setVariable(varName, dataMap.getVariableCopy(varName)
						.getValue());
			}
		}

		if(groovyConnectionVarName != null) {
			// Bound after the variables; the constructor rejects any variable of the same name, so
			// it cannot be overwritten.
			binding.setVariable(groovyConnectionVarName, con);
		}

		if(printVariableValues)
			printInVariableValues(getName(), dataMap);

		groovyScript.setBinding(binding);

		Object ret;
		try {
			// Any Throwable from the script, Errors included, is wrapped in an
			// IncorrectInputException naming this task.
			ret = groovyScript.run();
		} catch (Throwable e) {
			throw new IncorrectInputException(new Message(getName()
					+ ": " + e.getMessage(), Message.Level.ERROR, this), e);
		}

		// With expectStatus set the script must return a Boolean; a non-matching Boolean only
		// makes the result false, and output variables are still stored. E.g. expectStatus false
		// and a returned false give success true.
		if(expectStatus != null) {
			if((ret == null) || (!(ret instanceof Boolean))) {
				String s = getName() + ": Script did not return a boolean or a null.";
				throw new IncorrectInputException(new Message(s, Message.Level.ERROR, this));
			} else if(((Boolean) ret).booleanValue() == expectStatus.booleanValue()) {
				success = true;
			}
		} else {
			success = true;
		}

		var msgList = new ArrayList<Message>();
		// Move result to dataMap.
		for(int i = 0;i < instructionVarNames.length;i++) {
			String varName = instructionVarNames[i];
			VariableUse varUse = instructionVarUses[i];

			if((varUse == VariableUse.OUTPUT) || (varUse == VariableUse.INOUTPUT)) {
				// Set as soon as any output variable exists, even if its value then turns out
				// missing or incompatible.
				recordHasBeenSet = true;

				Variable.VariableDatatype varType = dataMap.getVariableType(varName);
				Object groovyVar = null;
				try {
					// Reading a never-assigned variable throws MissingPropertyException; it is
					// reported and the remaining outputs are still processed.
					groovyVar = binding.getVariable(varName);
				} catch (MissingPropertyException e) {
					msgList.add(new Message("Script " + getName()
							+ " executed but no value has been assigned to variable "
							+ varName, Message.Level.ERROR, this));
					continue;
				}

				try {
					// Conversion by declared type: INT keeps longValue, so 3.7 becomes 3; FLOAT
					// goes through toString, so Double 0.1 becomes BigDecimal 0.1; DATE turns
					// java.util.Date into java.sql.Date; MOLFILE needs a String; OBJECT takes
					// anything; other pairs, such as INT with a String, are reported as
					// incompatible.
					if(groovyVar == null)
						dataMap.putVariable(varName, null);
					else if(varType == Variable.VariableDatatype.STRING)
						dataMap.putVariable(varName, groovyVar.toString());
					else if((varType == Variable.VariableDatatype.INT) && (groovyVar instanceof Number))
						dataMap.putVariable(varName, new Long(
								((Number) groovyVar)
										.longValue()));
					else if((varType == Variable.VariableDatatype.FLOAT) && (groovyVar instanceof Number)) {
						if(groovyVar instanceof BigDecimal)
							dataMap.putVariable(varName, groovyVar);
						else
							dataMap.putVariable(varName, new BigDecimal(
									((Number) groovyVar)
											.toString()));
					} else if(varType == Variable.VariableDatatype.DATE) {
						if(groovyVar instanceof Date)
							dataMap.putVariable(varName, groovyVar);
						else if(groovyVar instanceof java.util.Date) {
							java.util.Date myDate = (java.util.Date) groovyVar;
							dataMap.putVariable(varName, new Date(myDate
									.getTime()));
						} else if(groovyVar != null)
							msgList
									.add(new Message(getName()
											+ ": Incompatible types for variable:"
											+ varName + " expected " + varType
											+ " is " + groovyVar.getClass()
													.toString(),
											Message.Level.ERROR, this));
					} else if((varType == Variable.VariableDatatype.MOLFILE)
							&& (groovyVar instanceof String))
						dataMap.putVariable(varName, groovyVar);
					else if(varType == Variable.VariableDatatype.OBJECT)
						dataMap.putVariable(varName, groovyVar);
					else
						msgList
								.add(new Message(getName()
										+ ": Incompatible types for variable:"
										+ varName + " expected " + varType
										+ " is " + groovyVar.getClass()
												.toString(),
										Message.Level.ERROR, this));
				} catch (IncorrectInputException e) {
					// DataMap errors are prefixed with the task name and collected with the other
					// messages.
					for (Message orgMsg : e.getMessages()) {
						Message msg = new Message(getName() + ":"
								+ orgMsg.getText(), orgMsg.getLevel(), orgMsg
										.getReference());
						msgList.add(msg);
					}
				}
			}
		}

		// The script can create messages as well.
		if(binding.getVariables().containsKey(GROOVYMesseageListOutputName)) {
			Message[] grvMsg = (Message[]) binding
					.getVariable(GROOVYMesseageListOutputName);
			if(grvMsg != null)
				for (Message gMsg : grvMsg) {
					Message msg = new Message(getName() + ":" + gMsg.getText(),
							gMsg.getLevel(), gMsg.getReference());
					msgList.add(msg);
				}
		}

		// Any message, whatever its level and whether from conversion or from the script, makes
		// the call throw instead of returning.
		if(msgList.size() > 0) {
			throw new IncorrectInputException(msgList.toArray(new Message[msgList
					.size()]));
		}

		return success;
	}

	@Override
	public void close()
	{
		// There is nothing to close; the connection is owned by the caller.
	}

	@Override
	public boolean outcomeExpectationIsSet()
	{
		// True only when expectStatus was given as true or false.
		if(expectStatus == null)
			return false;
		else
			return true;
	}
}
