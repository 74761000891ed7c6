/*
 * Records one run of an external program in the database and stores what the program writes to
 * standard output. The constructor chooses or reuses an execution id, inserts the execution row in
 * running status and then the option rows. ExecEngine then alternates getNextRecord, which parses
 * the next SDF record, with loadOutputData, which stores that record's fields once per candidate
 * and updates the stored count. When the parser runs out, or terminateExecution is called, the
 * final status is written once and the output reader is closed.
 */
package com.melbelor.reporting.filter.engine;

import com.melbelor.io.dataAccess.Caller;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Updater;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.registration.dataLoader.fileParser.FileParserFactory;
import com.melbelor.registration.dataLoader.fileParser.FileParserInterface;
import com.melbelor.reporting.filter.ExecFilterDescription;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.reporting.filter.FilterDescriptionInterface;
import com.melbelor.reporting.filter.FilterOptionInterface;
import com.melbelor.reporting.filter.OutputField;
import com.melbelor.reporting.filter.SimpleOption;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.NameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Helper class to manage writing to the database the program data and results.
 * 
 */
public class ExecutionDataLoader {
	private static final char EXECStatus_RUNNING = 'r';
	private static final char EXECStatus_COMPLETED = 'c';
	private static final char EXECStatus_TERMINATED = 't';

	private static final SQLStatement NEXTVal = SQLStatement.createFromLocal(ExecutionDataLoader.class, "filNextval");
	private static final SQLStatement INSExec = SQLStatement.createFromLocal(ExecutionDataLoader.class, "insFILEX");
	private static final SQLStatement UPDExecCount = SQLStatement.createFromLocal(ExecutionDataLoader.class, "updFILEX_COUNT");
	private static final SQLStatement UPDExecStatus = SQLStatement.createFromLocal(ExecutionDataLoader.class, "updFILEX_STATUS");
	private static final SQLStatement DELExec = SQLStatement.createFromLocal(ExecutionDataLoader.class, "delFILEX");
	private static final SQLStatement SELExecId = SQLStatement.createFromLocal(ExecutionDataLoader.class, "selFILEX_Id");

	private static final SQLStatement INSOpt = SQLStatement.createFromLocal(ExecutionDataLoader.class, "insEXOPT");
	private static final SQLStatement DELOpt = SQLStatement.createFromLocal(ExecutionDataLoader.class, "delEXOPT");
	private static final SQLStatement INSOut = SQLStatement.createFromLocal(ExecutionDataLoader.class, "insEXOUT");
	private static final SQLStatement DELOut = SQLStatement.createFromLocal(ExecutionDataLoader.class, "delEXOUT");
	
	private final long executionId;
	private final FilterDescriptionInterface fDescription;
	private final List<OutputField> outputFieldList;
	
	private final FileParserInterface progOutputParser;
	private BufferedReader progOutputReader = null;
	/**
	 * Holds the previous candidate key, so consecutive records for the same candidate are stored
	 * only once.
	 */
	private long lastCandidatePK = Long.MIN_VALUE;
	private int candidateCount = 0;
	/**
	 * Set after the first final-status update; any later update is skipped.
	 */
	private boolean completed = false;

