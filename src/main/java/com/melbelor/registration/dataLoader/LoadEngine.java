package com.melbelor.registration.dataLoader;

import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.registration.dataLoader.data.UserInput;
import com.melbelor.registration.dataLoader.task.TaskInterface;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Writer;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Execution engine for data loaders with the independent framework.
 */
public class LoadEngine {

	private ConnectionWrapper con;
	private DLConfiguration config;
	private DataMap dataMap;
	/**
	 * Null until setLoadMode is called or the first prepared record takes the data map's load
	 * mode; tasks are filtered against it.
	 */
	private DLConfigConstants.DLLoadMode loadMode = null;
	private boolean printStackTrace = false;
	/**
	 * Zero disables the periodic timing printout.
	 */
	private int taskTimingRecordCount = 0;
	private int recordCount = 0;
	/**
	 * Sticky failure flag: set by any failing preparation or load task, cleared only when a
	 * configuration is executed, and passed to the final tasks as "y" or "n".
	 */
	private boolean hadErrors = false;

	public LoadEngine( ConnectionWrapper dbCon ) throws SQLException {
		con = dbCon;
		if( con == null ) {
			throw new SQLException( "Error: No database connection." );
		}
	}

	/**
	 * Only builds the configuration. The data map stays unset, so the record and output methods
	 * need one of the executeConfiguration calls first.
	 */
	public void validateConfiguration( String configFilename, Writer out ) throws IncorrectInputException {
		config = new DLConfiguration( configFilename, out, con );
		// NO further validation here. The parameters must be explictly set by user
	}

	public void executeConfiguration( URL confFile, Map<String, String> applVarValues )
			throws IncorrectInputException {
		config = new DLConfiguration( confFile, null, con );
		executeConfiguration( applVarValues );
	}

	/**
	 * Sets the application variable values of the data map and executes all definition tasks.
	 * 
	 * @param configFilename database loader configuration XML filename.
	 * @param applVarValues map of application variable keys with string values.
	 * @throws IncorrectInputException in case of loader configuration or input validation errors.
	 */
	public void executeConfiguration( String configFilename, Map<String, String> applVarValues )
			throws IncorrectInputException {
		config = new DLConfiguration( configFilename, null, con );
		executeConfiguration( applVarValues );
	}

	/**
	 * Works on the map returned by getDataMapClone. Every unknown variable name is collected, so
	 * the caller gets all of them in one exception before any definition task runs.
	 */
	private void executeConfiguration( Map<String, String> applVarValues ) throws IncorrectInputException {
		List<Message> mList = new ArrayList<>();
		dataMap = config.getDataMapClone();
		// Set the application variable values.
		Iterator<String> it = applVarValues.keySet().iterator();
		while( it.hasNext() ) {
			String varName = it.next();
			try {
				if( dataMap.containsVariable( varName ) ) {
					dataMap.putVariableValue( varName, applVarValues.get( varName ) );
				} else {
					throw new IncorrectInputException(
							new Message( "Can not set unknown application variable: " + varName, Message.Level.ERROR, varName ) );
				}
			} catch( IncorrectInputException e ) {
				Message[] messages = e.getMessages();
				for( int i = 0; i < messages.length; i++ ) {
					mList.add( messages[i] );
				}
			}

		}
		if( mList.size() > 0 ) {
			throw new IncorrectInputException( mList.toArray( new Message[mList.size()] ) );
		}

		// Execute all definition tasks
		TaskInterface[] tasks = config.getDefinitionTasks();
		// Returned messages are gathered and the remaining tasks still run. An exception stops at
		// once and carries the messages so far plus one for the failing task.
		for( int i = 0; i < tasks.length; i++ ) {
			try {
				Message[] msgs = tasks[i].execute( dataMap );
				if( msgs != null ) {
					for( Message msg : msgs ) {
						mList.add( msg );
					}
				}
			} catch( IncorrectInputException e ) {
				mList.add( new Message( e.getMessage(), Message.Level.ERROR, tasks[i] ) );
				throw new IncorrectInputException( mList.toArray( new Message[mList.size()] ), e );
			}
		}
		// Any returned message fails the configuration, whatever its level.
		if( mList.size() > 0 ) {
			throw new IncorrectInputException( mList.toArray( new Message[mList.size()] ) );
		}

		hadErrors = false;
	}

