/*
 * Handles the DataLoader servlet's events by sending each request down either a web service path
 * or a browser application path. Both paths run the pasted tab-separated input through a
 * DataLoader on a database connection and turn the loader's text output into a result. In the
 * application path, processInput checks a transaction counter, runs uploadData, writes an
 * Excel-readable HTML table into a per-user temp file, logs and may mail it, then renders the form
 * with a script that opens a download link served by returnSavedLogFile. In the web service path
 * the raw tab output goes straight to the response. The DataLoaderData object carries the state
 * shared between steps: input elements, loader output, success count and the message list.
 */
package com.melbelor.registration.dataLoader.gui;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.DLParameters;
import com.melbelor.registration.dataLoader.DataLoader;
import com.melbelor.registration.dataLoader.fileParser.FileParserFactory;
import com.melbelor.servlet.CSSServlet;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.utility.ExportInformation;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Mail;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.cli.Options;

/**
 * Holds no per-request fields; all user state lives in the DataLoaderData passed to each call, so
 * the helpers are static and depend only on their arguments.
 */
public class DataLoaderHandler implements EventHandler<DataLoaderData> {

	private static final long serialVersionUID = 1L;

	// String equivalents for element names
	public static final String _INDATA_ = "_inData";

	/**
	 * Names the requested run mode; any value other than the LOAD_DATA label, including a missing
	 * one, is treated as a CHECK_DATA run throughout this class.
	 */
	public static final String _RUNMODE_ = "_runMode";

	/**
	 * Request parameter naming the saved log file; the download links built in processInput and
	 * outputAppResultPage set it, and returnSavedLogFile reads it back.
	 */
	public static final String _LOGFILE_ = "_logFile";

	/**
	 * Events answered by the web service path; handleEvent routes a request here whenever its
	 * event string matches one of these labels.
	 */
	public enum WS_EVENT {

		// web service events

		WS_GUI("getWebserviceUI"), WS_SUBMIT("submitData");

		private final String label;

		private WS_EVENT(final String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * Case-insensitive lookup by label, e.g. "SUBMITDATA" yields WS_SUBMIT; null or an unknown
		 * label returns null, which handleEvent takes to mean an application event.
		 */
		public static WS_EVENT toEnum(String label) {
			if (label != null) {
				final WS_EVENT[] events = WS_EVENT.values();
				for (final WS_EVENT event : events) {
					if (event.toString().equalsIgnoreCase(label)) {
						return event;
					}
				}
			}
			return null;
		}

	}

	public enum APP_EVENT {

		// Application (non webservice) events

		PROCESS_INPUT("processInput"), DOWNLOAD_FILE("downloadFile");

		private final String label;

		private APP_EVENT(final String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * handleApplicationRequest does not use this lookup; it compares the event string against
		 * the labels directly.
		 */
		public static APP_EVENT toEnum(String label) {
			if (label != null) {
				final APP_EVENT[] events = APP_EVENT.values();
				for (final APP_EVENT event : events) {
					if (event.toString().equalsIgnoreCase(label)) {
						return event;
					}
				}
			}
			return null;
		}

	}

	@Override
	public boolean handleEvent(final DataLoaderData data,
			final HttpServletRequest req, final HttpServletResponse res,
			final String event) throws IOException, ServletException,
			MelbelorError {
		// Logged before dispatch, so a request is recorded even when its handling later throws.
		logEventRequest(data, event);

		if (WS_EVENT.toEnum(event) != null) {
			// This is a WebService Request
			handleWebserviceRequest(data, req, res, event);
		} else {
			// normal application request.
			handleApplicationRequest(data, req, res, event);
		}
		// Returns true for every event, whichever path ran and whether or not it succeeded.
		return true;
	}