	ExecutionDataLoader(ConnectionWrapper updateConnection, Filter filter, ExecFilterDescription.FileType fileType, InputStream progOutput){
		assert (progOutput != null): "Should not happened.";
		
		this.progOutputReader = new BufferedReader(new InputStreamReader(progOutput));
		this.progOutputParser = createFileParser(fileType, progOutputReader);
		final long registrarUid = filter.getExecutorDBUserid();
		final String treeId = filter.getTreeId();
		final String nodeId = filter.getNodeId();
		this.fDescription = filter.getFilterDescription();
		final String filterId = fDescription.getFilterId();
		String execName = retrieveExecutionName(filter.getInputOptionValues());
				
		// With no execution name, a new id comes from the sequence and the name is built from it;
		// for example, filter id X and id 42 give "X#42".
		if (execName == null || execName.length() <= 0) {
			final Caller c = Caller.factory(NEXTVal);
			this.executionId = c.call().getLong(0);				
			c.close();
			execName = fDescription.getFilterId()+ '#'+ executionId;
		}else { // check if execName already exists in this context
			Object[] params = { registrarUid, execName, filterId, treeId, nodeId };
			long id = SELExecId.selectSingleValue(updateConnection, params).getLong();
			// Any id of zero or less is treated as no match, so a fresh id is taken from the
			// sequence.
			if (id>0) {
				this.executionId =  id;
				deleteOldExecutionData(updateConnection, this.executionId);
			} else{
				final Caller c = Caller.factory(NEXTVal);
				this.executionId = c.call().getLong(0);				
				c.close();				
			}			
		}
		
		this.outputFieldList = fDescription.getOutputFieldList();
		
		// The run starts with a count of 0 and status 'r'; the count and status are changed later
		// by updateCandidateCount and updateFinalExecStatus.
		Object[] params = new Object[INSExec.getNParam()];
		params[0] = executionId;
		params[1] = registrarUid;
		params[2] = execName;
		params[3] = filterId;
		params[4] = fDescription.getFilterVersion();
		params[5] = treeId;
		params[6] = nodeId;
		params[7] = candidateCount;
		params[8] = String.valueOf(EXECStatus_RUNNING);
		final Updater execIns = Updater.factory(updateConnection, INSExec);
		execIns.update(params);
		execIns.close();
		
		// One Updater writes both config and input options, and each row is keyed by executionId.
		final Updater optIns = Updater.factory(updateConnection, INSOpt);
		loadConfigOption(optIns, fDescription.getConfigOptions());
		loadInputOption(optIns, filter.getInputOptionValues());
		optIns.close();
	}
	
	/**
	 * Only SDF is accepted. Any other type, or a parser that fails to build, ends in an Error.
	 */
	private static FileParserInterface createFileParser(ExecFilterDescription.FileType fType, BufferedReader reader) {
		if (ExecFilterDescription.FileType.SDF == fType) {
			FileParserFactory.FileType dlFileType = FileParserFactory.FileType.SDF;
			try {
				return FileParserFactory.createNonDLFileParser(dlFileType, reader);
			} catch (Exception e) {
				throw new Error("Should not happened.");
			}		
		}
		throw new Error("Should not happened.");
	}

	/**
	 * Deletes the output rows first, then the options, then the execution row itself.
	 */
	private static void deleteOldExecutionData(ConnectionWrapper con, long executionId) {
		final Updater delEOut = Updater.factory(con, DELOut);
		final Updater delEOpt = Updater.factory(con, DELOpt);
		final Updater delExec = Updater.factory(con, DELExec);
		delEOut.update(Long.valueOf(executionId));
		delEOpt.update(Long.valueOf(executionId));
		delExec.update(Long.valueOf(executionId));
		delEOut.close();
		delEOpt.close();
		delExec.close();
	}
	
	/**
	 * Returns the value of the first "_EXECName_" input option, or null if there is none.
	 */
	private static String retrieveExecutionName(final List<NameValuePair<String,String>> inputOptions) {
		for (NameValuePair<String, String> opt: inputOptions) {
			if ("_EXECName_".equals(opt.getName())) {
				return opt.getValue();
			}
		}
		return null;
	}

	private void loadConfigOption(final Updater optIns, final List<FilterOptionInterface> options) {
		if (options == null || options.size() == 0) {return;}
		
		// The array is reused: slot 0 stays the execution id and only the name and value change
		// for each option.
		final Object[] params = new Object[3];
		params[0] = executionId;
		
		for ( final FilterOptionInterface opt : options) {
			params[1] = opt.getName();
			params[2] = opt.getValue();
			optIns.update(params);			
		}
	}
	
	private void loadInputOption(final Updater optIns, final List<NameValuePair<String,String>> options) {
		if (options == null || options.size() == 0) {return;}
		
		final Object[] params = new Object[3];
		params[0] = executionId;
		
		for (NameValuePair<String, String> opt: options) {
			params[1] = opt.getName();
			params[2] = opt.getValue();
			optIns.update(params);
		}
	}

