package com.melbelor.reporting.filter.engine;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * dump the console output of an external program execution<br>
 */
public class ProgramErrorOutputReader  implements Runnable {
	private final BufferedReader reader;
	private final boolean doPrint;
	private boolean hasCompleted = false;

	/**
	 * @param errorOutput which is the standard error output associated with an already started <code>java.lang.Process</code> 
	 */
	ProgramErrorOutputReader(BufferedReader errorOutput, boolean printOutput) {
		this.reader = errorOutput;
		this.doPrint = printOutput;
	}

	@Override
	public void run() {
		String line;	
		try {
			// Reads until the program closes stderr. Lines are always consumed, even when not
			// printed, so the program is not blocked writing errors.
			while ((line = this.reader.readLine()) != null) {
				if (this.doPrint) {
					System.err.println(line);
				}				
			}				
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				this.reader.close();
				// Set only when the reader closes without error.
				hasCompleted = true;
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}
	}
	
	public boolean hasCompleted(){ return hasCompleted;}

}