	/**
	 * Prints a timestamp, the event and the user's full name and login id to standard error;
	 * data.getUser() must not be null.
	 */
	private static void logEventRequest(final DataLoaderData data,
			final String event) {
		// log the event
		final DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		final String time = dateFormat.format(new Date());

		final String ufn = data.getUser().getFullName();
		final String uid = data.getUser().getLoginUserid();
		final String logText = new StringBuilder().append(time)
				.append("___DataLoader\n").append("Request ").append(event)
				.append(" by ").append(ufn).append(" (").append(uid)
				.append(")\n").toString();
		System.err.println(logText);
	}

	// This method is called to process all requests that are NOT sent
	// Via the Web service.
	public void handleApplicationRequest(final DataLoaderData data,
			final HttpServletRequest req, final HttpServletResponse res,
			final String event) throws IOException, ServletException,
			MelbelorError {
		// handle this request in the normal application
		if (APP_EVENT.PROCESS_INPUT.toString().equals(event)) {
			// upload new file get result
			String text = data.getElementValue(DataLoaderHandler._INDATA_);
			// A missing or empty input skips processing, adds an error message and falls through
			// to redisplay the form.
			if (text != null && text.length() != 0) {
				// True means a result page has already been written; false falls through so the
				// form is shown again with the collected messages.
				if (processInput(data, req, res)) {
					// Data Loaded.
					// used e.g.: when sending download log
					// file via JavaScript.
					return;
				}
			} else {
				text = "No data entered.";
				data.addMessage(new Message(text, Message.Level.ERROR, null));
			}
		} else if (APP_EVENT.DOWNLOAD_FILE.toString().equalsIgnoreCase(event)) {
			// The response body is the streamed file, so the method returns without rendering the
			// form.
			returnSavedLogFile(data, res);
			return;
		}
		// Reached for unknown events, empty input, or a processInput that returned false.
		outputDefaultPage(data, res);
	}

	/**
	 * Runs one GUI submission and returns true only after outputAppResultPage has written the
	 * result page. The steps run in this order: transaction check, upload, save log file, reset
	 * messages and log usage, build the summary with its download link, optional mail, render.
	 */
	private static boolean processInput(final DataLoaderData data,
			final HttpServletRequest req, final HttpServletResponse res)
			throws IOException {
		// Entered file data via GUI.
		synchronized (data) {
			// Locking on data serializes submissions from the same session. The form's _t value
			// must equal the current sequence, so a stale or repeated form is refused; parseInt
			// throws NumberFormatException if _t is absent or not numeric.
			final int expectedTransaction = Integer.parseInt(req
					.getParameter("_t"));
			if (data.getTransationSequence() != expectedTransaction) {
				DataLoaderServlet.addTransactionMissmatchMessage(data);
				return false;
			}
			// Incremented before the upload, so resending the same _t is refused even when this
			// upload fails.
			data.incrementTransaction();

			try {
				final long start = System.currentTimeMillis();
				final boolean success = uploadData(data);
				String logFileName = null;
				// Output stays null when DataLoader.execute threw SQLException; then no log file
				// is written and logFileName remains null.
				if (data.getDataLoaderOutput() != null) {
					// file data has been entered
					logFileName = saveLogFile(data, res, success);
				}
				// Drops the messages gathered during the upload, including any SQLException
				// message, so the page shows only the summary added below.
				data.clearMessageList();
				logUsage(data, start, success);

				// Normalizes the mode for display the same way uploadData does, so the summary
				// names the mode that actually ran.
				final String runMode = DLParameters.DLRunMode.LOAD_DATA
						.toString().equals(data.getElementValue(
								DataLoaderHandler._RUNMODE_))
						? DLParameters.DLRunMode.LOAD_DATA.toString()
						: DLParameters.DLRunMode.CHECK_DATA.toString();
				String action = "rejected";
				if (success) {
					action = "accepted";
				}

				// build the link back to us.
				final String dEvent = APP_EVENT.DOWNLOAD_FILE.toString();
				// E.g. a saved name "4821.xls" gives "&_logFile=4821.xls", which
				// returnSavedLogFile resolves back to the user's file.
				final String text = "&" + DataLoaderHandler._LOGFILE_ + '='
						+ logFileName;
				// This link is relative to the server, unlike the absolute one outputAppResultPage
				// builds for window.open.
				String url = '/' + Settings.SERVLET_CONTEXT
						+ req.getServletPath();
				url += DataLoaderForm.getURLParameterText(data, dEvent, text);
				final String message = String
						.format(
								"Requested %s completed (data %s).<br/>"
										+ " To download the log file manually, "
										+ "click <b><a href='%s' target='_blank'>here</a></b>.",
								runMode, action, url);

				data.addMessage(new Message(message, Message.Level.COMMENT,
						null));
				// E.g. a run taking 200000 ms passes the 180000 ms limit and is mailed even if the
				// user did not ask for it.
				if (data.doEmailResultFile()
						|| (System.currentTimeMillis() - start) > 180000) {
					// over 3 minutes
					emailLogFile(data, success, logFileName);
					data.addMessage(new Message(
							"As a backup the DataLoader log file has "
									+ "also been emailed to you.",
							Message.Level.WARNING, null));
				}
				outputAppResultPage(data, req, res, logFileName);
				return true;
			} catch (final IncorrectInputException iie) {
				LogHelper.LOG.severe("Error running DataLoader.  Reason:\n"
						+ iie.getMessage());
				LogHelper.severe(iie);
				data.addMessages(iie.getMessages());
				if (data.getEMailList() != null) {
					sendErrorEMail(data, iie);
				}
				data.setDataLoaderOutput(null);
			}
			return false;
		}
	}