	/**
	 * At the end of the output this marks the run completed, which also closes the reader, and
	 * returns null. Only the first record of each parsed entry is returned, and any exception is
	 * rethrown as an Error.
	 */
	DataRecord getNextRecord(ConnectionWrapper updateConnection) {
		try {
			if (!progOutputParser.hasNext()) {
				this.completeExecution(updateConnection);
				return null;
			}
			return progOutputParser.next()[0];
		} catch (Exception e) {
			throw new Error(e);
		}
	}
	
	/**
	 * Stores one row for each declared output field. Positions 0/1 and 5/6 both hold the execution
	 * id and candidate key, and 7 repeats the field name. FLOAT and INTEGER values go in position
	 * 4 as Double or Long with position 3 null; other values go in position 3 with position 4
	 * null.
	 */
	@SuppressWarnings("boxing")
	void loadOutputData(ConnectionWrapper con, DataRecord rec) {
		if (outputFieldList == null) {return;}
		
		final String pk = rec.getValue(ExecEngine.CANDIDATE_ID_TAG);
		assert(pk != null && DataFormat.isNumeric(pk));
		Long candidatePK = Long.parseLong(pk);
		// Only a change of key is stored; for example, candidate keys 7, 7, 9 store rows for 7 and
		// 9 and leave the count at 2.
		if(lastCandidatePK == candidatePK){return;}
		
		lastCandidatePK = candidatePK;
		final Updater outIns = Updater.factory(con, INSOut);
		final Object[] params = new Object[INSOut.getNParam()];
		params[0] = executionId;
		params[1] = candidatePK;
		params[5] = executionId;
		params[6] = candidatePK;
		
		for(final OutputField field : outputFieldList) {
			final SimpleOption.OptionType fieldtype = field.getFieldType();
			final String fieldname = field.getFieldName();
			final String value = rec.getValue(fieldname);
			
			String strVal = null;
			Object numVal = null;
			if (fieldtype == SimpleOption.OptionType.FLOAT) {
				assert (DataFormat.isNumeric(value)): "Should not happened. Output value should be a number.";
				numVal = Double.parseDouble(value);
			} else if (fieldtype == SimpleOption.OptionType.INTEGER) {
				assert (DataFormat.isInteger(value)): "Should not happened. Output value should be a number.";
				numVal = Long.parseLong(value);
			}else {
				strVal = value;
			}
			params[2] = fieldname;
			params[3] = strVal;
			params[4] = numVal;
			params[7] = fieldname;
			outIns.update(params);
		}
		candidateCount++;
		// The count in the database is updated after every new candidate, so a stopped run still
		// shows how many candidates were stored.
		this.updateCandidateCount(con, candidateCount);
		outIns.close();
	}
	
	/**
	 * Setting the field to null makes a second call do nothing.
	 */
	private void closeOutputReader(){
		if (progOutputReader != null){
			try {
				progOutputReader.close();
			} catch (IOException e) {
				throw new Error("Should not happened.");
			}
			progOutputReader = null;
		}
	}
	
	private void completeExecution(ConnectionWrapper con){
		updateFinalExecStatus(con, EXECStatus_COMPLETED);
	}

	void terminateExecution(ConnectionWrapper con) {
		updateFinalExecStatus(con, EXECStatus_TERMINATED);
		System.err.println("Interrupt ExecutionDataLoader.");
	}

	/**
	 * Only the first call writes. If the run has already completed, a later terminateExecution,
	 * for example from ExecEngine.close, leaves status 'c' and the count as they are.
	 */
	private void updateFinalExecStatus(ConnectionWrapper con, char status) {
		assert (EXECStatus_COMPLETED==status || EXECStatus_TERMINATED==status);
		if (completed) return;
		final Updater upd = Updater.factory(con, UPDExecStatus);
		Object[] params = new Object[UPDExecStatus.getNParam()];
		params[0] = this.candidateCount;
		params[1] = String.valueOf(status);
		params[2] = this.executionId;
		upd.update(params);
		upd.close();
		closeOutputReader();
		completed = true;
	}

	/**
	 * Writes the running candidate count for this execution only.
	 */
	private void updateCandidateCount(ConnectionWrapper con, int count) {
		final Updater upd = Updater.factory(con, UPDExecCount);
		Object[] params = new Object[UPDExecCount.getNParam()];
		params[0] = count;
		params[1] = executionId;
		upd.update(params);
		upd.close();
	}
}
