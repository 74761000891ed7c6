package com.melbelor.reporting.drReport.addOnFeature.checkboxManager;

import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.CheckboxResource;
import com.melbelor.servlet.ServletBase;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a base class for the AJAX checkbox handlers. On checkout the sub
 * class updates the database; the response is an XML message for the user
 * instead of a checkout form.
 */
public abstract class AJAXCheckboxHandler extends CheckboxHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new AJAX CboxHandler.
	 * 
	 * @param tboxResource
	 *            The checkbox resource used by this handler.
	 * @param appDataId
	 *            The id of the checkboxManagerData application data that owns
	 *            this handler.
	 * @param frameName
	 *            The id of the frame this handler is registered under.
	 */
	public AJAXCheckboxHandler(CheckboxResource tboxResource,
			String appDataId, String frameName) {
		super(tboxResource, appDataId, frameName);
	}

	/**
	 * Handles the check out event by passing the checkbox manager data to
	 * {@link #updateDatabase(CheckboxManagerData)}.
	 */
	@Override
	public void handleCheckoutRequest(BoxManagerData aData,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) {
		// Only the exact upper-case name CHECK_OUT triggers the update. With assertions off, any
		// other event does nothing here.
		if (eventType.equals(BoxManagerData.BOXEvent.CHECK_OUT.toString())) {
			updateDatabase((CheckboxManagerData)aData);
		} else {
			assert false : "Unknown event: " + eventType;
		}
	}

	@Override
	public String getCheckoutIconHtml() {
		String html;
		try {
			// true selects the AJAX variant of the checkout icon in the template.
			html = CheckboxTemplates.createCheckoutIconHtml(myAppDataId, myFrameId, true);
		} catch (IncorrectInputException e) {
			throw new Error("Problem creating the checkout form.", e);
		}
		return html;
	}

	/**
	 * This method must be defined by the sub class in order to do the
	 * database update. Checked states can be read with
	 * {@link #isChecked(String)}.
	 * <P>
	 * <code>getCheckedItemIDs()</code> and <code>getUnCheckedItemIDs()</code>
	 * methods are available in order to retrieve the checked/unchecked
	 * individual IDs.
	 * 
	 * @param aData
	 *            The checkbox manager data of the application with the
	 *            corresponding checkbox manager currently in use.
	 * 
	 * @see #getCheckedItemIDs()
	 * @see #getUnCheckedItemIDs()
	 */
	protected abstract void updateDatabase(CheckboxManagerData aData);

	/**
	 * Outputs the messages of the data as an XML result and clears the
	 * message list.
	 */
	@Override
	public void outputDefaultPage(BoxManagerData aData,
			HttpServletResponse response) {
		ServletBase.setNoCache(response);
		try {
			// Set before getWriter is called, as the servlet API requires for the content type's
			// charset to apply to the writer.
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			StringBuilder msgTxt = new StringBuilder();
			for (Message msg : aData.getMessages()) {
				// Each message ends with a newline, e.g. two messages a and b give "a\nb\n".
				msgTxt.append(msg.getText()).append("\n");
			}
			assert msgTxt.length() > 0 : "There should be a communication to the user about how many items has been processed.";
			out.print("<tbResult><message>");
			out.print(msgTxt);
			out.print("</message></tbResult>");
			// Clean up
			out.close();
			// Cleared after writing, so each message is sent once.
			aData.clearMessageList();
		} catch (Throwable ex) {
			throw new Error(ex);
		}
	}

	/**
	 * Not used by the AJAX handlers, which write their result in
	 * {@link #outputDefaultPage(BoxManagerData, HttpServletResponse)}.
	 */
	@Override
	protected String getCheckoutFormHtml(BoxManagerData aData) {
		// With assertions off this returns null. outputDefaultPage is overridden here, so the base
		// class never calls this method.
		assert false : "This method is not needed for the AJAX requests!";
		return null;
	}

}