	/**
	 * Mails the saved log file to the user's login id. Any failure is only printed, so the result
	 * page still renders.
	 */
	private static void emailLogFile(final DataLoaderData data,
			final boolean success, final String logFileName) {
		final String uid = data.getUser().getLoginUserid();
		final String mailSubject = "DataLoader Log File";
		final String mailBody = String.format(
				"Your DataLoader request (%s) completed.\nYour data was %s.",
				data.getElementValue(DataLoaderHandler._RUNMODE_),
				success ? "accepted" : "rejected");
		// determine the file path
		final File logFile = compileLogFilePath(data, logFileName);

		try {
			Mail.sendMail(uid, mailSubject, mailBody, "text/plain", logFile
					.getAbsolutePath());
		} catch (final Exception e) {
			// catch any error and print it to the console.
			final String message = String.format(
					"DataLoader: sendMail failed "
							+ "for user=%s (%s) logFile=%s", data.getUser()
							.getFullName(), uid, logFile.getAbsolutePath());
			System.err.println(message);
		}
	}

	/**
	 * Rebuilds the path saveLogFile created by re-adding the prefix it stripped, e.g. user id 42
	 * and "5531.xls" give tmpDir/42_dl5531.xls.
	 */
	private static File compileLogFilePath(final DataLoaderData data,
			String logFileName) {
		// file saved in same directory as saveLogFile
		final String prefix = data.getUser().getUserDBId() + "_dl";
		final File tmpDir = IOUtil.getTmpDir("dataloader");
		logFileName = prefix + logFileName;
		final File logFile = new File(tmpDir, logFileName);
		return logFile;
	}

