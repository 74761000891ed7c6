package com.melbelor.reporting.drReport.addOnFeature.textboxManager;

import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.TextboxResource;
import com.melbelor.servlet.ServletBase;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes care of the AJAX requests coming from the textbox manager.
 * 
 * It overrides the {@link TextboxHandler}'s
 * :<li>outputDefaultPage</li> <li>handleCheckoutRequest</li>
 * <li>getCheckoutIconHtml</li>
 * 
 * and introduces the new abstract method
 * <li>{@link #updateDatabase(TextboxManagerData)}</li>
 *
 */
public abstract class AJAXTextboxHandler extends TextboxHandler
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param tboxResource
	 * @param appDataId
	 * @param frameName
	 */
	public AJAXTextboxHandler(TextboxResource tboxResource, String appDataId,
			String frameName)
	{
		super(tboxResource, appDataId, frameName);
	}

	/**
	 * Writes text message
	 */
	@Override
	public void outputDefaultPage(BoxManagerData data, HttpServletResponse res)
	{
		// Set before any output is written, so the headers still reach the client.
		ServletBase.setNoCache(res);

		try
		{
			res.setContentType("text/xml");
			PrintWriter out = res.getWriter();

			StringBuilder sb = new StringBuilder();

			// Each queued message becomes one line ending in a newline, e.g. messages "a" and "b"
			// give "a\nb\n".
			for (Message msg : data.getMessages())
				sb.append(msg.getText()).append('\n');

			out.print("<tbResult><message>");
			out.print(sb);
			out.print("</message></tbResult>");
			out.close();
			// Messages are cleared only after the whole reply has been written, so a failure
			// before this point keeps them for the next request.
			data.clearMessageList();
		}
		catch (Throwable e)
		{
			// Any failure, including an IOException from getWriter, is rethrown as an unchecked
			// Error.
			throw new Error(e);
		}
	}

	/**
	 * Callback to handle checkout events.
	 * 
	 * @param data
	 *            BoxManger data, that contains the methods to modify the
	 *            textbox data.
	 * @param req
	 *            HTTP request
	 * @param res
	 *            HTTP response
	 * @param event
	 *            string of the event that was triggered by the user on the
	 *            specific frame.
	 */
	@Override
	public void handleCheckoutRequest(BoxManagerData data,
			HttpServletRequest req, HttpServletResponse res, String event)
	{
		// CHECK_OUT is the only event handled here; event must not be null.
		if (event.equals( BoxManagerData.BOXEvent.CHECK_OUT.toString() ))
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// The cast requires the data passed in to be a TextboxManagerData.
			updateDatabase((TextboxManagerData) data);
		}
		else
		{
			// With assertions disabled, any other event is silently ignored.
			assert false : "Unknown event: " + event;
		}
	}

	/**
	 * @see com.melbelor.reporting.drReport.addOnFeature.textboxManager.TextboxHandler
	 */
	@Override
	public String getCheckoutIconHtml()
	{
		try
		{
			// true marks the icon as belonging to an AJAX handler; TextboxHandler passes false.
			String html = TextboxTemplates.createCheckoutIconHtml(myAppDataId,
					myFrameId, true);
			return html;
		}
		catch (IncorrectInputException e)
		{
			throw new Error("Problem creating the checkout form.", e);
		}
	}

	/**
	 * Callback method so that the data can be updated.
	 * 
	 * @param textboxData
	 *            data holding the textbox entries.
	 */
	protected abstract void updateDatabase(TextboxManagerData textboxData);

	/**
	 * Not used for the AJAX requests.
	 */
	@Override
	protected String getCheckoutFormHtml(BoxManagerData data)
	{
		// Callers must never reach this; with assertions disabled it returns null.
		assert false : "This method is not needed for the AJAX requests!";
		return null;
	}
}
