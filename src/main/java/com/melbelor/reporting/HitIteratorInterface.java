/*
 * Supplies hit ids one by one via hasNextHit/nextHit, with tunable fetch size, cross-thread
 * termination, close, and its two connections.
 */
package com.melbelor.reporting;

import com.melbelor.io.dataAccess.ConnectionWrapper;

import java.sql.SQLException;

public interface HitIteratorInterface
{
	boolean hasNextHit() throws SQLException, InterruptedException;

	long nextHit() throws SQLException, InterruptedException;

	public void close();

	void terminate();

	void setFetchSize(int size);

	ConnectionWrapper getSelectConnection();

	ConnectionWrapper getUpdateConnection();
}
