package com.melbelor.servlet;

import com.melbelor.general.User;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implement this Interface, if you want to provide your own way to get the UserName, for example from a X.509
 * Certificate.
 * 
 * @see com.melbelor.Settings#USER_VERIFIER_CLASS_NAME
 */
public interface UserVerifierInterface
{

	/**
	 * Get the user name of the authenticated user.
	 * Implementing classes may return <tt>null</tt> when no user is found.
	 * 
	 * @param req
	 *            the request from which matching Certiificats are searched
	 * @param res
	 *            the HTTPResponse. This method will set the HTTP return code in case of error
	 * @return the remote user, mey be null
	 */
	public String getRemoteUser(HttpServletRequest req, HttpServletResponse res)	throws ServletException;

	/**
	 * Get the authenticated User from the request.
	 * Implementing classes may return <tt>null</tt> when no user is found.
	 * @param req the request from which matching Certiificats are searched
	 * @param res the HTTPResponse. This method will set the HTTP return code in case of error
	 * @param appParam Application parameters used for logging
	 * @return the user, may be null
	 */
	public User getRemoteUserObject(HttpServletRequest req, HttpServletResponse res, String appParam)	throws ServletException;

}
