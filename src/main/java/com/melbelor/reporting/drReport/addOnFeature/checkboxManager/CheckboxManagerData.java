package com.melbelor.reporting.drReport.addOnFeature.checkboxManager;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.CheckboxResource;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpSession;

/**
 * The box manager data for checkboxes. The handler class is named by the
 * checkbox resource and created by reflection.
 */
public class CheckboxManagerData extends BoxManagerData {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a CheckboxManagerData.
	 * 
	 * @param session
	 *            The user's session object holding persistent data.
	 * @param dataId
	 *            The id for identifying the current item in the session object.
	 * @param fromUrl
	 *            The URL from the calling servlet.
	 * @param user
	 *            The user that is registered in the App.
	 * @param boxResource
	 *            The checkbox resource naming the handler class.
	 */
	public CheckboxManagerData(HttpSession session, String dataId,
			String fromUrl, User user, CheckboxResource boxResource) {
		super(session, dataId, fromUrl, user);
		try {
			// The handler is created and registered under MAIN_FRAME before the constructor
			// returns, so getBoxHandler and the delegates work at once.
			this.handler = createBoxHandler(dataId, boxResource);
			addEventHandler(MAIN_FRAME, this.handler);
		} catch (Exception e) {
			throw new Error("Problem instanciation of the CheckboxHandler", e);
		}
	}
	

	/**
	 * Create a CheckboxHandler
	 */
	@SuppressWarnings("unchecked")
	private static CheckboxHandler createBoxHandler(String dataId, CheckboxResource boxResource)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException {
		String className = boxResource.getHandlerClassName();
		Class<CheckboxHandler> cbClass;
		try {
			cbClass = (Class<CheckboxHandler>) Class.forName(className);
			// The named class must have a public constructor taking (CheckboxResource, String,
			// String). It receives the resource, the data id and the main frame id.
			Constructor<CheckboxHandler> constructor = cbClass.getConstructor(
					new Class[] { CheckboxResource.class, String.class, String.class });
			return constructor.newInstance(new Object[] { boxResource,
					dataId, MAIN_FRAME.getId() });
		} catch (ClassNotFoundException ce) {
			throw new Error(className + ": Class not found", ce);
		} catch (NoSuchMethodException ne) {
			// Only the simple class name goes into the message, e.g. a.b.MyHandler gives
			// MyHandler.
			String[] fs = className.split("\\.");
			String n = fs[fs.length - 1];
			throw new Error("No such constructor: " + n
					+ "( CheckboxResource )", ne);
		} 

	}

}
