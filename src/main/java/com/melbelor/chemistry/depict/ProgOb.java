/*
 * Runs an external program and talks to it over its standard streams, one text message at a time,
 * each ending with the line "Qwerty: Over.". converse writes a request ending with that line, and
 * fetchResponse reads the reply up to the same line into one reused buffer. The constructor reads
 * this way once to capture the program's greeting. close shuts the streams and makes sure the
 * process ends.
 */
package com.melbelor.chemistry.depict;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ProgOb {
	Process progObProcess;
	BufferedReader fromProgObReader;
	OutputStream toProgObStream;
	BufferedReader fromProgObError;
	ReaderDumper   errorDumper;
	
	String initMsg;

	StringBuilder buffer = new StringBuilder(200);

	public ProgOb(String cmdLine) throws IOException {
		startService(cmdLine);
		fetchResponse();
		initMsg = buffer.toString();
	}

	public String getInitMsg() {
		// The greeting is handed out once; later calls return null.
		String msg = initMsg;
		initMsg = null;
		return msg;
	}

	public String converse(String command, byte[] data) throws IOException {
		if (command == null) command = "";
		// getBytes uses the platform default charset.
		toProgObStream.write(command.getBytes());
		if (!command.endsWith("\n"))
			toProgObStream.write('\n');
		// Data is written raw; a newline is added only when non-empty data lacks one, so the end
		// line starts on its own line.
		toProgObStream.write(data);
		if (data.length > 0 && data[data.length - 1] != '\n') toProgObStream.write('\n');
		toProgObStream.write("Qwerty: Over.\n".getBytes());
		toProgObStream.flush();
		fetchResponse();

		return buffer.toString();
	}

	public String converse(String command) throws IOException {
		if (command == null) command = "";
		toProgObStream.write(command.getBytes());
		if (!command.endsWith("\n"))
			toProgObStream.write('\n');
		toProgObStream.write("Qwerty: Over.\n".getBytes());
		toProgObStream.flush();
		fetchResponse();

		return buffer.toString();
	}

	public String close() {
		try {
			toProgObStream.close();
			fromProgObReader.close();
			fromProgObError.close();
		} 
		catch ( Throwable e) {
			e.printStackTrace();
		}
		

		try {
			// wait for the stderr reader to finish
			errorDumper.join(1000);
			
			if(errorDumper.isAlive()) {
				errorDumper.destroy();
				System.err.println("ProgOb errDumb needed destroy!");
			}
			
			// if programm is still running (or not yet started), kill it...
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					System.err.println("ProgOb needed to be destroyed");
					progObProcess.destroy();
				}
			};
			
			// A daemon timer destroys the process if it has not exited within 1 second of waitFor
			// starting; cancel stops the timer once the process ends.
			Timer t = new Timer(true);
			t.schedule(tt, 1000);
			progObProcess.waitFor();
			t.cancel();
			
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
			progObProcess.destroy();
		}
		return "";
	}

	private void fetchResponse() throws IOException {
		String line;
		int nLines;
		buffer.setLength(0);
		nLines = 0;
		while ((line = fromProgObReader.readLine()) != null) {
			if (line.equals("Qwerty: Over.")) {
				// A one-line reply loses its trailing newline while longer replies keep all of
				// theirs: "OK" comes back as "OK", but two lines come back as "a\nb\n".
				if (nLines == 1)
					buffer.setLength(buffer.length() - 1);
				return;
			} else {
				buffer.append(line).append('\n');
				nLines++;
			}
		}
		// Reached when the program's output ends before the end line, as when the process has
		// exited.
		throw new IOException(
				"Qwerty: Over. not found and stream closed. Output:\nA:" + buffer.toString() + ":e");
	}

	private void startService(String cmdLine) throws IOException {
		System.err.println("Starting: " + cmdLine);

		Runtime rt = Runtime.getRuntime();
		// Runtime.exec(String) splits cmdLine into program and arguments at whitespace.
		progObProcess = rt.exec(cmdLine);
		toProgObStream = progObProcess.getOutputStream();
		fromProgObReader = new BufferedReader(new InputStreamReader(progObProcess.getInputStream()));
		fromProgObError = new BufferedReader(new InputStreamReader(progObProcess.getErrorStream()));
		errorDumper = new ReaderDumper(fromProgObError);
	}

}
