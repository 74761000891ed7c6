/*
 * Handles the main frame's events. "loadData" and "checkData" both run the loader, the second in
 * check-only mode, and every event then renders the page. A run opens the default connection,
 * builds a SubDataLoader from the "configFile" element and the login user, and checks all form
 * values. Only when the check passes and loading was requested does it load and commit. The
 * resulting record and its messages go onto the data object, and the loader and the connection are
 * closed whether the run succeeds or fails.
 */
package com.melbelor.registration.dataLoader.gui.dataLoaderForms;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.SubDataLoader;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.servlet.EventHandler;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataLoaderHandler implements EventHandler<DataLoaderData> {
	
	private static final long serialVersionUID = 1L;

	public DataLoaderHandler() {
		super();
	}

	public static final String EVENT_LOAD = "loadData";
	public static final String EVENT_CHECK = "checkData";
	
	@Override
	public boolean handleEvent(DataLoaderData data, HttpServletRequest req,
				HttpServletResponse res, String event) throws IOException, ServletException,
				MelbelorError {
		if (EVENT_LOAD.equals( event)) {
			// The outcome is stored on data through setSuccess, where the form reads it when
			// choosing the report slot.
			handleLoadData(data, res, false);
		} else if (EVENT_CHECK.equals(event)) {
			handleLoadData(data, res, true);
		}
		outputDefaultPage(data, res);
		return true;
	}

	private static boolean handleLoadData(DataLoaderData data,
			HttpServletResponse res, boolean checkOnly) throws IOException {
		try {
			long start = System.currentTimeMillis();
			// Messages are cleared first, so the page shows only those from this run.
			data.clearMessageList();
			boolean success = uploadData(data, checkOnly);
			data.setSuccess( success);
			logUsage(data, checkOnly ? "check" : "load", start);
			return success;
		} catch (IncorrectInputException iie) {
			// Input errors become page messages and a false result; no usage entry is written on
			// this path.
			LogHelper.LOG.severe("Error running DataLoader.  Reason:\n" + iie.getMessage());
			LogHelper.severe( iie);
			data.addMessages( iie.getMessages());
			return false;
		}
	}


	@Override
	public void outputDefaultPage(DataLoaderData data, HttpServletResponse res) throws IOException {
		try {
			DataLoaderForm fPrinter = data.getFormOutputPrinter();
			res.getWriter().println(fPrinter.toHTML(data));
		} catch (IncorrectInputException e) {
			// A template error is rethrown as MelbelorError carrying the same messages.
			throw new MelbelorError(e.getMessages());
		}
		// Messages are cleared after rendering, so each one is shown once.
		data.clearMessageList();
	}

	/**
	 * 
	 * @param data
	 * @param checkOnly if true only ensures all records would be written later on when the write would follow
	 * @return true if there was no problem
	 * @throws IOException
	 * @throws IncorrectInputException
	 */
	private static boolean uploadData(DataLoaderData data, boolean checkOnly)
				throws IOException, IncorrectInputException {
		
		String confFile = data.getElementValue("configFile");
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("LOGIN_USER" , data.getUser().getLoginUserid());
		params.put("LOGIN_PASSWORD", "");
			ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
			SubDataLoader dl = null;
			// The record is reset first, so a run that throws leaves getRecord returning null
			// rather than an earlier run's record.
			data.setRecord(null);
			try {
				dl = new SubDataLoader(confFile, con, params);
				// The same map is reused: after the loader is built, it holds every form element
				// value in place of the login entries.
				params.clear();
				for (Map.Entry<String, String> param : data.getElementValues().entrySet()) {
					String name = param.getKey();
					params.put(name , param.getValue());
				}
				boolean success = dl.checkData( params);
				// A failed check, or a check-only run, never reaches loadData or the commit.
				if (success && !checkOnly) {
					success = dl.loadData();
					ConnectionFactory.commitConnection(con);
				}
				DataRecord rec = dl.getRecord();
				data.setRecord(rec);
				data.addMessages(rec.getMessages());
				
				return success;
			} finally {
				// The loader is closed only if its construction succeeded; the connection is
				// closed in every case.
				if (dl != null) dl.close();
				ConnectionFactory.closeConnection(con);
			}
	}
	
	private static void logUsage(DataLoaderData data, String mode, long startTime) {
  	String confFile = data.getElementValue("configFile");
  	// The elapsed time is in milliseconds: a start at 1000 and an end at 1250 logs 250.
  	LogHelper.logTask(data.getUser().getUserDBId(), 
	     "dataLoader", confFile, mode, 
	     Boolean.toString( data.getSuccess()), 
	     Long.valueOf(System.currentTimeMillis() - startTime));
	}
	
}
