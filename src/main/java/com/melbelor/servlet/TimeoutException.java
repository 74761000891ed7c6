package com.melbelor.servlet;

import javax.servlet.ServletException;

/**
 * This exception is thrown when user data is not available and the server cannot give back a Response.
 * This happens for example when the Session has timed out and redirect
 * to the login page is not possible, as no Response available.
 * 
 */
public class TimeoutException extends ServletException
{
	/**
	 * Fixed serial version, because ServletException is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public TimeoutException(final String msg)
	{
		super(msg);
	}
}