	public String[] getPrependOutputTags() {
		return dataMap.getPrependOutputTags();
	}

	public String[] getAppendOutputTags() {
		return dataMap.getAppendOutputTags();
	}

	/**
	 * Sets the loading mode for the data loader which  has to be used before any record is prepared in this loader.
	 * @param mode load mode.
	 */
	public void setLoadMode( DLConfigConstants.DLLoadMode mode ) {
		loadMode = mode;
	}

	public void setPrintStackTrace( boolean printStackTrace ) {
		this.printStackTrace = printStackTrace;
	}

	/**
	 * Sets the number of calls to {@link #loadOneRecord(DataRecord) loadOneRecord} after which task timing information is
	 * printed to standard error.<br>
	 * Setting the record count to zero (the default value) eliminates the task timing printout.
	 * 
	 * @param taskTimingRecordCount task timing printing interval.
	 */
	public void setTaskTimingRecordCount( int taskTimingRecordCount ) {
		this.taskTimingRecordCount = taskTimingRecordCount;
	}

	/**
	 * Prepares the next record for loading but does not change the database. The user input data is validated
	 * and the preparation tasks are executed.
	 * @param rec data record to be prepared.
	 * @return <code>true</code> for successful preparation, else <code>false</code>.
	 */
	public boolean prepareOneRecord( DataRecord rec ) {
		dataMap.reset();
		// transfer the record inputs to the data map.
		Iterator<String> it = rec.getNames();
		while( it.hasNext() ) {
			String key = it.next();
			dataMap.putUserInputValue( key, rec.getValue( key ) );
		}
		// validate user inputs defined in the XML
		if( loadMode == null ) {
			loadMode = dataMap.getLoadMode();
		}
		Message[] msgs = dataMap.validateUserInputs( loadMode );
		// Each validation message must reference a UserInput, because its name becomes the
		// record's message key. The failed record still counts for task timing.
		if( msgs != null ) { // Validation error
			for( int i = 0; i < msgs.length; i++ ) {
				String s = msgs[i].getText();
				UserInput ui = (UserInput)msgs[i].getReference();
				rec.addMessage( ui.getUserInputName(), s, msgs[i].getLevel() );
			}
			handlePrintTaskTiming();
			return false;
		}

		// execute the preparation tasks.
		boolean success = executeTasks( config.getPreparationTasks(), rec );
		// collect the output messages from the data map.
		rec.setPrependOutputs( dataMap.getPrependOutputs() );
		rec.setAppendOutputs( dataMap.getAppendOutputs() );
		// Successful records are counted in loadOneRecord instead, so each record advances the
		// timing counter exactly once.
		if( !success ) {
			handlePrintTaskTiming();
		}
		return success;
	}

	/**
	 * Loads the prepared record into the database executing the load tasks.
	 * @param rec record to be loaded.
	 * @return <code>true</code> for successful loading, else <code>false</code>.
	 */
	public boolean loadOneRecord( DataRecord rec ) {
		// execute the loading tasks.
		boolean success = executeTasks( config.getLoadTasks(), rec );
		// Counted before the success check so failed loads count too.
		handlePrintTaskTiming();
		if( !success ) {
			return false;
		}
		// collect the output messages from the data map.
		rec.setPrependOutputs( dataMap.getPrependOutputs() );
		rec.setAppendOutputs( dataMap.getAppendOutputs() );
		return true;
	}

	/**
	 * Executes the configured test SQL statement to retrieve a snapshot of the loaded data.
	 * @param loadedRec loaded record.
	 * @return rows of the test SQL result.
	 * @throws IncorrectInputException in case of errors executing the test SQL.
	 */
	public String[][] getTestResults( DataRecord loadedRec ) throws IncorrectInputException {
		return config.getTestTask().executeTestSql( dataMap );
	}

	/**
	 * Tolerates being called before any configuration was built.
	 */
	public void close() {
		if( config != null ) {
			config.close();
		}
	}

