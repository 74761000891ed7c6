package com.melbelor.reporting.drReport.addOnFeature;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.addOnFeature.checkboxManager.CheckboxManagerData;
import com.melbelor.reporting.drReport.addOnFeature.textboxManager.TextboxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.BoxResource;
import com.melbelor.reporting.drReport.dataRelationship.CheckboxResource;
import com.melbelor.reporting.drReport.dataRelationship.TextboxResource;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletData;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

/**
 * This is the base class for the box manager data. Each instance owns a box
 * handler, registered under {@link #MAIN_FRAME}, that handles the box events
 * of this application data.
 */
public abstract class BoxManagerData extends ServletData {

	private static final long serialVersionUID = 1L;

	/** The ID Generator */
	protected static final AtomicInteger IDGenerator = new AtomicInteger(0);

	/**
	 * The frame the box handler is registered under.
	 */
	public static final Frame MAIN_FRAME = ServletData
			.createDefaultFrame("_top");

	// Events
	/**
	 * The events handled by the box handlers.
	 */
	public static enum BOXEvent {
		CHANGE_BOX, CHECK_OUT;
		/**
		 * Convert the name to a BoxManagerData.BOXEvent, ignoring case.
		 * 
		 * @param eventName
		 *            The name of the event that should be turned into a
		 *            BOXEvent.
		 * @return The conversion result, null if unknown.
		 */
		public static BOXEvent toBOXEvent(String eventName) {
			// A null name throws NullPointerException. "change_box" gives CHANGE_BOX; unknown
			// names give null.
			String name = eventName.toUpperCase();
			try {
				return BOXEvent.valueOf(name);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	public static final String _BOX_ID_ = "boxId";
	public static final String _BOX_VALUE_ = "boxValue";
	public static final String _APP_ID_ = "appId";
	public static final String _MESSAGE_ = "message";

	/**
	 * The handler that uses the current box manager data. Set by the sub
	 * classes.
	 */
	protected BoxHandler handler;

	/**
	 * Create a new BoxManagerData object.
	 * 
	 * @param session
	 *            The user's session object holding persistant data.
	 * @param dataId
	 *            The id for identifying the current item in the session object.
	 * @param fromUrl
	 *            The URL from the calling servlet.
	 * @param user
	 *            The user that is registered in the App
	 */
	protected BoxManagerData(HttpSession session, String dataId, String fromUrl,
			User user) {
		super(session, dataId, fromUrl, user);
	}

	/**
	 *To create a new instance of the right Box Manager Data class.
	 *
	 * @param sourceData
	 * 			The <code>ServletData</code> whose session, server URL and user are used.
	 * @param boxResource
	 * 			The <code>BoxResource</code>.
	 * @return
	 * 			The <code>BoxManagerData</code> instance created.
	 */
	public static BoxManagerData createBoxManagerData(ServletData sourceData, BoxResource boxResource) {
		HttpSession session = sourceData.getSession();
		String serverURL = sourceData.getServerUrl();
		User user = sourceData.getUser();
		BoxManagerData data;
		XMLConstants.ResourceType type = boxResource.getType();
		if (type == XMLConstants.ResourceType.CHECKBOX) {
			String dataId = "CBox" + IDGenerator.incrementAndGet();
			CheckboxResource cbRes = (CheckboxResource) boxResource;
			data = new CheckboxManagerData(session, dataId, serverURL, user, cbRes);
		} else if (type == XMLConstants.ResourceType.TEXTBOX) {
			String dataId = "TBox" + IDGenerator.incrementAndGet();
			TextboxResource tbRes = (TextboxResource) boxResource;
			data = new TextboxManagerData(session, dataId, serverURL, user, tbRes);
		} else {
			// Only CHECKBOX and TEXTBOX resources are supported. Any other type ends here with an
			// Error.
			throw new Error(type.toString() + ": Unknown box resource.");
		}
		//Important to provide the possibility of handling the forms submited for this new instance!
		ServletBase.setNewApplicationData(data);
		return data;
	}

	/**
	 * Returns the BoxHandler registered under the main frame.
	 * 
	 * @return the handler
	 */
	public BoxHandler getBoxHandler() {
		// This goes through the frame registry, not the handler field. CheckboxManagerData
		// registers its handler field under MAIN_FRAME, so both give the same object there.
		return (BoxHandler) getEventHandler(MAIN_FRAME);
	}

	/**
	 * Returns the scripts that should go to the head section of the document.
	 * 
	 * @return the javaScripts
	 */
	public String[] getHeadSectionJavaScripts() {
		// The handler field is set by the sub class constructor. These delegates need it to be
		// non-null.
		return handler.getHeadJavaScripts();
	}


	public String getBoxHtml(String[] xmlRecord, String treeId) {
		// treeId is passed on as the node key. For a null or empty key, CheckboxHandler returns
		// "".
		return handler.getBoxHtml(this, xmlRecord, treeId);
	}

	public String getHeaderCheckoutIcon(){
		return handler.getCheckoutIconHtml();
	}
}
