/*
 * Unchecked wrapper for data-access failures, so callers need no throws clauses.
 */
package com.melbelor.io.dataAccess;

public class DAError extends Error
{
	private static final long serialVersionUID = 1L;

	public DAError(String msg)
	{
		super(msg);
	}

	public DAError(String msg, Throwable e)
	{
		super(msg, e);
	}

	public DAError(Throwable e)
	{
		super(e);
	}

}
