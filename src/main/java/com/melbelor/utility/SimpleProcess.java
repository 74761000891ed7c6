package com.melbelor.utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple java Process Running class, 
 * it mimic's php system function. It is use to run other programs which the jvm can call.
 * Its main use is to pipe a string to the program's std in and capture the programs std out.
 * 
 * Can also capture std error (captured if it is needed).

 */
public class SimpleProcess {
	private final List<String> command;
	private final String stdIn;
	private final ByteArrayOutputStream stdOut;
	private final StringBuilder errOut;
	private final int retVal;
	

	/**
	 * Instantiates a new simple process.
	 *
	 * @param keepErrorOutput true if the error output should be kept
	 * @param programInput the text which gets sent to the standard input of the program
	 * @param cmd the command-strings and the options for the program
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws InterruptedException the interrupted exception
	 */
	public SimpleProcess(boolean keepErrorOutput, String programInput, List<String> cmd) throws IOException, InterruptedException {
		command=cmd;
			stdIn = programInput;
			stdOut = new ByteArrayOutputStream(2000);
			if(keepErrorOutput)
				errOut = new StringBuilder(2000);
			else 
				errOut=null;
			// executeCommand reads the fields set above, so this call must stay last.
			retVal=executeCommand();
	}

	/**
	 * Instantiates a new simple process.
	 *
	 * @param keepErrorOutput true if the error output should be kept
	 * @param programInput the text which gets sent to the standard input of the program
	 * @param cmd the command-strings and the options for the program
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws InterruptedException the interrupted exception
	 */
	public SimpleProcess(boolean keepErrorOutput,String programInput, String... cmd) throws IOException, InterruptedException {
		command=new ArrayList<String>(cmd.length);
		for(String arg:cmd)
			command.add(arg);
		stdIn = programInput;
		stdOut = new ByteArrayOutputStream(2000);
		if(keepErrorOutput)
			errOut = new StringBuilder(2000);
		else 
			errOut=null;
		retVal=executeCommand();
	}
	
	/**
	 * Input is written and errors are read on separate threads while this thread reads output. A
	 * child that fills one pipe while waiting on another therefore cannot block forever.
	 */
	private int executeCommand() throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(command);
		Process p = pb.start();
		// send Program input
		PrintWriter writer = new PrintWriter(p.getOutputStream());
		// println adds a line separator after the input. A null input is sent as the text "null".
		// This thread is not joined.
		Thread writerThread=new Thread(new ProgramInputWriter(writer, stdIn));
		writerThread.start();
		// read the error output in its own thread
		BufferedReader errOutReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		Thread errReaderThread=new Thread(new ProgramErrorReader(errOutReader,errOut));
		errReaderThread.start();
		// read output
		InputStream stdOutStrm = p.getInputStream();
		byte[] buffer = new byte[2000];
		try {
			int bCount;
			// read returns -1 only at end of stream. With a non-empty buffer it blocks rather than
			// returning 0.
			while ((bCount = stdOutStrm.read(buffer)) > -1)
				stdOut.write(buffer, 0, bCount);
		} catch (IOException e) {
			// A read error is printed, not thrown; the output captured so far is kept.
			e.printStackTrace(System.err);
		} finally {
			try {
				stdOutStrm.close();
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}
		// wait until the end of the program
		int exitValue = p.waitFor();
		// Joining makes sure the error output is complete before any getter runs.
		errReaderThread.join();
		return exitValue;
	}

	/**
	 * Gets the command.
	 *
	 * @return the command
	 */
	public List<String> getCommand() {
		return command;
	}

	/**
	 * Gets the program input.
	 *
	 * @return the program input
	 */
	public String getProgramInput() {
		return stdIn;
	}

	/**
	 * Gets the program output.
	 *
	 * @return the program output
	 */
	public String getProgramOutput() {
		// Decoded with the platform default charset. Use getProgramOutputBytes for binary output.
		return stdOut.toString();
	}

	public byte[] getProgramOutputBytes() {
		return stdOut.toByteArray();
	}

	/**
	 * Gets the exit value of the program.
	 *
	 * @return the exit value
	 */
	public int getExitValue() {
		return retVal;
	}

	/**
	 * Gets the program error output (if error output was enabled otherwise this would be empty).
	 *
	 * @return the program error output
	 */
	public String getProgramErrorOutput() {
		if(errOut==null)
			return "";
		return errOut.toString();
	}

    /**
     * Closing after writing gives the program end-of-input on its standard input.
     */
    static class ProgramInputWriter implements Runnable {
        private PrintWriter writer;
        private String programInput;

        ProgramInputWriter(PrintWriter writer, String programInput) {
            this.writer = writer;
            this.programInput = programInput;
        }
        public void run() {
            writer.println(programInput);
            writer.flush();
            writer.close();
        }
    }
}
