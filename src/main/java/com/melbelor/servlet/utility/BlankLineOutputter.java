package com.melbelor.servlet.utility;

import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;

/**Writes a blank line to a response every few seconds, so that neither browser nor proxy
 * drop the connection while a long task runs; {@link #cancel()} stops it.
 */
public class BlankLineOutputter {
	private static final long PERIOD_MS = 20000;

	private final Timer timer = new Timer("BlankLineOutputter", true);
	private boolean cancelled = false;

	public BlankLineOutputter(final PrintWriter out) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (BlankLineOutputter.this) {
					if (!cancelled) {
						out.println();
						out.flush();
					}
				}
			}
		}, PERIOD_MS, PERIOD_MS);
	}

	/**Stops writing; no blank line follows once this returns.*/
	public synchronized void cancel() {
		cancelled = true;
		timer.cancel();
	}
}
