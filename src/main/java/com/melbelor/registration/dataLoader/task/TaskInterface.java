/*
 * Common contract of every loader task, Groovy script or SQL: name, variable lists and uses, load
 * mode, whether an outcome is expected, execution against a DataMap returning messages, timing and
 * close.
 */
package com.melbelor.registration.dataLoader.task;

import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

public interface TaskInterface {

	public boolean isSQLTask();

	public String getName();

	String[] getErrorTextVarNames();

	AbstractTask.VariableUse[] getErrorTextVarUses();

	String[] getTaskVariables();

	AbstractTask.VariableUse[] getTaskVariableUses();

	DLConfigConstants.DLLoadMode getLoadMode();

	boolean outcomeExpectationIsSet();

	Message[] execute(DataMap vars) throws IncorrectInputException;

	public void close();

	public long getTotalTime();
}
