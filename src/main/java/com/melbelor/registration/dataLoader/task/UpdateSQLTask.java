package com.melbelor.registration.dataLoader.task;

import com.melbelor.io.dataAccess.AbstractSQLRunner;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.DADataType;
import com.melbelor.io.dataAccess.DAError;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Updater;
import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.registration.dataLoader.data.Variable;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 *	Implements an update sql instruction in the rule base. This is a wrapper
 *	class for an Updater object.
 *
 *  Extends AbstractTask to be used for variable assigment.
 *
 *  @see                AbstractTask
 */

public class UpdateSQLTask extends AbstractSQLTask
{
	/** Used to test whether instruction starts with insert/update/delete */

    final static Pattern SIGN_PAT = 
					Pattern. compile("^(insert|update|delete)\\s",
										Pattern. CASE_INSENSITIVE);

	/** The Object that does the task */

	private Updater updater = null;

    ///-- constructor -------------------------------------------------//

	/** Creates the object from an dom task element, gets names of variables,
	 *  and creates the SQLStatement and the updater.
	 *
	 *	@param		element  task element
	 *	@param		dataMap	   data map used in this task
	 *	@param		con		   connection to the database
	 *  @throws     IncorrectInputException  if element does not represent
	 *				a valid data access instruction with this objects schema
	*/

	UpdateSQLTask ( Element element, ConnectionWrapper con, DataMap dataMap )
											throws IncorrectInputException
	{
		super ( element );
		// The instruction text must be rewritten before the statement is created, because the
		// SQLStatement is built from the returned text.
		String executionInstruction = replaceVariableNames("");
		createParamNameLists();
		// Data types are read from dataMap, so every instruction variable must already exist in
		// the map when the task is constructed.
		DADataType [] daTypes = getVariableDATypes (dataMap);

		// Any failure while building the statement or the updater, including runtime errors, is
		// turned into an IncorrectInputException. A bad instruction is therefore reported when the
		// rule is loaded.
		try
		{
			SQLStatement stmt=
                         SQLStatement.createStatement(executionInstruction, daTypes, null);
            updater = Updater.factory ( con, stmt );
		}
        catch (Throwable e)
		{
			Message m = new Message (
					"Instruction is not executable: " +
					e.getMessage(), Message.Level.ERROR, element );
			throw new IncorrectInputException ( m, e );
		}
	}

	///-- implementation ----------------------------------------------//

	/** Creates and object array with the input variables,
	 *  passes them to the updater, and executes the SQLStatement,
	 *  and returns boolean values as defined in the 
     *  {@link AbstractTask interface} unless unexpected errors occur.
	 *
	 *	@param	dataMap		A data map used in this task
     *  @return	False if no rows were changed and outputRequired is Y, or
	 *				outputRequired is IF_INPUT_NOT_NULL and no input is null;
	 *				true otherwise.
	 *
     *  @throws IncorrectInputException  if the instruction could not be
	 *  	executed
	 */

	@Override
	public boolean executeInstruction ( DataMap dataMap )
                                           throws IncorrectInputException
	{
		assert(updater != null): "UpdateSQLTask.execute(): " +
                        "Updater is not initiated.";
		recordHasBeenSet = false;
		boolean allInputNotNull = true;

		// create parameter list in the order given by rule definition

		ArrayList<Object> inObj = new ArrayList<Object>();
		// Unlike TestSQLTask, every variable is bound here, in instructionVarNames order, and
		// nulls are kept in place.
		for( int i=0; i<instructionVarNames.length; i++ )
		{
			Variable var = dataMap.getVariableCopy(instructionVarNames[i]);
			if( var.getValue() == null )
				allInputNotNull = false;
			inObj. add( var.getValue());
		}

		if( printVariableValues )
			printInVariableValues(getName(), dataMap);

		// execute instruction
		try
		{
			// The row count returned by the update decides the result below.
			int rows = updater.update(
					inObj. toArray(new Object[inObj. size()]));
			// False is returned only for zero changed rows under Y, or under IF_INPUT_NOT_NULL
			// with all inputs set. Zero rows with any null input under IF_INPUT_NOT_NULL still
			// returns true.
			if( (outputRequired == DLConfigConstants.TaskResultRequired.Y ||
				 (outputRequired == DLConfigConstants.TaskResultRequired. IF_INPUT_NOT_NULL &&
				  allInputNotNull )) &&
				 rows == 0 )
				return false;
			else
				return true;
		}
        catch (DAError e)
		{
			// check if the connection still is ok. If not, close the
			// updater and abort the operation.
			try {updater.checkConnection();}
			catch (SQLException e2)
			{
				// A lost connection closes the updater and aborts with an Error. Only a live
				// connection leads to the input error below.
				AbstractSQLRunner.close(updater);
				throw new Error(e);
			}
			String s = instruction + 
				"\n Problems executing the above instruction." +
				" Could be datatype mismatch, incorrect column/table name" +
                " or insert/update data violate database constraints." +
				" Contact the administrator of the loading program. \n"
                                + e. getMessage();
			Message m = new Message ( s, Message. Level. ERROR, this );
			throw new IncorrectInputException ( m, e );
        }
	}

	@Override
	public void close()
	{
		// This releases the updater created in the constructor.
		updater.close();
	}
}
