package com.melbelor.reporting.drReport.addOnFeature;

import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for the box handlers. A handler is registered with its
 * BoxManagerData and handles the box change and checkout events.
 */
public abstract class BoxHandler implements
		EventHandler<BoxManagerData> {

	private static final long serialVersionUID = 1L;

	/** The id of the BoxManagerData application data that owns this handler. */
	protected final String myAppDataId;
	/**
	 * The id of the frame this handler is registered under in its
	 * BoxManagerData.
	 * 
	 * @see BoxManagerData#getBoxHandler()
	 */
	protected final String myFrameId;

	/**
	 * Creates a new BoxHandler.
	 * 
	 * @param appDataId
	 *            The id of the BoxManagerData application data that owns this
	 *            handler.
	 * @param frameName
	 *            The id of the frame this handler is registered under.
	 */
	protected BoxHandler(String appDataId, String frameName) {
		myAppDataId = appDataId;
		myFrameId = frameName;
	}

	/**
	 * Handles the BOXEvents. A change box event is passed to
	 * {@link #handleBoxEvent(HttpServletRequest, HttpServletResponse)}; any
	 * other known event is passed to the checkout handling, after which the
	 * default page is written.
	 * 
	 * @return false if the event is not a BOXEvent, true otherwise.
	 * @throws IOException
	 */
	@Override
	public boolean handleEvent(BoxManagerData aData,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) throws IOException {
		// Matching ignores case. A null eventType throws NullPointerException inside toBOXEvent.
		BoxManagerData.BOXEvent theEvent = BoxManagerData.BOXEvent.toBOXEvent(eventType);
		if (theEvent == null) {
			return false;
		}
		// A box change writes its own response, so the default page must not be written after it.
		if (theEvent == BoxManagerData.BOXEvent.CHANGE_BOX) {
			this.handleBoxEvent(request, response);
			return true;
		}
		// Every other known event is passed to the checkout handling. The default page follows it,
		// and writing that page clears the message list.
		this.handleCheckoutRequest(aData, request, response, eventType);
		this.outputDefaultPage(aData, response);
		return true;
	}

	/**
	 * Writes the checkout form and clears the message list.
	 */
	@Override
	public void outputDefaultPage(BoxManagerData aData,
			HttpServletResponse response) {
		// Any failure while writing, including an IOException, is rethrown as an Error.
		ServletBase.setNoCache(response);
		try {
			PrintWriter out = response.getWriter();
			out.println(getCheckoutFormHtml(aData));
			out.close();
			// Cleared only after the form is written, so the form can still show the messages.
			aData.clearMessageList();
		} catch (Throwable e) {
			throw new Error(e);
		}
	}

	public abstract void handleBoxEvent(HttpServletRequest request,
			HttpServletResponse response) throws IOException;

	public abstract  String[] getHeadJavaScripts();

	public abstract String getBoxHtml(BoxManagerData dataObject, String[] values, String nodePK);

	public abstract String getCheckoutIconHtml();

	protected abstract String getCheckoutFormHtml(BoxManagerData dataObject);

	public abstract void handleCheckoutRequest(BoxManagerData dataObject, HttpServletRequest request,
			HttpServletResponse response, String eventType);

}
