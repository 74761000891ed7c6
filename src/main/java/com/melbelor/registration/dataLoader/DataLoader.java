/*
 * Command-line data loader that reads records from an input stream, checks or loads them through a
 * LoadEngine driven by a configuration file, and ends the database transaction according to a
 * transaction mode. main turns command-line options into DLParameters, opens the connection, the
 * input reader and the output writer, and then calls execute. execute first runs setParameters,
 * which fills the mode, credential, parser and error-log fields it relies on. It then either only
 * validates the configuration, or executes it and passes each parsed record through prepare and,
 * in load mode, load. The per-run counters stay readable through the getters after execute
 * returns.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.DLParameters.DLRunMode;
import com.melbelor.registration.dataLoader.DLParameters.TransactionMode;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.registration.dataLoader.fileParser.FileParserFactory;
import com.melbelor.registration.dataLoader.fileParser.FileParserFactory.FileType;
import com.melbelor.registration.dataLoader.fileParser.FileParserInterface;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class DataLoader {
	/**
	 * Keys in the variable map handed to executeConfiguration, alongside the application-specific
	 * variables taken from the parameters.
	 */
	public static final String VAR_LOGINUSER = "LOGIN_USER";
	public static final String VAR_LOGINPW = "LOGIN_PASSWORD";

	private ConnectionWrapper con;
	private BufferedReader in;
	private BufferedWriter out;

	private String loginUser = null;
	private String loginPassword = null;
	private FileType datafileType = null;
	private String configFname = null;
	private DLRunMode runMode = null;
	private TransactionMode transactMode = null;
	private String errLogFname = null;

	/**
	 * Set by setParameters only when both a data file type and a reader are given.
	 */
	private FileParserInterface fileParser = null;
	private BufferedWriter errLogOut = null;
	private int countRecords = 0;
	private int countSuccess = 0;

	public DataLoader() {
		con = null;
		in = null;
		out = null;
	}

	/**
	 * Returns true only when every record and the final tasks succeeded. In CHECK_CONFIGURATION
	 * mode it returns true straight after validation, without executing the configuration or
	 * reading any data. A failure in the final tasks is rethrown only after the transaction has
	 * been ended, the outcome logged and the engine and error log closed.
	 */
	public boolean execute(
			ConnectionWrapper dbCon, DLParameters params, BufferedReader reader,
			BufferedWriter writer) throws IOException, IncorrectInputException, SQLException {
		long start = System.currentTimeMillis();
		con = dbCon;
		in = reader;
		out = writer;
		setParameters(params);
		LoadEngine engine = new LoadEngine(con);
		// Only the presence of the option matters; its value is ignored.
		if (params.get("printStackTrace")==null) {
			engine.setPrintStackTrace(false);
		} else {
			engine.setPrintStackTrace(true);
		}
		if (params.get("printTaskTiming")!=null) {
			// The value must parse as an int, or parseInt throws NumberFormatException; for
			// example "-printTaskTiming 1000" passes 1000, and an absent option passes 0.
			engine.setTaskTimingRecordCount(Integer.parseInt(params.get("printTaskTiming")));
		} else {
			engine.setTaskTimingRecordCount(0);
		}
		if (runMode == DLRunMode.CHECK_CONFIGURATION) {
			try {
				engine.validateConfiguration(configFname, out);
				return true;
			} catch (IncorrectInputException e) {
				String s = "XML configuration is not correct. To get detail information, set -runMode "
						+ DLRunMode.CHECK_CONFIGURATION
						+ " and check the output configuration file.\n"
						+ configFname + "\n" + e.getMessage();
				if (params.get("printStackTrace")!=null) {
					e.printStackTrace();
				}
				Message m = new Message(s, Message.Level.ERROR, configFname);
				throw new IncorrectInputException(m);
			}
		}
		// The login entries go in first, so an application variable named LOGIN_USER or
		// LOGIN_PASSWORD replaces them, because HashMap.put overwrites.
		Map<String, String> map = new HashMap<String, String>();
		map.put(VAR_LOGINUSER, loginUser);
		map.put(VAR_LOGINPW, loginPassword);
		String[] appVariables = params.getSpecificVariableNames();
		if (appVariables.length>0) {
			for (int i=0; i<appVariables.length; i++) {
				map.put(appVariables[i], params.get(appVariables[i]));
			}
		}
		engine.executeConfiguration(configFname, map);

		String[] prependTags = engine.getPrependOutputTags();
		String[] appendTags = engine.getAppendOutputTags();

		// In CHECK_DATA mode the header is written without the configuration's prepend and append
		// tags.
		if (runMode==DLRunMode.CHECK_DATA) {
			prependTags = null;
			appendTags = null;
		}
		fileParser.writeHeaderLines(out, prependTags, appendTags);
		if (errLogOut != null) fileParser.writeHeaderLines(errLogOut, prependTags, appendTags);
		boolean recSuccess;

		boolean quiet = params.get("quiet")!=null;
		boolean pauseForDebug = params.get("pauseForDebug")!=null;
		countRecords = 0;
		countSuccess = 0;
		// Each parser step yields an array of DataRecord that counts as one record. Every part
		// must prepare and, in load mode, load for the record to succeed. A part that fails to
		// prepare is not loaded, but the parts after it are still processed.
		while(fileParser.hasNext()) {
			DataRecord[] recs = fileParser.next();
			countRecords++;
			recSuccess = true;
			for(DataRecord rec:recs) {
				boolean prepSuccess = engine.prepareOneRecord(rec);
				if(!prepSuccess) {
					recSuccess = false;
				} else {
					if(runMode==DLRunMode.CHECK_DATA) {
						// data is only checked, not loaded
					} else if(!engine.loadOneRecord(rec)) {
						recSuccess = false;
					}
				}
			}

			// COMMIT_RECORD commits or rolls back per record only in LOAD_DATA mode, while
			// ROLLBACK_RECORD rolls back after every record in any mode. All other modes leave the
			// work open until the end of the run.
			if (transactMode==TransactionMode.COMMIT_RECORD) {
				if (runMode==DLRunMode.LOAD_DATA) {
					if (recSuccess) {
						con.commit();
					} else {
						con.rollback();
					}
				}
			} else if (transactMode==TransactionMode.ROLLBACK_RECORD) {
				con.rollback();
			}

			// Failed records are copied to the error log when one is open. Every record is echoed
			// to the output unless the quiet option is set.
			if (recSuccess) {
				countSuccess++;
			} else if (!recSuccess && errLogOut!=null) {
				fileParser.write(errLogOut,recs);
			}
			if (!quiet) {
				fileParser.write(out,recs);
			}
			if (pauseForDebug) {
				System.err.printf("%d records done with %s; press enter.", countRecords, recSuccess?"success":"error");
				// Blocks until a line is read from standard input.
				new BufferedReader(new InputStreamReader(System.in)).readLine();
			}
		}
		boolean finalWasSuccess = true;
		IncorrectInputException finalException = null;
		// Final tasks run even when some records failed. Under COMMIT_RECORD in LOAD_DATA mode,
		// their work is committed here, because the per-record commits do not cover it.
		try {
			engine.executeFinalTasks(runMode);
			if (runMode==DLRunMode.LOAD_DATA && transactMode==TransactionMode.COMMIT_RECORD) {
				con.commit();
			}
		} catch(IncorrectInputException e) {
			finalException = e;
			finalWasSuccess = false;
		}

		String succeded;
		String rollBack = "";
		// Full success commits in LOAD_DATA mode unless the mode is ROLLBACK, ROLLBACK_RECORD or
		// NO_ACTION; NO_ACTION leaves the transaction open and the rest roll back. For example, 10
		// records read with 9 stored under COMMIT_RUN takes the else branch, logs UNSUCCESSFULLY
		// before rollback, and returns false.
		if (countSuccess == countRecords && finalWasSuccess) {
			succeded = "successfully";
			if (runMode==DLRunMode.LOAD_DATA &&
					transactMode!=TransactionMode.ROLLBACK && transactMode!=TransactionMode.ROLLBACK_RECORD) {
				if (transactMode==TransactionMode.NO_ACTION) {
					rollBack = ", transaction not completed.";
				} else {
					con.commit();
				}
			} else {
				rollBack = " before rollback";
				con.rollback();
			}
		} else {
			// COMMIT_RUN_ALWAYS commits partial work in LOAD_DATA mode, but the result is still
			// reported as false below.
			if (runMode==DLRunMode.LOAD_DATA && transactMode==TransactionMode.COMMIT_RUN_ALWAYS) {
				succeded = "with errors";
				con.commit();
			} else if (transactMode==TransactionMode.NO_ACTION)  {
				succeded = "UNSUCCESSFULLY";
				rollBack = ", transaction not completed";
			} else {
				succeded = "UNSUCCESSFULLY";
				rollBack = " before rollback";
				con.rollback();
			}
			finalWasSuccess = false;
		}

		LogHelper.LOG.info(String.format("DataLoader completed %s:\n  %d records read\n  %d records stored%s.\nLOADMODE: %s\n",
				succeded,countRecords,countSuccess,rollBack,transactMode.toString()));

		User usr = new User(loginUser);
		// A task log entry is written only when at least one record was read.
		if (countRecords >0) {
			LogHelper.logTask(usr.getUserDBId(), "CLDataLoader",
					configFname, runMode.toString(),
					Boolean.toString(finalWasSuccess),
					System.currentTimeMillis()-start);
		}
		if (params.get("printTaskTiming")!=null) {
			engine.printTaskTimings();
		}

		engine.close();
		if (errLogOut != null) errLogOut.close();

		// The final-task exception is rethrown only now, so commit or rollback, logging and
		// closing have already happened.
		if (finalException != null) throw finalException;
		return finalWasSuccess;
	}

	/**
	 * Collects errors into msgList and throws them in two batches: first parsing, config path and
	 * error-log problems, then mode-dependent requirements. Missing credentials throw at once.
	 * CHECK_DATA forces ROLLBACK, so a check run never keeps data.
	 */
	private void setParameters(DLParameters params)
			throws IOException, IncorrectInputException {
		ArrayList<Message> msgList = new ArrayList<Message>();
		String fTypeStr = params.get("dataFileType");
		datafileType = FileParserFactory.toFileType(fTypeStr);

		String s = params.get("runMode");
		runMode = DLRunMode.toRunMode(s);
		if (runMode == null) {
			s = "Missing or wrong" + "runMode specification. Expect: " + "-runMode="
					+ DLRunMode.CHECK_CONFIGURATION.toString() + '|'
					+ DLRunMode.CHECK_DATA.toString() + '|'
					+ DLRunMode.LOAD_DATA.toString() + '|' + '.';
			msgList.add(new Message(s, Message.Level.ERROR, null));
		} else {
			if (runMode == DLRunMode.CHECK_DATA) {
				transactMode = TransactionMode.ROLLBACK;
			} else {
				s = params.get("transact");
				transactMode = TransactionMode.toTransactionMode(s);
			}
		}
		loginUser = params.get("userid");
		loginPassword = params.get("pw");
		if (loginUser==null || loginPassword==null) {
			s = "Missing userid or " + "-pw specification.";
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
		}
		configFname = params.get("configFile");
		// The parser may name its own configuration file, which overrides configFile. That name
		// must be relative and free of "..", and is then prefixed with configBaseDir. For example,
		// "a/b.xml" with base "/cfg" becomes "/cfg" plus the separator plus "a/b.xml".
		if (datafileType != null
				&& in != null) {
			try {
				fileParser = FileParserFactory.fileParser(
						configFname, datafileType, in);
				if (fileParser == null) {
					s = "Data file is not a " + fTypeStr + " file.";
					msgList.add(new Message(s, Message.Level.ERROR, null));
				} else if (fileParser.getConfigFilename()!=null) {
					configFname = fileParser.getConfigFilename();
					if (configFname.startsWith("/") ||
							configFname.startsWith(Character.toString(File.separatorChar))) {
						msgList.add(new Message("Config file may not be specified by absolute path: "
								+ configFname, Message.Level.ERROR, null));
					}
					if (configFname.contains("..")) {
						msgList.add(new Message("Config file may not contain '..': "
								+ configFname, Message.Level.ERROR, null));
					}
					if (params.get("configBaseDir")!=null) {
						configFname = params.get("configBaseDir") + File.separator + configFname;
					}

				}
			} catch (IncorrectInputException e) {
				// Parser errors are merged into the same list, so the user sees all problems
				// together.
				for (int i = 0; i < e.getMessages().length; i++) {
					msgList.add(e.getMessages()[i]);
				}
			}
		}
		if (configFname == null) {
			s = "Missing configFile specification.";
			msgList.add(new Message(s, Message.Level.ERROR, null));
		}

		errLogFname = params.get("errLogFile");
		if (errLogFname!=null) {
			try {
				// The error log is created here, before the later checks run; FileWriter truncates
				// an existing file.
				errLogOut = new BufferedWriter(new FileWriter(errLogFname));
			} catch (IOException e) {
				s = "Could not create the file " + errLogFname + ".";
				msgList.add(new Message(s, Message.Level.ERROR, null));
			}
		}

		// Throwing here ensures the mode checks below never see an unusable parser or an unknown
		// run mode.
		if (msgList.size() > 0) {
			throw new IncorrectInputException(msgList.toArray(new Message[msgList.size()]));
		}

		// Every mode except CHECK_CONFIGURATION needs a data input and a file type.
		if (runMode != DLRunMode.CHECK_CONFIGURATION) {
			if (in==null){
				s = "Missing data file specification.";
				msgList.add(new Message(s, Message.Level.ERROR, null));
			}

			if (datafileType==null ) {
				s = "Missing or wrong " + "dataFileType specification. "
						+ "Expect -dataFileType=" + DLRunMode.LOAD_DATA + "|"
						+ ".";
				msgList.add(new Message(s, Message.Level.ERROR, null));
			}
		}
		// LOAD_DATA needs a transaction mode, and committing per record requires an error log to
		// keep the failed records.
		if (runMode == DLRunMode.LOAD_DATA) {
			if (transactMode==null){
				s = "Missing or wrong " + "transact specification. Expect: -transact="
				        + TransactionMode.ROLLBACK.toString() + "|"
						+ TransactionMode.ROLLBACK_RECORD.toString() + "|"
						+ TransactionMode.COMMIT_RUN.toString() + "|"
						+ TransactionMode.COMMIT_RECORD.toString() + ".";
				msgList.add(new Message(s, Message.Level.ERROR, null));
			} else if (transactMode==TransactionMode.COMMIT_RECORD &&
					errLogFname==null) {
				s = "Name of the error logfile is mandatory, if commit after each record.";
				msgList.add(new Message(s, Message.Level.ERROR, null));
			}
		}

		if (msgList.size() > 0) {
			throw new IncorrectInputException(msgList.toArray(new Message[msgList.size()]));
		}
	}

	public static void main(String[] args) throws IOException, SQLException {
		long startTime = System.currentTimeMillis();
		CommandLineParser parser = new BasicParser();
		Options options = DLParameters.getDLOptions();
		DLParameters params = new DLParameters(options);
		try {
			Option[] opts = parser.parse(options, args).getOptions();
			for (Option opt : opts) {
				// D option values are taken in pairs: "-D a 1 b 2" stores {"a","1"} and {"b","2"}
				// under "D". An odd count indexes past the array, which the catch below turns into
				// the usage message.
				if ("D".equals(opt.getOpt())) {
					String[] values = opt.getValues();
					for (int i=0; i<values.length; i+=2) {
						String[] pair = { values[i], values[i+1] };
						params.put(opt.getOpt(), pair);
					}
				} else {
					String paramVal = opt.getValue();
					// Options given without a value are stored as "y", so presence checks still
					// see them.
					if (paramVal==null) paramVal = "y";
					params.put(opt.getOpt(), paramVal);
				}
			}
		} catch (Exception e) {
			// Any parse failure prints usage at width 120 and exits with status 1.
			LogHelper.LOG.severe("Parsing failed.  Reason: " + e.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(120, "DataLoader", "", DLParameters.getDLOptions(),"");
			System.exit(1);
		}

		String dsName = params.get("datasource");
		ConnectionWrapper con = ConnectionFactory.getConnection(dsName);

		Reader inRdr;
		String filename;
		filename = params.get("inputFile");
		// Input defaults to standard input and output to standard output.
		if (filename == null) {
			inRdr = new InputStreamReader(System.in);
		} else {
			inRdr = new FileReader(filename);
		}
		BufferedReader in = new BufferedReader(inRdr);

		Writer writer;
		filename = params.get("printToFile");
		if (filename == null) {
			writer = new OutputStreamWriter(System.out);
		} else {
			writer = new FileWriter(filename);
		}
		BufferedWriter out = new BufferedWriter(writer);

		// In production, load runs need either the isProduction option or a typed "prd". Without
		// inputFile, the confirmation is read from the same reader as the data, so it consumes the
		// first input line.
		if (Settings.ISProduction && params.get("isProduction")==null &&
				!params.get("runMode").startsWith("check")) {
			System.err.println("To access the production database enter 'prd': ");
			BufferedReader localRdr = in;
			if (params.get("inputFile")!=null) {
				localRdr = new BufferedReader(new InputStreamReader(System.in));
			}
			String input = localRdr.readLine();
			if (! "prd".equalsIgnoreCase(input)) {
				System.err.println("Access to the production system not confirmed!");
				System.exit(1);
			}
		}

		try {
			DataLoader loader = new DataLoader();
			// A false result becomes an IncorrectInputException, so both failure paths are logged
			// the same way.
			if (!loader.execute(con, params, in, out)) {
				String s = "Error occured while loading data.";
				Message msg = new Message(s, Message.Level.ERROR, null);
				throw new IncorrectInputException(msg);
			}
		} catch (IncorrectInputException e) {
			LogHelper.LOG.severe("Error running DataLoader.  Reason:\n" + e.getMessage());
			if (params.get("printStackTrace") != null) {
				LogHelper.severe(e);
			}
		} finally {
			// Closing the output flushes its buffer. IOException and SQLException are not caught
			// and propagate out of main.
			out.close();
			in.close();
			con.close();
		}
		// Integer division truncates, so 1999 ms prints as 1sec.
		System.err.printf("Elapsed time: %dsec\n", (System.currentTimeMillis()-startTime)/1000);
	}

	/**
	 * Counters hold the values of the last execute run and are zero before any run.
	 */
	public int getRecordCount() {
		return countRecords;
	}

	public int getSuccessCount() {
		return countSuccess;
	}
}
