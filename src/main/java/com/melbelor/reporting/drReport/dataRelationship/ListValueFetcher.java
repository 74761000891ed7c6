package com.melbelor.reporting.drReport.dataRelationship;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This class is used to fetch the list values in the background, so that it is ready at the client makes calls.
 * 
 * @see com.melbelor.Settings#REPORTING_PreFetchListValueResource
 *
 */
class ListValueFetcher extends Thread {
	/** Singleton */
	static final ListValueFetcher DEFAULTListValueFetcher = new ListValueFetcher();

	private final BlockingDeque<ListValueResource> queue;

	private ListValueFetcher() {
		this.queue = new LinkedBlockingDeque<ListValueResource>();
		this.setDaemon(true);
		this.setName("DRListValueFetcher");
		this.start();
	}

	public void run() {
		while (!this.isInterrupted()) {
			try {
				ListValueResource lvr = this.queue.takeLast();
				lvr.forceFetch();
			} catch (InterruptedException e) {
				// ignore
			} catch (Throwable e) {
				e.printStackTrace(System.err);
			}
		}
		System.err.println(this.getClass() + " Quitting!");
	}

	/**
	 * Add a list value request to the queue
	 * 
	 * @param lvr the request
	 */
	void addListValueResource(ListValueResource lvr) {
		try {
			// The deque is unbounded, so putLast does not wait for space.
			this.queue.putLast(lvr);
		} catch (InterruptedException e) {
			throw new Error(e);
		}
	}
}
