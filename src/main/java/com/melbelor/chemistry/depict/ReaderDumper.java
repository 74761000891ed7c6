package com.melbelor.chemistry.depict;

import com.melbelor.utility.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;

/**Copies what a program writes to its stderr into the log, line by line, from its construction on.
 */
public class ReaderDumper extends Thread {
	private final BufferedReader reader;

	public ReaderDumper(BufferedReader reader) {
		this.reader = reader;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				LogHelper.LOG.warning(line);
			}
		} catch (IOException e) {
			// stream closed
		}
	}

	/**Stops dumping; Thread.destroy() is gone since Java 11.*/
	public void destroy() {
		interrupt();
	}
}
