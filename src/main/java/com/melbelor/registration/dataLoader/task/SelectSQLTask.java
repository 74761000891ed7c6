/*
 * Runs a select statement for each record. The constructor builds a Selecter from the statement
 * text and the types of its non-output variables. executeInstruction binds the input values in
 * order, expects at most one row, and copies its fields left to right into the OUTPUT and INOUTPUT
 * variables, dates as dates and everything else as strings. A missing row counts as failure only
 * when the outputRequired setting asks for a result.
 */
package com.melbelor.registration.dataLoader.task;

import com.melbelor.io.dataAccess.AbstractSQLRunner;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.DADataType;
import com.melbelor.io.dataAccess.DAError;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.registration.dataLoader.data.Variable;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;

public class SelectSQLTask extends AbstractSQLTask {
	/**
	 * Only used to identify SQL statement
	 */
	final static Pattern	SIGN_PAT = Pattern.compile(
												   "^select\\s",
												   Pattern.CASE_INSENSITIVE);

	/**
	 * Created once in the constructor and reused for every execution until close.
	 */
	protected Selecter						selecter = null;

	SelectSQLTask(Element taskElem, ConnectionWrapper con, DataMap variables) throws IncorrectInputException {
		super(taskElem);

		// Markers are replaced using an empty string as the replacement text.
		String executionInstruction = replaceVariableNames("");

		DADataType[] daTypes = getInVariableDATypes(variables);

		createParamNameLists();

		SQLStatement stmt = SQLStatement.createStatement(executionInstruction, daTypes,
																		null);
		try {
			selecter = Selecter.factory(con, stmt);
		} catch (DAError e) {
			Message m = new Message("Instruction is not executable: " + e.getMessage(), Message.Level.ERROR,
											taskElem);
			throw new IncorrectInputException(m, e);
		}
	}

	/**
	 * Types are collected only for INPUT and INOUTPUT variables, in declaration order, matching
	 * the values executeInstruction passes to select.
	 */
	private DADataType[] getInVariableDATypes(DataMap vars)	throws IncorrectInputException
	{
		// Make a list of input variables
		List<DADataType> daTypeList = new ArrayList<>();

		for(int i=0; i<instructionVarNames.length; i++)
		{
			if (instructionVarUses[i] != VariableUse.OUTPUT)
			{
				Variable.VariableDatatype vType = vars.getVariableType(instructionVarNames[i]);
				daTypeList.add(variableTypeToSQLTYPE(vType));
			}
		}
		return daTypeList.toArray(new DADataType[daTypeList.size()]);
	}


	@Override
	public boolean executeInstruction(DataMap dataMap)
								throws IncorrectInputException {
		assert(selecter != null): "SelectSQLTask.execute(): Selecter is not initiated.";

		recordHasBeenSet = false;

		ArrayList<Object> inObj = new ArrayList<>();

		boolean allInputNotNull = true;
		for(int i=0; i<instructionVarNames.length; i++) {
			if(instructionVarUses[i] != VariableUse.OUTPUT) {
				Variable var = dataMap.getVariableCopy(instructionVarNames[i]);
				if(var.getValue() == null)
					allInputNotNull = false;
				inObj.add(var.getValue());
			}
		}

		if(printVariableValues)
			printInVariableValues(getName(), dataMap);

		boolean hasRec = false;
		try {
			hasRec = selecter.select(inObj.toArray(new Object[inObj.size()]));
		} catch (DAError e) {
			try {
				selecter.checkConnection();
			} catch (SQLException e2) {
				// A broken connection closes the selecter and aborts with an Error; otherwise the
				// failure is reported as bad input.
				AbstractSQLRunner.close(selecter);
				throw new Error(e);
			}
			String s = instruction + "\nProblems executing the above instruction."
												+ " Could be datatype mismatch or incorrect column/table name. "
												+ " Contact the administrator of the loading program. \n"
												+ e.getMessage();
			Message m = new Message(s, Message.Level.ERROR, this);
			throw new IncorrectInputException(m, e);
		}

		if(hasRec) {
			Record rec = selecter.next();

			StringBuilder sb = new StringBuilder();
			if(name != null)
				sb.append(name).append(":\n");
			boolean isOK = true;
			// pos counts record fields and advances only when a field is stored, while i runs over
			// all variables; e.g. a(in), b(out), c(inout) read b from field 0 and c from field 1.
			int pos = 0;
			for(int i = 0;i < instructionVarNames.length;i++) {
				if(instructionVarUses[i] != VariableUse.INPUT) {
					try {
						// Too few fields are reported instead of failing on an index, with a hint
						// that only the first select of a union carries the markers.
						if(pos >= rec.getNFields()) {
							isOK = false;
							sb.append(String.format(
									"SQL statement returned only %d fields," + " but %s expected.\n  Note "
											+ "in union only first select needs  $varNames.\n",
									rec.getNFields(),
									instructionVarNames[i]));

						} else {
							recordHasBeenSet = true;
							Object o = rec.getObject(pos);
							// Timestamp and Date values are stored through getDate; everything
							// else goes in as a string.
							if(o instanceof Timestamp || o instanceof Date)
								dataMap.putVariable(instructionVarNames[i], rec.getDate(pos++));
							else
								dataMap.putVariableValue(instructionVarNames[i], rec.getString(pos++));
						}
					} catch (IncorrectInputException e) {
						isOK = false;
						sb.append(instructionVarNames[i]).append(" -\n\t").append(e.getMessage())
								.append("\n");
					}
				}
			}

			if(!isOK) {
				sb.insert(0, getName() + ": Problem storing the output data value.\n");
				Message m = new Message(sb.toString(), Message.Level.ERROR, this);
				throw new IncorrectInputException(m);
			}

			// Checked after the first row is stored, so a second row still raises an error naming
			// the task.
			if(selecter.hasNext()) {
				sb.append(getName() + ": There are more than one result returned.");
				Message m = new Message(sb.toString(), Message.Level.ERROR, this);
				throw new IncorrectInputException(m);
			}
		} else if((outputRequired == DLConfigConstants.TaskResultRequired.Y)
				|| ((outputRequired == DLConfigConstants.TaskResultRequired.IF_INPUT_NOT_NULL) && allInputNotNull))
			return false;
		// Reached after a stored row, or when no row came and outputRequired allows it, e.g.
		// IF_INPUT_NOT_NULL with a null input.
		return true;
	}


	@Override
	public void close()
	{
		selecter.close();
	}


}
