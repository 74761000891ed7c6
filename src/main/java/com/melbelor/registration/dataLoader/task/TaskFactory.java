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
			Element groovyTaskElem,
			ConnectionWrapper con,
			DataMap variables)
			throws IncorrectInputException {

		TaskInterface task;
		if(DLConfigConstants.toTaskType(groovyTaskElem.getName()) == DLConfigConstants.TaskType.SCRIPT)
			task = new GroovyTask(groovyTaskElem, con);
		else {
			String s = groovyTaskElem.getTextTrim();

			if(ProcedureSQLTask.SIGN_PAT.matcher(s).find())
				task = new ProcedureSQLTask(groovyTaskElem, con, variables);
			else if(UpdateSQLTask.SIGN_PAT.matcher(s).find())
				task = new UpdateSQLTask(groovyTaskElem, con, variables);
			else if(SelectSQLTask.SIGN_PAT.matcher(s).find())
				task = new SelectSQLTask(groovyTaskElem, con, variables);
			else {
				s = "Instruction is not a Groovy sript or a SQL statement.";
				Message m = new Message(s, Message.Level.ERROR, null);
				throw new IncorrectInputException(new Message[] { m });
			}
		}

		return task;
	}
}
