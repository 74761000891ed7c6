/*
 * Runs a statement starting with declare, begin or { against the database. The constructor
 * replaces the variable markers, validates the text and builds a Caller from the DataMap types and
 * the parameter modes. Each executeInstruction passes INPUT and INOUTPUT values in declaration
 * order and copies the returned record's fields, by position, into the OUTPUT and INOUTPUT
 * variables. A broken connection ends loading with an Error, while other failures become
 * IncorrectInputException.
 */
package com.melbelor.registration.dataLoader.task;

import com.melbelor.io.dataAccess.AbstractSQLRunner;
import com.melbelor.io.dataAccess.Caller;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.DADataType;
import com.melbelor.io.dataAccess.DAError;
import com.melbelor.io.dataAccess.DAParameterUse;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.registration.dataLoader.data.Variable;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;

public class ProcedureSQLTask extends AbstractSQLTask
{
	/**
	 * Only used to identify SQL statement
	 */
	final static Pattern	SIGN_PAT	= Pattern.compile(
			"^(declare\\s|begin\\s|\\{)",
			Pattern.CASE_INSENSITIVE);

	private Caller			caller		= null;
	private ConnectionWrapper		dbCon;
	final String			executionInstruction;

	ProcedureSQLTask(Element procedureElem, ConnectionWrapper con, DataMap vars)
			throws IncorrectInputException
	{
		super(procedureElem);

		// Markers are replaced using ? as the replacement text.
		executionInstruction = replaceVariableNames("?");

		createParamNameLists();

		try {
			Caller.validateSQL(executionInstruction);
		} catch (SQLException e) {
			Message m = new Message("Instruction is not executable: " + e.getMessage(),
					Message.Level.ERROR, procedureElem);
			throw new IncorrectInputException(m, e);
		}

		// Must be set before createExecutable, which hands it to Caller.factory.
		dbCon = con;
		try {
			createExecutable(vars);
		} catch (DAError e) {
			Message m = new Message("Instruction is not executable: " + e.getMessage(),
					Message.Level.ERROR, this);
			throw new IncorrectInputException(m, e);
		}
	}

	private void createExecutable(DataMap dataMap)
			throws DAError, IncorrectInputException
	{
		DAParameterUse[] damodes = getVariableUseDAMode();

		DADataType[] daTypes = getVariableDATypes(dataMap);
		SQLStatement stmt = SQLStatement.createStatement(executionInstruction,
				daTypes, damodes);
		caller = Caller.factory(dbCon, stmt);
	}

	@Override
	public boolean executeInstruction(DataMap dataMap) throws IncorrectInputException
	{
		assert (dbCon != null) : "ProcedureSQLTask.execute(): "
				+ "ConnectionWrapper is not initiated.";

		Record dataAccessRec;

		recordHasBeenSet = false;

		// Turns false once any input value is null; used with IF_INPUT_NOT_NULL below.
		boolean allInputNotNull = true;
		List<Object> inPuts = new ArrayList<>();
		List<String> outVarNames = new ArrayList<>();

		for(int i = 0;i < instructionVarNames.length;i++)
		{
			Variable var = dataMap.getVariableCopy(instructionVarNames[i]);

			// INOUTPUT variables land in both lists: their value is sent and the result is read
			// back.
			if(instructionVarUses[i] != VariableUse.OUTPUT)
			{
				if(var.getValue() == null)
					allInputNotNull = false;
				inPuts.add(var.getValue());

			}
			if(instructionVarUses[i] != VariableUse.INPUT)
				outVarNames.add(instructionVarNames[i]);
		}

		if(printVariableValues)
			printInVariableValues(getName(), dataMap);

		try {
			dataAccessRec = caller.call(inPuts.toArray(new Object[inPuts.size()]));
		} catch (DAError e) {
			try {
				// After a failed call the connection is checked; if it is broken the caller is
				// closed and an Error stops loading instead of reporting a data problem.
				caller.checkConnection();
			} catch (SQLException e2) {
				AbstractSQLRunner.close(caller);
				throw new Error(e);
			}

			String s = instruction + "\n Problems executing the above instruction."
				+ " Could be datatype mismatch, incorrect column/table name"
				+ " or insert/update data violate database constraints."
				+ " Contact the administrator of the loading program.";
			Message m = new Message(s, Message.Level.ERROR, this);
			throw new IncorrectInputException(m, e);
		}

		// No record counts as failure for Y always, and for IF_INPUT_NOT_NULL only when every
		// input was non-null; one null input skips this return.
		if((dataAccessRec == null)
				&& ((outputRequired == DLConfigConstants.TaskResultRequired.Y)
						|| ((outputRequired == DLConfigConstants.TaskResultRequired.IF_INPUT_NOT_NULL) && allInputNotNull)))
			return false;

		// Save the output variables.

		StringBuilder sb = new StringBuilder();
		if(getName() != null)
			sb.append(getName()).append(":\n");

		boolean isOK = true;
		for(int i = 0;i < outVarNames.size();i++)
		{
			recordHasBeenSet = true;
			try {
				// Field i belongs to the i-th output variable; each value is read as a string, and
				// failures are collected so all faulty outputs appear in one message.
				String val = dataAccessRec.getString(i);
				dataMap.putVariableValue(outVarNames.get(i), val);
			} catch (IncorrectInputException e) {
				isOK = false;
				sb.append(outVarNames.get(i)).append(" -\n\t")
						.append(e.getMessage()).append("\n");
			}
		}

		if(!isOK) {
			sb.insert(0, "Problem storing the output data value.\n");
			Message m = new Message(sb.toString(), Message.Level.ERROR, this);
			throw new IncorrectInputException(m);
		}

		return isOK;
	}

	@Override
	public void close()
	{
		caller.close();
	}
}
