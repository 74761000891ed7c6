/*
 * Runs on its own thread and feeds the external program. For each parent hit it runs the engine's
 * prepared SQL with the hit id as parameter 1 and passes every row to the format writer, which
 * writes to the program's standard input. Closing the writer in finally closes that stream, so the
 * program sees the end of its input even if the loop ends early. An InterruptedException ends the
 * thread quietly, and any other exception is rethrown as an Error.
 */
package com.melbelor.reporting.filter.engine;

import com.melbelor.reporting.HitIteratorInterface;
import com.melbelor.reporting.filter.ExecFilterDescription;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * To be executed concurrently with an <code>ExecEngine</code> execution to send output from an sql to the program input stream, while reading the program output stream outside of the thread
 * 
 */
class ProgramInputWriter implements Runnable {
	private final ExecEngine execFilterEngine;
	private final ResultSetToInputWriter writer;

	ProgramInputWriter(ExecEngine filterEngine) {
		this.execFilterEngine = filterEngine;
		ExecFilterDescription.FileType inputFileType = filterEngine.getInputFileType();
		// Only SDF input is supported; any other type raises an Error here, on the thread that
		// builds the engine.
		if (inputFileType == ExecFilterDescription.FileType.SDF) {
			this.writer = new ResultSetToSDFWriter(filterEngine.getProgramInput());
		}else {
		  throw new Error("Should not happened.");
		}
	}
	
	@Override
	public void run() {
		final HitIteratorInterface parentHitIt = execFilterEngine.getParentHitIterator();
		final PreparedStatement searchSpaceSQL = execFilterEngine.getSearchSpaceSQLStatement();

		try {
			while (parentHitIt.hasNextHit()) {
				final long hitId = parentHitIt.nextHit();
				searchSpaceSQL.setLong(1, hitId);
				final ResultSet rset = searchSpaceSQL.executeQuery();
				
				while (rset.next()) {
					writer.writeResultSetValuesToProgramInput(hitId, rset);
				}
				// Each result set is closed before the next hit reuses the same statement.
				rset.close();
			}
		} catch (InterruptedException e) {
			System.err.println("ProgramInputWriter catches InterruptedException.");
			return;
		} catch (Exception e) {
			throw new Error(e);
		}finally{
			this.writer.close();
		}	
	}
}
