/*
 * Runs on its own thread to drain a process's error stream line by line, appending each line plus
 * '\n' to the given builder, then closes the reader.
 */
package com.melbelor.utility;

import java.io.BufferedReader;
import java.io.IOException;

class ProgramErrorReader implements Runnable {
	private final BufferedReader reader;
	private final StringBuilder output;

	ProgramErrorReader(BufferedReader errOutReader, StringBuilder errOut) {
		reader = errOutReader;
		output = errOut;
	}

	public void run() {
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// A null builder still reads every line, so the stream is consumed but the text is
				// discarded.
				if (output == null)
					continue;
				output.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
