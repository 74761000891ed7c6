package com.melbelor.servlet;

/**A servlet base class for servlets running a single application.
 * The initial servlet data id is the class name of the servlet.
 * */
public abstract class OldServletBase extends ServletBase {
	private static final long serialVersionUID = 1L;

	@Override
	protected String getInititalServletDataID(){
		// getClass gives the runtime subclass, so each servlet gets its own id, e.g.
		// ReportServlet's full class name.
		return getClass().getName();
	}

}