	private static void handleWebserviceRequest(final DataLoaderData data,
			final HttpServletRequest req, final HttpServletResponse res,
			final String event) throws IOException, ServletException,
			MelbelorError {
		// Only WS_SUBMIT runs the loader; WS_GUI falls through to the form page.
		if (WS_EVENT.toEnum(event) == WS_EVENT.WS_SUBMIT) {
			// web service call
			final String inData = data
					.getElementValue(DataLoaderHandler._INDATA_);
			if (inData != null && inData.length() != 0) {

				try {
					final long start = System.currentTimeMillis();
					final boolean success = uploadData(data);
					// After an SQLException the output is null and nothing is written here; the
					// error message is then cleared below.
					if (data.getDataLoaderOutput() != null) {
						// tab entered to webservice
						returnTabOutput(data, res, success);
					}
					data.clearMessageList();

					// Records the first input cell, the caller's address and the elapsed time.
					logWSUsage(data, start, req.getRemoteAddr());
					return;
				} catch (final IncorrectInputException iie) {
					// The error text is written straight into the response body for the web
					// service caller.
					final PrintWriter out = res.getWriter();
					out.println("Error loading data.");
					out.println(iie.getMessage());
					out.close();
					LogHelper.LOG.severe("Error running DataLoader.  Reason:\n"
							+ iie.getMessage());
					LogHelper.severe(iie);
					data.addMessages(iie.getMessages());
					if (data.getEMailList() != null) {
						sendErrorEMail(data, iie);
					}
					data.setDataLoaderOutput(null);
					return;
				}
			} else {
				final String text = "No data entered.";
				data.addMessage(new Message(text, Message.Level.ERROR, null));
			}
		}
		// Reached for WS_GUI or empty input; the form submits back with the WS_SUBMIT event.
		outputWebservicePage(data, res);
	}

	/**
	 * Renders the input form with no script; submitting it raises PROCESS_INPUT.
	 */
	@Override
	public void outputDefaultPage(final DataLoaderData data,
			final HttpServletResponse res) throws IOException {
		try {
			res.getWriter().println(
					DataLoaderForm.toHTML(data, "", APP_EVENT.PROCESS_INPUT
							.toString()));
		} catch (final IncorrectInputException e) {
			// MelbelorError must be unchecked, since this method declares only IOException;
			// rendering errors therefore escape past the caller's IOException handling.
			throw new MelbelorError(e.getMessages());
		}
		data.clearMessageList();
	}

	/**
	 * Renders the form plus a script that opens the log download. The URL is absolute because it
	 * runs in a new browser window.
	 */
	private static void outputAppResultPage(final DataLoaderData data,
			final HttpServletRequest req, final HttpServletResponse res,
			final String logFileName) throws IOException {
		final String event = APP_EVENT.DOWNLOAD_FILE.toString();
		final String text = "&" + DataLoaderHandler._LOGFILE_ + '='
				+ logFileName;
		String url = data.getServerUrl() + '/' + Settings.SERVLET_CONTEXT
				+ req.getServletPath();
		url += DataLoaderForm.getURLParameterText(data, event, text);
		try {
			final String script = String.format("window.open( '%s' );", url);
			res.getWriter().println(
					DataLoaderForm.toHTML(data, script, APP_EVENT.PROCESS_INPUT
							.toString()));
		} catch (final IncorrectInputException e) {
			throw new MelbelorError(e.getMessages());
		}
		data.clearMessageList();
	}

	private static void outputWebservicePage(final DataLoaderData data,
			final HttpServletResponse res) throws IOException {
		try {
			res.getWriter().println(
					DataLoaderForm.toHTML(data, "", WS_EVENT.WS_SUBMIT
							.toString()));
		} catch (final IncorrectInputException e) {
			throw new MelbelorError(e.getMessages());
		}
		data.clearMessageList();
	}

