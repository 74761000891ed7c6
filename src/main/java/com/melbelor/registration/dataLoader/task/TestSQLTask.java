package com.melbelor.registration.dataLoader.task;

import com.melbelor.io.dataAccess.AbstractSQLRunner;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.DAError;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.registration.dataLoader.data.Variable;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.SQLException;
import java.util.ArrayList;

import org.jdom.Element;

/** Class TestSQLTask acts almost like {@link SelectSQLTask}, with one
 *  important exception: the sql instruction must return at least one value,
 *  otherwise this will be interpreted as false.
 *  The sql instruction may return more than one record, which will
 *  be handled as multiple independent records.
 * 
 *  <strong>Implementation notes:</strong> In theory the executionInstruction
 *	could be instantiated in the construction, and then dynamically changed
 *	by assigning each variable one value at a time. Assuming the sql engine
 *	optimizes statements, this would be quicker than creating a new statement
 *	for data item (a rule of thumb is that a sql statement with more than
 *	three assignments enter the least recently used part of the cache, and
 *	they must then be compiled again). However, somehow we could think of no
 *	way to check if any of the values were null, something we need to be able
 *	to know. Consider a rule where the result of task 1 is input of task T,
 *	and if the result of task 1 is zero, the rule is stopped. If we don't know
 *	whether the task T is instantiated with at least one parameter being null,
 *	then we can not
 *	know if the value 0 from tasl 1 caused no output or if it truly was empty
 *	(for example a person with no bank account). This is set for a later
 *	phase, moving
 *	this class to handle arbitrary many records does not affect the essence
 *	of this class and is only done if and when there is a need.
 *
 *  Extends AbstractTask to be used for variable assignment.
 *  @see                AbstractTask
 */

public class TestSQLTask extends SelectSQLTask
{
       ///-- constructor -------------------------------------------------//

	/** Contructor. It must be a sql
	 *  instruction that can be instantiated at creation.
	 *
	 *	@param		tstSqlEle	A task element as parsed from the xml-file
	 *	@param		con			connection to be used for all
	 * 							sql-instructions in this rule
	 *	@param		dataMap		data map used in this task
	*/
	public TestSQLTask(Element tstSqlEle, ConnectionWrapper con,
										DataMap dataMap) 
											throws IncorrectInputException
	{
		super(tstSqlEle, con, dataMap);
	}

	///-- implementation ----------------------------------------------//

	/** Creates and object array with the input variables,
	 *  passes them to the selecter, executes the SQLStatement,
	 *  and returns the output in a two dimension array; an array of strings
	 *  for each record the statement returned. <p>
	 * 
	 *	@param	dataMap		data map holding the input variables
	 *  @return  The returned records, each as an array of strings
     *  @throws IncorrectInputException  if database error occur, or if no
	 *  			records were returned and output is required
	 */

    public String[][] executeTestSql(DataMap dataMap)
                                            throws IncorrectInputException
	{
		// The selecter is built by the superclass constructor. This assert runs only when
		// assertions are enabled, so a null selecter otherwise fails at the select call.
		assert(selecter != null):
					"TestSQLTask.execute(): Selecter is not initiated.";

		ArrayList<Object> inObj = new ArrayList<Object>();  
		boolean allInputNotNull = true;

		// Parameters are bound in the order of instructionVarNames, which must match the
		// placeholder order in the instruction.
		for(int i = 0; i < instructionVarNames.length; i++)
		{
			// OUTPUT variables receive results and are not bound as input parameters.
			if( instructionVarUses[i] != AbstractTask.VariableUse. OUTPUT )
			{
				// this is an in-variable
				Variable var = dataMap.getVariableCopy(instructionVarNames[i]);
				// A single null input is enough to relax the IF_INPUT_NOT_NULL rule below.
				if( var.getValue() == null )
					allInputNotNull = false;
				// Null values are still added so that later parameters keep their positions.
				inObj. add( var.getValue());
			}
		}

		if( printVariableValues )
			this.printInVariableValues(getName(), dataMap);

		// execute instruction
        ArrayList<String[]> recList = 
					new ArrayList<String[]>();
		try
		{
			selecter. select( inObj. toArray( 
									new Object[inObj. size()]));
		}
		catch (DAError e)
		{
			// check if the connection still is ok. If not, close the
			// selecter and abort the operation.
			try {selecter. checkConnection();}
			catch (SQLException e2)
			{
				// When the connection itself is lost, the selecter is closed and the whole
				// operation is aborted with an Error rather than reported as bad input.
				AbstractSQLRunner.close(selecter);
				throw new Error(e);
			}
			// The connection still works, so the instruction or its data is at fault and is
			// reported to the user as an input error.
			String s = instruction + 
                "\nProblems executing the above instruction." +
				" Could be datatype mismatch or incorrect column/table name. " +
				" Contact the administrator of the loading program. \n"
										+ e. getMessage();
			Message m = new Message ( s, Message. Level. ERROR, this );
			throw new IncorrectInputException ( m, e );
		}
		// Every returned row is kept, each copied field by field into its own string array.
		while( selecter.hasNext() )
		{
			Record rec = selecter.next();
			String[] vals = new String[rec.getNFields()]; 
			for( int i = 0; i < rec.getNFields(); i++ )
				vals[i] = rec.getStrg(i);
			recList. add(vals);
		}

		// An empty result is an error when output is required (Y), or when it is IF_INPUT_NOT_NULL
		// and every input is non-null. For example, under IF_INPUT_NOT_NULL with one null input
		// and zero rows, an empty array is returned.
		if( recList. size() == 0 && 
			(outputRequired == DLConfigConstants.TaskResultRequired.Y ||
				(outputRequired == DLConfigConstants.TaskResultRequired. IF_INPUT_NOT_NULL &&
				 allInputNotNull ))     )
		{
			String s = "No values returned and output is required";
			Message m = new Message( s, Message.Level.ERROR, this );
			throw new IncorrectInputException( m );
		}
		else
		{
            // With no rows and no output required, this returns an empty array, never null.
            return recList.toArray( new String[recList.size()][] );
		}
	} // execute
}
