package com.melbelor.reporting.filter.engine;

import com.melbelor.io.dataAccess.DAError;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.reporting.HitIteratorInterface;
import com.melbelor.reporting.filter.ExecFilterDescription;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.reporting.filter.FilterOptionInterface;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper iterator object to traverse through the hits by an execute filter.
 * <br>
 * Instantiation of the engine will start the underlying program execution.
 * <br>
 * It is responsible for writing hit data to the program input stream and extract/load program output to database.<br>
 * The program input stream is written by a ProgramInputWriter object, with data read from a result set retrieved by the SQL specified by the filter. <br> 
 * The retrieved data is then written to the program input stream in the format required by the filter.<br>
 * The corresponding program output is then stored to the database accordingly.<br>
 * 
 * @see ProgramInputWriter
 * @see ExecutionDataLoader
 */
public class ExecEngine extends Engine {
	/**
	 * These tags are written into every record sent to the program and read back from its output
	 * records, so both sides must use the same strings.
	 */
	static final String HIT_ID_TAG = "_hitId_";
	static final String CANDIDATE_ID_TAG = "_candidatePK_";
	private final Process myProcess;
	private final ExecutionDataLoader dataLoader;
	private final Thread progInputWriterThread;
	private final Thread errorOutputReaderThread;

/**
 * Instantiates a new exec engine.
 *
 * @param parentHits an iterator over the hits of the parent node's engine
 * @param filter of this filter engine
 * @throws IncorrectInputException - if the filter could not be executed
 */
	public ExecEngine(HitIteratorInterface parentHits, Filter filter)throws IncorrectInputException {
		super(parentHits, filter);
		
		// Order matters. The statement is prepared by super() before the writer thread uses it,
		// and the process must exist before its streams are wrapped. Input is written on its own
		// thread and stderr is drained on another, so the caller can read program output while the
		// program is still being fed; a full pipe would otherwise stall the program.
		myProcess = createMyProcess();			
		
		final ExecFilterDescription.FileType fileType = ((ExecFilterDescription)this.filterDescription).getOutputFiletype();
		this.dataLoader = new ExecutionDataLoader(parentHits.getUpdateConnection(), filter, fileType, myProcess.getInputStream());

		ProgramInputWriter riw = new ProgramInputWriter(this);
		this.progInputWriterThread = new Thread(riw);
		this.progInputWriterThread.start();
		
		InputStreamReader isr = new InputStreamReader(myProcess.getErrorStream());
		BufferedReader br = new BufferedReader(isr);
		ProgramErrorOutputReader errOut = new ProgramErrorOutputReader(br, true);
		this.errorOutputReaderThread = new Thread(errOut);
		this.errorOutputReaderThread.start();			
	}
	
	/**
	 * Command layout: the executable, then a name/value pair for every config option, then
	 * name/value pairs only for input options flagged as program parameters. For example: exec,
	 * -a, 1, -b, x.
	 */
	private Process createMyProcess() throws IncorrectInputException{
		List<String> cmd = new ArrayList<String>();
		ExecFilterDescription efd = (ExecFilterDescription)filterDescription;
		final String exec = efd.getExecutable();
		cmd.add(exec);
		
		// add the filter configuration parameter in the command:
		List<FilterOptionInterface> confOpts = filterDescription.getConfigOptions();
		for (int i=0; i<confOpts.size(); i++) {
			FilterOptionInterface opt = confOpts.get(i);
			cmd.add(opt.getName());
			cmd.add(opt.getValue());
		}
		// add filter input option values if it is program parameter
		List<FilterOptionInterface> inOpts = filterDescription.getInputOptions();
		// Input options and their values are matched by index, not by name.
		assert (filterOptionValues.size() == inOpts.size());
		for (int i=0; i<filterOptionValues.size(); i++) {
			FilterOptionInterface inOpt = inOpts.get(i);
			if (inOpt.isProgramParameter()) {
				NameValuePair<String, String> nvp = filterOptionValues.get(i);
				String optName = nvp.getName();
				String optVal = inOpt.getCommandLineValue(nvp.getValue());
				assert optName.equals(inOpt.getName());
				cmd.add(optName);
				cmd.add(optVal);
			}
		}		
		
	    ProcessBuilder pb = new ProcessBuilder(cmd);
	    try {
			return pb.start();
		} catch (IOException e) {
			String s = "Could not start " + exec + '\n' + e.getMessage();
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
		}		
	}
	
	protected ExecFilterDescription.FileType getInputFileType(){
		return ((ExecFilterDescription)filterDescription).getInputFileType();
	}
	
	protected OutputStream getProgramInput(){
		if (myProcess == null) return null;
		return myProcess.getOutputStream();
	}
	
	@Override
	public boolean hasNextHit() throws InterruptedException {
		// Once terminate() has set the flag, the next call marks the execution terminated, frees
		// resources and throws.
		if (isInterrupted) {
			dataLoader.terminateExecution(parentHits.getUpdateConnection());
			this.freeLocalResources();
			System.err.println("ExecEngine throws InterruptedException.");
			throw new InterruptedException();
		}
		// A hit buffered by an earlier call is returned again without reading more output.
		if (currentHitId != Long.MIN_VALUE) return true;
		
		DataRecord rec = dataLoader.getNextRecord(parentHits.getUpdateConnection());
		while (rec != null) {
			final String hitIdStr = rec.getValue(HIT_ID_TAG);
			assert (DataFormat.isNumeric(hitIdStr));
			long hitId= Long.parseLong(hitIdStr);
			// Several output records may carry the same hit id. Only the first record of each new
			// hit is loaded. Later records equal to the hit last returned by nextHit are skipped.
			if (hitId != lastHitId) {
				dataLoader.loadOutputData(parentHits.getUpdateConnection(), rec);
				currentHitId = hitId;
				lastHitId = Long.MIN_VALUE;
				return true;
			}
			rec = dataLoader.getNextRecord(parentHits.getUpdateConnection());
		}
		return false;
	}
	
	@Override
	public void setFetchSize(int size) { /* do nothing */}

	@Override
	public void close() {
		try {
			// If the output was already fully read, the status stays "completed", because only the
			// first final status is written. Failures are logged, but resources and the parent are
			// always released.
			dataLoader.terminateExecution(parentHits.getUpdateConnection());
			parentHits.getUpdateConnection().commit();
		} catch (SQLException | DAError e) {
			LogHelper.severe(e);
		} finally {
			this.freeLocalResources();
			parentHits.close();
		}
	}
	
	@Override
	public void terminate(){
		// The parent is terminated first so the writer thread's loop over parent hits ends. The
		// flag is raised only after that thread is gone, so the process is not destroyed while it
		// is still being written to.
		parentHits.terminate();
		
		// wait for progInputWriterThread to die before terminating program
		while (progInputWriterThread != null && progInputWriterThread.isAlive()){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Here : progInputWriterThread is not alive or null
		this.isInterrupted = true;
		System.err.println("ExecEngine: isInterrupted = true.");
	}
	
	@Override
	protected void freeLocalResources(){
		super.freeLocalResources();		
		// Runs after the statement is closed and stops the external program.
		myProcess.destroy();
	}
}
