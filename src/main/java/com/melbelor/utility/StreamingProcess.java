package com.melbelor.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple java Process Running class,
 * it mimic's php system function. It is use to run other programs which the jvm can call.
 * System.in and System.out are pipped to the program's std in and std out respectively
 * 
 * Can also capture std error (captured if it is needed).
 */
public class StreamingProcess {
    private final List<String> command;
    private final int retVal;
    private final StringBuilder errOut;
    private IOException ioException=null;

    /**
     * Run an external program
     * @param keepErrorOutput true if the error output should be kept
     * @param cmd the command-strings and the options for the program
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws InterruptedException the interrupted exception
     */
    public StreamingProcess(boolean keepErrorOutput, List<String> cmd) throws IOException, InterruptedException {
        command=cmd;
        if(keepErrorOutput)
            errOut = new StringBuilder(2000);
        else 
            errOut=null;
        retVal=executeCommand();
    }
    /**
     * Run an external program
     * @param keepErrorOutput true if the error output should be kept
     * @param cmd the command-strings and the options for the program
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws InterruptedException the interrupted exception
     */
    public StreamingProcess(boolean keepErrorOutput,String... cmd) throws IOException, InterruptedException {
        command=new ArrayList<String>(cmd.length);
        for(String arg:cmd)
            command.add(arg);
        if(keepErrorOutput)
            errOut = new StringBuilder(2000);
        else 
            errOut=null;
        retVal=executeCommand();
    }

    /**
     * System.in is copied on a daemon thread because its read can block indefinitely. That thread
     * is never joined and does not keep the JVM alive.
     */
    private int executeCommand() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        Process p = pb.start();
        // send Program input
        ProgramInputStreamWriter inWriter=new ProgramInputStreamWriter(p.getOutputStream());
        Thread writerThread=new Thread(inWriter);
        writerThread.setDaemon(true);
        writerThread.start();
        // read the error output in its own thread
        BufferedReader errOutReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        Thread errReaderThread=new Thread(new ProgramErrorReader(errOutReader,errOut));
        errReaderThread.start();
        // read output
        InputStream stdOutStream = p.getInputStream();
        byte[] buf = new byte[4096];
        try {
            int len;
            // A blocking read with a non-empty buffer returns at least one byte or -1, so this
            // loop ends only at end of stream.
            while ((len = stdOutStream.read(buf)) > 0) {
                System.out.write(buf,0,len);
                // Flushing each chunk passes output on as soon as the program produces it.
                System.out.flush();
            }
        } catch (IOException e) {
            // The exception is kept rather than thrown here, so the process is still waited for
            // and the error reader joined.
            ioException=e;
            e.printStackTrace(System.err);
        } finally {
            try {
                stdOutStream.close();
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }
        int ret = p.waitFor();
        errReaderThread.join();
        // The writer is not joined, so only failures that happen before this point are seen. When
        // both sides failed, the two messages are joined with a newline.
        if(inWriter.getException()!=null)
            if(ioException==null)
                ioException=inWriter.getException();
            else
                ioException=new IOException(ioException.getMessage()+"\n"+inWriter.getException().getMessage());
        // Throwing from here makes the constructor fail, so no object carries a partial result.
        if(ioException!=null)
            throw ioException;
        return ret;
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
     * Gets the IOException generated while reading the program's standard output or writing to its standard input
     *
     * @return The IOException
     */
    IOException getException() {
    	return ioException;
    }

    /**
     * Copies System.in to the program's input and closes it at end of input. After an error the
     * stream is left open.
     */
    static class ProgramInputStreamWriter implements Runnable {
        private OutputStream writer;
        /**
         * Volatile because it is written on the writer thread and read on the calling thread.
         */
        private volatile IOException ioException=null;

        ProgramInputStreamWriter(OutputStream outputStream) {
            writer = outputStream;
        }
        public void run() {
            byte[] buf = new byte[4096];
            int len;
            try {
                while ((len = System.in.read(buf)) > 0) {
                    writer.write(buf,0,len);
                    writer.flush();
                }
                writer.close();
            } catch(IOException e) {
                ioException=e;
                e.printStackTrace(System.err);
            }
        }
        /**
         * Gets the exception during the process
         * @return An io-exception when it occurred
         */
        IOException getException() {
        	return ioException;
        }
    }
}
