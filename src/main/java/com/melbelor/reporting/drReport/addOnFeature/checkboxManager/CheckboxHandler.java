package com.melbelor.reporting.drReport.addOnFeature.checkboxManager;

import com.melbelor.reporting.drReport.addOnFeature.BoxHandler;
import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.CheckboxResource;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * To be extended for a checkbox manager. Keeps the checked states of the
 * boxes changed by the user and renders the checkboxes and the checkout icon.
 */
public abstract class CheckboxHandler extends BoxHandler {

	private static final long serialVersionUID = 1L;

	/** Additional JavaScript scripts that need to be accessable site wide. */
	private static final String[] HEADERJScripts = { CheckboxTemplates.HTTP_REQUEST_SCRIPT,
			CheckboxTemplates.CBOX_HANDLER_SCRIPT, CheckboxTemplates.CHECKOUT_TO_URL_SCRIPT };

	/** The checked state per box id */
	private final Map<String, Boolean> boxEntryMap = new HashMap<String, Boolean>();

	/** check boxes used by this Handler */
	private final CheckboxResource boxResource;

	/**
	 * Creates a new CboxHandler.
	 * 
	 * @param checkboxResource
	 *            The checkbox resource used by this handler.
	 * @param appDataId
	 *            The application data id owning this checkboxHandler.
	 * @param frameName
	 *            The id of the frame this handler is registered under.
	 */
	protected CheckboxHandler(CheckboxResource checkboxResource,
			String appDataId, String frameName) {
		super(appDataId,frameName);
		this.boxResource = checkboxResource;
	}

	/**
	 * Asserts that the event is a known BOXEvent and lets the base class
	 * handle it.
	 * 
	 * @throws IOException
	 */
	public boolean handleEvent(CheckboxManagerData aData,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) throws IOException {
		// This overloads rather than overrides the base handleEvent. It runs only when the
		// caller's static type is CheckboxManagerData. The assert runs only with assertions
		// enabled; the base class returns false for an unknown event either way.
		BoxManagerData.BOXEvent theEvent = BoxManagerData.BOXEvent.toBOXEvent(eventType);
		assert theEvent != null : eventType + ": Unknown Checkbox Event.";
		return super.handleEvent(aData, request, response, eventType);
	}

	/**
	 * Manages the request in the case of a changeBox event: stores the new
	 * checked state of the box and answers with the checkbox XML.
	 */
	@Override
	public void handleBoxEvent(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String boxId = request.getParameter(BoxManagerData._BOX_ID_);
		assert boxId != null && boxId.length() > 0;
		String checked = request.getParameter(BoxManagerData._BOX_VALUE_);
		assert "true".equals(checked) || "false".equals(checked);
		// Map maintanance
		boolean yn;
		// With assertions off, any value other than "true" is stored as unchecked.
		if ("true".equals(checked)) {
			yn = true;
			this.setCheckedStatus(boxId, true);
		} else {
			yn = false;
			this.setCheckedStatus(boxId, false);
		}
		// Create and return the XML file
		response.setContentType("text/xml");
		String xmlRes;
		try {
			xmlRes = CheckboxTemplates.createCheckboxXml(myAppDataId, boxId, yn);
		} catch (IncorrectInputException e) {
			throw new Error("Problem creating the checkbox xml", e);
		}
		response.getWriter().println(xmlRes);
	}
	
	

	@Override
	public String getBoxHtml(BoxManagerData dataObject, String[] xmlRecord, String nodePK) {
		// Rows without a node key get no checkbox.
		if (nodePK == null || nodePK.length() == 0) {
			return "";
		}
		
		String boxId = this.boxResource.getId(xmlRecord, nodePK);

		// Changed boxes are drawn with a solid border by the template.
		boolean isChanged = boxEntryMap.containsKey(boxId);
		Boolean checked = boxEntryMap.get(boxId);
		// If the user has not changed this box yet, its state comes from the record.
		if (checked == null) {
			checked = boxResource.IsCheck(xmlRecord);
		}
		String label = boxResource.getLabel(xmlRecord);

		String html;
		try {
			html = CheckboxTemplates.createCheckboxHtml(myAppDataId, myFrameId, boxId, checked, label, isChanged);
		} catch (IncorrectInputException e) {
			throw new Error("Problem creating the checkbox html", e);
		}

		return html;
	}

	@Override
	public String[] getHeadJavaScripts() {
		return HEADERJScripts;
	}

	/**
	 * @return The checkout icon's HTML for the non-AJAX mode.
	 */
	@Override
	public String getCheckoutIconHtml() {
		String html;
		try {
			html = CheckboxTemplates.createCheckoutIconHtml(myAppDataId, myFrameId, false);
		} catch (IncorrectInputException e) {
			throw new Error("Problem creating the checkout form.", e);
		}
		return html;
	}

	/**
	 * Set the status in the map.
	 * 
	 * @param boxId
	 *            The id of the box whose state was changed.
	 * @param isChecked
	 *            The flag describing if the item was selected (checked).
	 */
	protected void setCheckedStatus(String boxId, boolean isChecked) {
		// Writes and the id listings below lock on the map itself.
		synchronized (this.boxEntryMap) {
			boxEntryMap.put(boxId, isChecked);
		}
	}

	/**
	 * Clears all the checked/notChecked item states from the checked map.
	 */
	protected void clearCheckStatus() {
		synchronized (this.boxEntryMap) {
			boxEntryMap.clear();
		}
	}

	/**
	 * Tells me the status for the corresponding Id value of the checkbox.
	 * 
	 * @param boxId
	 *            the Id that can be retrieved from the request.
	 * @return The boolean value wether the selection in the report was checked
	 *         or not; null if the boxId has no entry in the boxEntryMap.
	 */
	public Boolean isChecked(String boxId) {
		Boolean isChecked;
		synchronized (this.boxEntryMap) {
			isChecked = boxEntryMap.get(boxId);
			// Holds only for ids stored through setCheckedStatus. With assertions off, an unknown
			// id returns null.
			assert isChecked != null : "This method works in conjunction with handleBoxEvent().";
		}
		return isChecked;
	}

	/**
	 * Returns all the IDs having been reported to be checked.
	 * 
	 * @return the String array, empty if non check events has been handled so
	 *         far.
	 */
	protected String[] getCheckedItemIDs() {
		String[] checkedIds;
		synchronized (this.boxEntryMap) {
			List<String> ids = new ArrayList<String>();
			Iterator<String> it = boxEntryMap.keySet().iterator();
			while (it.hasNext()) {
				String id = it.next();
				// Values are never null, because setCheckedStatus stores primitive booleans.
				if (boxEntryMap.get(id)) {
					ids.add(id);
				}
			}
			// A snapshot taken under the lock. For example, {a=true, b=false, c=true} gives a and
			// c, in map iteration order.
			checkedIds = ids.toArray(new String[ids.size()]);
		}
		return checkedIds;
	}

	/**
	 * Returns all the IDs having been reported to be unchecked.
	 * 
	 * @return the String array, empty if non check events has been handled so
	 *         far.
	 */
	public String[] getUnCheckedItemIDs() {
		String[] uncheckedIds;
		synchronized (this.boxEntryMap) {
			List<String> ids = new ArrayList<String>();
			Iterator<String> it = boxEntryMap.keySet().iterator();
			while (it.hasNext()) {
				String id = it.next();
				if (!boxEntryMap.get(id)) {
					ids.add(id);
				}
			}
			uncheckedIds = ids.toArray(new String[ids.size()]);
		}
		return uncheckedIds;
	}

}
