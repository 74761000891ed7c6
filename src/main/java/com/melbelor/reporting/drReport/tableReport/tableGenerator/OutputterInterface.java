/*
 * Declares the sink that generated table HTML is written through, implemented by MHTMLOutputter,
 * which buffers text until close.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import java.io.IOException;

/**
 * Interface to write html output
 */
public interface OutputterInterface {
	public void println(String text) throws IOException;
	public void print(String text) throws IOException;
	public void print(int i) throws IOException;
	public void close() throws IOException;
	public void flush() throws IOException;
}
