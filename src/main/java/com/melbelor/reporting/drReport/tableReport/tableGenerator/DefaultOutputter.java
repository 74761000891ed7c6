/*
 * Passes each OutputterInterface call straight to the wrapped PrintWriter, adding nothing of its
 * own, so close also closes that writer.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import java.io.PrintWriter;

/**
 * Writes the html output directly to the response writer.
 */
class DefaultOutputter implements OutputterInterface {

	private final PrintWriter out;

	DefaultOutputter(PrintWriter out) {
		this.out = out;
	}

	@Override
	public void println(String text) {
		out.println(text);
	}

	@Override
	public void print(String text) {
		out.print(text);
	}

	@Override
	public void print(int i) {
		out.print(i);
	}

	@Override
	public void close() {
		out.close();
	}

	@Override
	public void flush() {
		out.flush();
	}
}
