package com.melbelor.registration.user;

import com.melbelor.io.IOUtil;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *	Outputs the frame set holding the query frame and the input frame.
 */

class FrameSetHandler implements EventHandler<UserAdminData>
{
	private static final long serialVersionUID = 1L;
	
	/** Contains the frame set template */

	private static final String fFrameTemplate =
		IOUtil.getResource(UserAdminServlet.class, "view/UserAdminFRAMES.ahtml");

	/** Produces an output on the form of two frames where the first outputs
	 *	the query fram and the second the input frame.
	 *
	 *	@param	data		The data map created for this session with this
	 *						handler as one of the callback events
	 *  @param 	req 	The request object 
	 *  @param 	res 	The response object
	 *	@param	event	Event, that should be one of those defined in 
	 *					UserAdminServlet
	 */
	
	@Override
	public boolean handleEvent(UserAdminData data, HttpServletRequest req,
                     HttpServletResponse res, String event) throws IOException
	{
		// The event is stored before output so that later default output can tell which event was
		// last handled.
		UserAdminServlet.UserAdminEvent uaEvent =
			UserAdminServlet.UserAdminEvent.toUserAdminEvent(event);

		data. setCurrentEvent(uaEvent);
		outputDefaultPage(data, res);
		return true;
	}
	
	/** Sets the default frame page, same result as call to handleEvent
     *  but not reset event.
	 */
	
	@Override
	public void outputDefaultPage(UserAdminData data, HttpServletResponse res) 
																throws IOException
	{
		// The query frame uses the longer overload with two false flags, and the input frame uses
		// the short form. Both postfixes are prefixed with '?' below.
		String qfix = ServletBase. getURLPostfix(data, null,
				UserAdminServlet. QUERY_FRAME.getId(), false, false );
		String ifix = ServletBase. getURLPostfix(data, null,
				UserAdminServlet. INPUT_FRAME.getId() );

		// #qf# and #if# receive the frame ids, and #QUERY# and #INPUT# receive the query strings
		// for each frame. String.replace substitutes every occurrence of each marker.
		String html = fFrameTemplate. replace("#qf#",
					UserAdminServlet. QUERY_FRAME.getId()). 
				replace("#QUERY#", '?' +qfix). 
				replace("#if#", UserAdminServlet. INPUT_FRAME.getId()). 
				replace("#INPUT#", '?' +ifix);

		// Caching is disabled so the frame set is always rebuilt with current postfixes.
		ServletBase. setNoCache(res);
		res. getWriter(). println(html);
	}
}