	/**
	 * Builds the loader parameters from the session, runs DataLoader over the input text with a
	 * fresh connection, and stores the success count and captured output in data. Returns whether
	 * execute reported success.
	 */
	private static boolean uploadData(final DataLoaderData data)
			throws IOException, IncorrectInputException {
		final Options options = DLParameters.getDLOptions();
		final DLParameters params = new DLParameters(options);
		// Set the general command line arguments
		// and let the DataLoader process this.
		try {
			String runMode = data
					.getElementValue(DataLoaderHandler._RUNMODE_);
			// Any value other than LOAD_DATA, including null, runs as CHECK_DATA.
			if (!DLParameters.DLRunMode.LOAD_DATA.toString().equals(runMode)) {
				runMode = DLParameters.DLRunMode.CHECK_DATA.toString();
			}
			params.put("userid", data.getUser().getLoginUserid());
			params.put("pw", ""); // not needed.
			params.put("dataFileType", FileParserFactory.FileType.TAB.toString());
			params.put("runMode", runMode);
			params.put("printTaskTiming", "20000");
			params.put("transact", DLParameters.TransactionMode.COMMIT_RUN.toString());
			params.put("configBaseDir", data.getConfigBaseDir());
		} catch (final IncorrectInputException iie) {
			data.addMessages(iie.getMessages());
		}

		final String inData = data
				.getElementValue(DataLoaderHandler._INDATA_);
		final StringReader strReader = new StringReader(inData);
		final BufferedReader in = new BufferedReader(strReader);
		final StringWriter strWriter = new StringWriter();
		final BufferedWriter bufWriter = new BufferedWriter(strWriter);

		boolean dataLoaded = false;
		final ConnectionWrapper con = ConnectionFactory.getConnection(data
				.getDataSourceName());
		// Reset before the run, so a failure leaves a count of 0 and null output, which the
		// callers test.
		data.setSuccessCount(0);
		data.setDataLoaderOutput(null);
		try {
			final DataLoader loader = new DataLoader();
			if (loader.execute(con, params, in, bufWriter)) {
				dataLoaded = true;
			}
			data.setSuccessCount(loader.getSuccessCount());
			data.setDataLoaderOutput(strWriter.toString());
		} catch (final SQLException e) {
			final String errorMessage = "Error running DataLoader.  Reason:\n"
					+ e.getMessage();
			LogHelper.LOG.severe(errorMessage);
			data.addMessage(new Message(errorMessage, Message.Level.ERROR, null));
		} finally {
			// The finally block closes both streams and the connection whether or not the run
			// threw.
			bufWriter.close();
			in.close();
			ConnectionFactory.closeConnection(con);
		}
		return dataLoaded;
	}

	/**
	 * Writes the Excel result into a unique temp file and returns its name minus the user prefix;
	 * only the suffix appears in links.
	 */
	private static String saveLogFile(final DataLoaderData data,
			final HttpServletResponse res, final boolean loadSuccess)
			throws IOException {
		final ExportInformation info = new ExportInformation(
				data.getServerUrl(), ExportInformation.Application.EXCEL);
		final String baseURL = info.getBaseUrl();

		// E.g. user id 7 gives "7_dl", which meets that minimum.
		final String prefix = data.getUser().getUserDBId() + "_dl"; // createTempFile needs 3 characters
		final File tmpDir = IOUtil.getTmpDir("dataloader");
		// createTempFile inserts a random part, so repeated runs by one user never overwrite each
		// other.
		final File logFile = File.createTempFile(prefix, ".xls", tmpDir);
		final PrintWriter out = new PrintWriter(logFile);
		outputExcelResultFile(data, out, baseURL, loadSuccess);
		out.close();

		// return the file name without the user prefix
		final String logFileName = logFile.getName()
				.substring(prefix.length());
		// E.g. "7_dl123456.xls" yields "123456.xls"; compileLogFilePath adds the prefix back.
		return logFileName;
	}

	private static void returnSavedLogFile(final DataLoaderData data,
			final HttpServletResponse res) throws IOException {

		final String logFileName = data
				.getElementValue(DataLoaderHandler._LOGFILE_);
		// Names that IOUtil.isSaveFileName refuses abort the request with an Error before any path
		// is built.
		if (!IOUtil.isSaveFileName(logFileName)) {
			throw new Error("Filename may not contain special characters or .."
					+ ":" + logFileName);
		}

		final File logFile = compileLogFilePath(data, logFileName);

		// The MIME type comes from the servlet container's mapping of the file name's extension.
		final String mimeType = data.getSession().getServletContext()
				.getMimeType(logFile.getName());
		ServletBase.streamFile(res, logFile, mimeType, true);
	}

