/*
 * Chooses the task class for a configuration element: a SCRIPT element becomes a GroovyTask, and
 * any other is treated as SQL and classified by the start of its trimmed text. The procedure
 * pattern is tried first, then update, then select, and the first match wins; text matching none
 * is rejected as input.
 */
package com.melbelor.registration.dataLoader.task;

import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.DLConfigConstants;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import org.jdom.Element;

public class TaskFactory
{
	public static TaskInterface task(
			Element taskElem,
			ConnectionWrapper con,
			DataMap variables)
			throws IncorrectInputException {

		TaskInterface task;
		if(DLConfigConstants.toTaskType(taskElem.getName()) == DLConfigConstants.TaskType.SCRIPT)
			task = new GroovyTask(taskElem, con);
		else {
			String s = taskElem.getTextTrim();

			if(ProcedureSQLTask.SIGN_PAT.matcher(s).find())
				task = new ProcedureSQLTask(taskElem, con, variables);
			else if(UpdateSQLTask.SIGN_PAT.matcher(s).find())
				task = new UpdateSQLTask(taskElem, con, variables);
			else if(SelectSQLTask.SIGN_PAT.matcher(s).find())
				task = new SelectSQLTask(taskElem, con, variables);
			else {
				s = "Instruction is not a Groovy sript or a SQL statement.";
				Message m = new Message(s, Message.Level.ERROR, null);
				throw new IncorrectInputException(new Message[] { m });
			}
		}

		return task;
	}
}
