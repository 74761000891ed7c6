package com.melbelor.registration.dataLoader.gui.dataLoaderForms;

import com.melbelor.general.User;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.servlet.ServletData;

import javax.servlet.http.HttpSession;

/**
 * Per-session state: the shared form printer, the outcome of the last event and its record.
 */
public class DataLoaderData extends ServletData {
	
	private static final long serialVersionUID = 1L;
	private final DataLoaderForm formOutputPrinter;
	/**
	 * Stays false until an event sets it.
	 */
	private boolean success;
	private DataRecord record;
	
	
	protected DataLoaderData(HttpSession session, String dataId,
			String servletUrl, User user, DataLoaderForm formOutputPrinter) {
		super(session, dataId, servletUrl, user);
		// This is the single printer created in servlet init and shared by all sessions.
		this.formOutputPrinter = formOutputPrinter;
		DataLoaderHandler dlHandler = new DataLoaderHandler();
		// Events on the main frame go to a DataLoaderHandler.
		addEventHandler(DataLoaderServlet.MAIN_FRAME, dlHandler);
	}

	public DataLoaderForm getFormOutputPrinter() {
		return formOutputPrinter;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public boolean getSuccess() {
		return success;
	}
	


	/**
	 * The record produced by the last /loadData or /checkData event in this session.
	 * 
	 * @return may be null
	 */
	public DataRecord getRecord() {
		return record;
	}
	
	/**
	 * @param rec reset when event is processed
	 */
	/*package*/ void setRecord(DataRecord rec) {
		this.record = rec;
	}

}