	/**
	 * Writes an HTML page with Office namespaces. It has a heading chosen by mode and result, the
	 * command row, the heading row on aqua, and the data rows, which are silver when the run
	 * failed.
	 */
	private static void outputExcelResultFile(final DataLoaderData data,
			final PrintWriter out, final String baseURL,
			final boolean loadSuccess) throws IOException {

		out
				.println("<html xmlns:v='urn:schemas-microsoft-com:vml' xmlns:o='urn:schemas-microsoft-com:office:office'>");
		out.println("<head>");
		// BASE makes relative links and styles in the saved file resolve against the server.
		out.println("<BASE href='" + baseURL + "/'>");
		out.println("<style type='text/css'>");
		out.print(CSSServlet.getDefaultCSS());
		out.println("</style>");
		out.println("</head>");
		out.println("<body>\n<h2>");
		final String runMode = data
				.getElementValue(DataLoaderHandler._RUNMODE_);
		if (loadSuccess) {
			if (DLParameters.DLRunMode.LOAD_DATA.toString().equals(runMode)) {
				out.println("Successfully uploaded following data.");
			} else {
				out.println("Data comply with the validation requirements.");
			}
		} else {
			if (DLParameters.DLRunMode.LOAD_DATA.toString().equals(runMode)) {
				out.println("Error loading data.<br />");
			} else {
				out.println("Data not complying with the validation requirements<br />");
			}
			out.println("Check the message appended to the incorrect row.");
		}
		out.println("&nbsp;<br /></h2>");

		final String dlOutput = data.getDataLoaderOutput();
		final BufferedReader reader = new BufferedReader(new StringReader(
				dlOutput));
		String oneRow;
		int colCount = 0;
		out.println("<table border='1'>");
		for (int iRow = 0; iRow < 2; iRow++) {
			// one by one read the first 2 rows
			// first is command requested
			// second is headings
			if ((oneRow = reader.readLine()) != null) {
				// This split drops trailing empty cells; colCount ends as the heading row's count.
				final String[] cells = oneRow.split("\t");
				colCount = cells.length;

				if (iRow == 1) {
					// second row.
					// aqua background.
					out.println("<tr bgcolor=aqua>");
				} else {
					out.println("<tr>");
				}

				if (iRow == 0) {
					out.println("<td><font size='-1'>" + cells[0]
							+ "</font></td>");
					if (cells.length > 1) {
						out.println("<td><b>" + cells[1] + "</b></td>");
					}
				} else {
					for (int i = 0; i < colCount; i++) {
						out.println("<td>" + cells[i] + "</td>");
					}
				}
				out.println("</tr>");
			}
		}
		while ((oneRow = reader.readLine()) != null) {
			// the negative limit keeps trailing empty cells,
			// so a row of only tabs still yields its empty cells.
			final String[] cells = oneRow.split("\t", -2);
			if (loadSuccess) {
				out.println("<tr>");
			} else {
				// silver background.
				out.println("<tr bgcolor=silver>");
			}

			for (int i = 0; i < cells.length; i++) {
				out.println("<td>" + cells[i] + "</td>");
			}
			// Rows shorter than the headings get one filler cell; e.g. with 5 headings a 3-cell
			// row gets a single &nbsp; cell, totalling 4.
			if (cells.length < colCount) {
				out.println("<td>&nbsp;</td>");
			}
			out.println("</tr>");
		}
		out.println("</table>");
		out.println("</body>\n");
		out.println("</html>\n");
	}

	/**
	 * Content type and attachment disposition are set before getWriter, since headers must precede
	 * any body output.
	 */
	private static void returnTabOutput(final DataLoaderData data,
			final HttpServletResponse res, final boolean loadSuccess)
			throws IOException {
		final ExportInformation info = new ExportInformation(
				data.getServerUrl(), ExportInformation.Application.TABFILE);
		final String baseURL = info.getBaseUrl();

		res.setContentType(ExportInformation.Application.TABFILE.getMimeType());
		res.addHeader("Content-Disposition", info
				.getContentDisposition("dlLogfile"));

		final PrintWriter out = res.getWriter();
		outputTabResultFile(data, out, baseURL, loadSuccess);
	}

