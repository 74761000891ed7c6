package com.melbelor.utility;

import com.melbelor.Settings;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Updater;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the program, and the task log in the database.
 */
public class LogHelper
{
	public static final Logger LOG = Logger.getLogger("com.melbelor");

	private LogHelper()
	{
	}

	public static void severe(Throwable e)
	{
		LOG.log(Level.SEVERE, e.getMessage(), e);
	}

	public static String getStackTrace(Throwable e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Writes a row to the task log table; never throws. */
	public static void logTask(long userDBId, String appl, String applParam, String task, String taskParam, Long timeMs)
	{
		logTask("insTaskLog", userDBId, appl, applParam, task, taskParam, timeMs);
	}

	/** Writes a row to the task log table for the user of this login; never throws. */
	public static void logTask(String userName, String appl, String applParam, String task, String taskParam, Long timeMs)
	{
		logTask("insTaskLogByName", userName, appl, applParam, task, taskParam, timeMs);
	}

	private static void logTask(String sqlName, Object user, String appl, String applParam, String task, String taskParam,
		Long timeMs)
	{
		if (!Settings.LOGToDatabase)
			return;
		try {
			Updater upd = Updater.factory(SQLStatement.createFromLocal(LogHelper.class, sqlName));
			try {
				upd.update(user, appl, applParam, task, taskParam, timeMs);
			} finally {
				upd.close();
			}
		} catch (Throwable e) {
			LOG.log(Level.WARNING, "task log failed: " + task, e);
		}
	}
}