	/**
	 * Executes all tasks for the current loading mode at the conclusion of a
	 * loading process. The <i>runInfoVar</i> of the configuration is set to 
	 * the value of the runMode parameter before any task is executed. 
	 * If there is an <i>isErrorVar</i> in the configuration, it is set depending on
	 * whether all preceding transactions executed successfully or not. 
	 * 
	 * @throws IncorrectInputException in case of Error in the configuration
	 * or execution.
	 */
	public void executeFinalTasks( DLParameters.DLRunMode runMode ) throws IncorrectInputException {
		// Drops the last record's values before the run mode and error variables are set.
		dataMap.reset();
		if( config.getFinalRunModeVariableName() != null ) {
			String vName = config.getFinalRunModeVariableName();
			dataMap.putVariableValue( vName, runMode.toString() );
		}
		if( config.getFinalIsErrorVariableName() != null ) {
			String vName = config.getFinalIsErrorVariableName();
			dataMap.putVariableValue( vName, ( hadErrors ? "y" : "n" ) );
		}

		List<Message> mList = new ArrayList<>();
		TaskInterface[] tasks = config.getFinalTasks();
		boolean success = true;
		for( int i = 0; i < tasks.length; i++ ) {
			// If no load mode was ever set or taken from a record, only ALL tasks run here.
			if( tasks[i].getLoadMode() == DLConfigConstants.DLLoadMode.ALL || tasks[i].getLoadMode() == loadMode ) {
				try {
					Message[] msgs = tasks[i].execute( dataMap );
					if( msgs != null ) {
						// Here any non-null result, even an empty array, marks failure. The
						// exception is raised only after all final tasks ran.
						success = false;
						for( Message msg : msgs ) {
							mList.add( msg );
						}
					}
				} catch( IncorrectInputException e ) {
					mList.add( new Message( e.getMessage(), Message.Level.ERROR, tasks[i] ) );
					if( printStackTrace ) {
						System.err.println( "Error " + e.getMessage() );
						e.printStackTrace();
					}
					throw new IncorrectInputException( mList.toArray( new Message[mList.size()] ), e );
				}
			}
		}
		if( !success ) {
			throw new IncorrectInputException( mList.toArray( new Message[mList.size()] ) );
		}
	}

	/**
	 * A message's reference is turned into a string and used as the record's input name; a null
	 * reference attaches the message to no input. An exception skips the remaining tasks.
	 */
	private boolean executeTasks( TaskInterface[] tasks, DataRecord rec ) {
		boolean success = true;
		for( int i = 0; i < tasks.length; i++ ) {
			if( tasks[i].getLoadMode() == DLConfigConstants.DLLoadMode.ALL || tasks[i].getLoadMode() == loadMode ) {
				try {
					Message[] msgs = tasks[i].execute( dataMap );
					if( msgs != null ) {
						for( Message msg : msgs ) {
							rec.addMessage( msg.getReference() == null ? null : msg.getReference().toString(), msg.getText(), msg.getLevel() );
						}
						success = false;
					}
				} catch( IncorrectInputException e ) {
					String s = "Error executing task. Transaction not committed.\n";
					rec.addMessage( tasks[i].getName(), s + e.getMessage(), Message.Level.ERROR );
					if( printStackTrace ) {
						System.err.println( "Error " + e.getMessage() );
						e.printStackTrace();
					}
					hadErrors = true;
					return false;
				}
			}
		}
		hadErrors = hadErrors || !success;
		return success;
	}

	private void handlePrintTaskTiming() {
		recordCount++;
		// For example, 100 prints after records 100, 200 and so on.
		if( taskTimingRecordCount != 0 && recordCount % taskTimingRecordCount == 0 ) {
			printTaskTimings();
		}
	}

	/**
	 * Prints task timing information to standard error stream.
	 */
	public void printTaskTimings() {
		// Task totals are treated as milliseconds: 1500 prints as 1.50 s.
		long sum = 0;
		String s = String.format( "\nTimings after %d records:\n", recordCount );
		System.err.print( s );
		sum += printTaskTimings( config.getPreparationTasks() );
		sum += printTaskTimings( config.getLoadTasks() );
		sum += printTaskTimings( config.getFinalTasks() );
		s = String.format( "Sum=%.2f s\n\n", sum / 1000. );
		System.err.print( s );
	}

	/**
	 * Prints each task's total and returns the sum in the same unit.
	 */
	private static long printTaskTimings( TaskInterface[] tasks ) {
		long sum = 0;
		for( int i = 0; i < tasks.length; i++ ) {
			TaskInterface task = tasks[i];
			long taskTime = task.getTotalTime();
			sum += taskTime;
			String s = String.format( "%20s:\t%.3f s\n", task.getName(), taskTime / 1000. );
			System.err.print( s );
		}
		return sum;
	}

}