	/**
	 * Writes a plain-text heading chosen by mode and result, then copies the loader output line by
	 * line unchanged.
	 */
	private static void outputTabResultFile(final DataLoaderData data,
			final PrintWriter out, final String baseURL,
			final boolean loadSuccess) throws IOException {

		final String runMode = data
				.getElementValue(DataLoaderHandler._RUNMODE_);
		if (loadSuccess) {
			if (DLParameters.DLRunMode.LOAD_DATA.toString().equals(runMode)) {
				out.println("Successfully uploaded following data.");
			} else {
				out.println("Data comply with the validation requirements.");
			}

		} else {
			if (DLParameters.DLRunMode.LOAD_DATA.toString().equals(runMode)) {
				out.println("Error loading data.");
			} else {
				out.println("Data not complying with the validation requirements");
			}
			out.println("Check the message appended to the incorrect row.");
		}

		final String dlOutput = data.getDataLoaderOutput();
		final BufferedReader reader = new BufferedReader(new StringReader(
				dlOutput));
		String oneRow;
		while ((oneRow = reader.readLine()) != null) {
			out.println(oneRow);
		}
		reader.close();
	}

	/**
	 * Logs the text before the first tab or newline as the file name. The check is > 0, so a tab
	 * or newline at index 0 keeps the whole text; e.g. "orders\tA\n..." logs "orders".
	 */
	private static void logWSUsage(final DataLoaderData data,
			final long startTime, final String remoteHost) {
		String xmlFile = data.getElementValue(DataLoaderHandler._INDATA_);

		if (xmlFile.indexOf('\t') > 0) {
			xmlFile = xmlFile.substring(0, xmlFile.indexOf('\t'));
		}
		if (xmlFile.indexOf('\n') > 0) {
			xmlFile = xmlFile.substring(0, xmlFile.indexOf('\n'));
		}
		xmlFile = xmlFile.trim();

		String runMode = data.getElementValue(DataLoaderHandler._RUNMODE_);
		if (!DLParameters.DLRunMode.LOAD_DATA.toString().equals(runMode)) {
			runMode = DLParameters.DLRunMode.CHECK_DATA.toString();
		}
		LogHelper.logTask(data.getUser().getUserDBId(), "dataLoaderWS",
				xmlFile, runMode, remoteHost, (System.currentTimeMillis() - startTime));

	}

	/**
	 * Derives the same first-cell name as logWSUsage. When a log directory is set it saves copies
	 * of the input and the result, mails LOAD_DATA runs to the mail list, and records the task
	 * with the success flag.
	 */
	private static void logUsage(final DataLoaderData data,
			final long startTime, final boolean success) {
		String xmlFile = data.getElementValue(DataLoaderHandler._INDATA_);

		if (xmlFile.indexOf('\t') > 0) {
			xmlFile = xmlFile.substring(0, xmlFile.indexOf('\t'));
		}
		if (xmlFile.indexOf('\n') > 0) {
			xmlFile = xmlFile.substring(0, xmlFile.indexOf('\n'));
		}
		xmlFile = xmlFile.trim();

		String inLogName = null;
		String outLogName = null;
		if (data.getLogDir() != null) {
			inLogName = logInputFile(data, xmlFile, success);
			if (data.getDataLoaderOutput() != null) {
				// E.g. "/log/orders.<stamp>.success.tab" becomes
				// "/log/orders.<stamp>.success.out.xls".
				outLogName = inLogName.substring(0, inLogName.lastIndexOf('.'))
						+ ".out.xls";
				logOutputFile(data, outLogName, success);
			}
		}
		// Truncated only after the file copies, so the log file names use the full first cell.
		if (xmlFile.length() > 200) {
			xmlFile = xmlFile.substring(0, 200);
		}

		String runMode = data.getElementValue(DataLoaderHandler._RUNMODE_);
		if (!DLParameters.DLRunMode.LOAD_DATA.toString().equals(runMode)) {
			runMode = DLParameters.DLRunMode.CHECK_DATA.toString();
		}
		if (data.getEMailList() != null
				&& DLParameters.DLRunMode.LOAD_DATA.toString().equals(runMode)) {
			sendLogEMail(data, xmlFile, inLogName, outLogName, success);
		}
		LogHelper.logTask(data.getUser().getUserDBId(), "dataLoader", xmlFile,
				runMode, Boolean.toString(success), (System
						.currentTimeMillis() - startTime));
	}

