package com.melbelor.reporting.drReport.addOnFeature.textboxManager;

import com.melbelor.reporting.drReport.addOnFeature.BoxHandler;
import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.TextboxResource;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract class that takes care of the textboxes activities. Textbox events
 * are handled here.
 */
public abstract class TextboxHandler extends BoxHandler
{
	/**
	 * Holds only the values the user has entered, keyed by the resource id. getBoxHtml falls back
	 * to the resource content for any id that has no entry here.
	 */
	private final Map<String, String> boxEntryMap = new HashMap<String, String>();

	private final TextboxResource boxResource;

	private static final long serialVersionUID = 1L;

	private static final String[] HEADERJScripts =
	{
		TextboxTemplates.HTTP_REQUEST_SCRIPT
	, TextboxTemplates.TBOX_HANDLER_SCRIPT
	, TextboxTemplates.CHECKOUT_TO_URL_SCRIPT
	};

	public TextboxHandler(TextboxResource textboxResource, String appDataId, String frameName)
	{
		super(appDataId, frameName);
		boxResource = textboxResource;
	}

	/**
	 * Callback to handle textbox events.
	 * @param req HTTP request
	 * @param res HTTP response
	 */
	@Override
	public void handleBoxEvent(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// boxId and boxValue match the parameter names that TextboxTemplates substitutes into its
		// scripts.
		final String mapId = req.getParameter("boxId");
		String val = req.getParameter("boxValue");
		String msg = "";

		assert mapId != null && mapId.length() > 0;

		// A non-empty message means the value is rejected. It is not stored, but it is still
		// echoed back together with the message.
		msg = validateTextboxValue(val);
		if (msg == null || msg.length() == 0)
		{
			setBoxValue(mapId, val);
			// A null message from an overriding validator is turned into an empty message before
			// the XML is built.
			msg = "";
		}

		// Set before getWriter is called; the servlet API ignores a content type set after that.
		res.setContentType("text/xml");

		try
		{
			final String xml = TextboxTemplates.createBoxXml(myAppDataId, mapId,
					val, msg);
			res.getWriter().println(xml);
		}
		catch (IncorrectInputException e)
		{
			throw new Error("Problem creating the textbox xml", e);
		}
	}

	/**
	 * @param val
	 * @return If null or empty: valid input. Otherwise the error message is
	 *         returned.
	 */
	protected String validateTextboxValue(String val)
	{
		// An empty value skips the type check only when allowEmptyValues() is true.
		if (!allowEmptyValues() || val.length() > 0)
		{
			if (!boxResource.hasCorrectValueType(val))
			{
				String msg = String.format("Value needs to be %s (%s).",
						boxResource.getValueType(), val);
				return msg;
			}
		}

		// An empty string, not null, signals a valid value.
		return "";
	}
	
	/**
	 * JScript helpers for send the html to the server:
	 * 
	 * @see {@link TextboxTemplates}
	 * @return the scripts for the page head.
	 */
	@Override
	public String[] getHeadJavaScripts()
	{
		return HEADERJScripts;
	}

	/*-----------------------------------------------------------------------------------------*/
	/**
	 * @see com.melbelor.reporting.drReport.addOnFeature.BoxHandler
	 * @return an empty string if the resource key is null or empty, otherwise
	 *         the Html textbox formed by a label and an input field.
	 */
	@Override
	public String getBoxHtml(BoxManagerData data, String[] resouces, String resourcePKId)
	{
		// Rows without a primary key get no textbox.
		if (resourcePKId == null || resourcePKId.length() == 0)
		{
			return "";
		}

		final String mapId = boxResource.getId(resouces, resourcePKId);
		// Any stored entry marks the box as changed and highlights it, even when the stored value
		// is an allowed empty string.
		boolean isChanged = boxEntryMap.containsKey(mapId);
		String val = boxEntryMap.get(mapId);

		// Only an absent or null entry falls back to the resource content, so an allowed empty
		// entry stays empty.
		if (val == null)
		{
			val = boxResource.getBoxContent(resouces);
		}

		final String label = boxResource.getLabel(resouces);
		int nCols = boxResource.getTextboxWidth();
		// A height above 1 produces a textarea; otherwise the box is a single-line input.
		int nRows = boxResource.getTextboxHeight();

		try
		{
			final String html = TextboxTemplates.createTextboxHtml(myAppDataId,
					myFrameId, mapId, val, label, isChanged, nCols, nRows);

			return html;
		}
		catch (IncorrectInputException e)
		{
			throw new Error("Problem creating the checkbox html", e);
		}

	}

	/*-----------------------------------------------------------------------------------------*/
	/**
	 * Uses the html of the {@link TextboxTemplates} class.
	 * 
	 * @return Html checkout icon.
	 */
	@Override
	public String getCheckoutIconHtml()
	{
		try
		{
			final String html = TextboxTemplates.createCheckoutIconHtml(
					myAppDataId, myFrameId, false);
			return html;
		}
		catch (IncorrectInputException e)
		{
			throw new Error("Problem creating the checkout form.", e);
		}
	}

	// ===========================| Internal Data |==========================================
	/**
	 * @param mapId
	 *            Dr Link ID
	 * @param boxValue
	 *            Value of the textbox; empty values remove the entry unless
	 *            they are allowed.
	 */
	private void setBoxValue(String mapId, String boxValue)
	{
		assert mapId != null && mapId.length() > 0;
		synchronized (boxEntryMap)
		{
			// When empty values are not allowed, clearing a box removes its entry. The box then
			// shows the resource content again and loses its highlight.
			if (allowEmptyValues() || (boxValue != null && boxValue.length() > 0))
			{
				boxEntryMap.put(mapId, boxValue);
			}
			else
			{
				boxEntryMap.remove(mapId);
			}
		}
	}

	/**
	 * @param mapId
	 *            DrLink id
	 * @return true if there is an entry with the give drLinkId id otherwise
	 *         false.
	 */
	public boolean hasEntry(String mapId)
	{
		synchronized (boxEntryMap)
		{
			return boxEntryMap.containsKey(mapId);
		}
	}

	/**
	 * @return A reference to the entries
	 */
	public Set<Map.Entry<String, String>> getBoxEntries()
	{
		synchronized (boxEntryMap)
		{
			return boxEntryMap.entrySet();
		}
	}

	/**
	 * Clears all the box entries
	 */
	public void clearBoxes()
	{
		synchronized (boxEntryMap)
		{
			boxEntryMap.clear();
		}
	}

	/**
	 * @return False as default.
	 */
	protected boolean allowEmptyValues()
	{
		// Subclasses override this to store empty strings and to skip the type check for them.
		return false;
	}

	/**
	 * @return The textbox resource reference.
	 */
	protected TextboxResource getBoxResource()
	{
		return boxResource;
	}

	public String getBoxEntry(String mapId)
	{
		return boxEntryMap.get( mapId );
	}
}