	/**
	 * A MessagingException is rethrown as Error and aborts the request, whereas sendErrorEMail
	 * only prints it.
	 */
	private static void sendLogEMail(final DataLoaderData data,
			final String xmlFile, final String inlogName,
			final String outLogName, final boolean success) {
		final String subject = String.format("DL: %s load (%s)",
				success ? "sucessful" : "failed", xmlFile);
		final StringBuilder sb = new StringBuilder(200);
		sb.append("User:\t").append(data.getUser().getFullName()).append('\n')
				.append("RunMode:\t").append(
						data.getElementValue(DataLoaderHandler._RUNMODE_))
				.append('\n').append("Successful records:\t").append(
						data.getSuccessCount()).append('\n');
		if (inlogName != null) {
			sb.append("input:\t").append(inlogName).append("\n");
		}
		if (outLogName != null) {
			sb.append("output:\t").append(outLogName).append("\n");
		}
		try {
			Mail.sendMail(data.getEMailList(), subject, sb.toString(),
					"text/plain");
		} catch (final MessagingException e) {
			throw new Error(e);
		}
	}

	private static void sendErrorEMail(final DataLoaderData data,
			final IncorrectInputException iie) {
		final String subject = String.format("DL: %s load", "failed");
		final StringBuilder sb = new StringBuilder(200);
		sb.append("User:\t").append(data.getUser().getFullName()).append('\n')
				.append("RunMode:\t").append(
						data.getElementValue(DataLoaderHandler._RUNMODE_))
				.append('\n').append(iie.getMessage());

		try {
			Mail.sendMail(data.getEMailList(), subject, sb.toString(),
					"text/plain");
		} catch (final MessagingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves the whole input as logDir/name.<stamp>.success.tab or .fail.tab. The name must match
	 * the allowed character class and contain no "..", otherwise an Error is thrown; slashes in it
	 * create subdirectories under logDir.
	 */
	private static String logInputFile(final DataLoaderData data,
			final String xmlFile, final boolean success) {
		String logName = xmlFile;
		if (!logName.matches("[-A-Za-z0-9_\\/.]+")) {
			throw new Error("Invalid logName: " + logName);
		}
		if (logName.indexOf("..") >= 0) {
			throw new Error("Invalid logName: " + logName);
		}

		logName = data.getLogDir() + "/" + logName;
		logName += "." + DataFormat.getFileTimestamp();
		logName += success ? ".success.tab" : ".fail.tab";

		// The regex strips the last path segment to get the parent directory, e.g.
		// "/log/a/b.<stamp>.fail.tab" gives "/log/a".
		final File dir = new File(logName.replaceAll("[/\\\\][^/\\\\]+$", ""));
		if (!dir.exists() && !dir.mkdirs()) {
			throw new Error("Could not create directory:" + dir.getPath());
		}

		try {
			final BufferedWriter out = new BufferedWriter(new FileWriter(
					logName));
			out
					.write(data
							.getElementValue(DataLoaderHandler._INDATA_));
			out.close();
			return logName;
		} catch (final IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * Writes the same Excel HTML as saveLogFile to the given path; any IOException becomes an
	 * Error.
	 */
	private static void logOutputFile(final DataLoaderData data,
			final String outLogName, final boolean success) {
		final ExportInformation info = new ExportInformation(
				data.getServerUrl(), ExportInformation.Application.EXCEL);
		final String baseURL = info.getBaseUrl();
		try {
			final PrintWriter out = new PrintWriter(new FileWriter(outLogName));
			outputExcelResultFile(data, out, baseURL, success);
			out.close();
		} catch (final IOException e) {
			throw new Error(e);
		}
	}

}
