package com.melbelor.reporting.drReport.addOnFeature.textboxManager;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.TextboxResource;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * This class stores all the necessary data so that the textbox handler object
 * survives a servlet context.
 * 
 */
public class TextboxManagerData extends BoxManagerData
{
	private static final long serialVersionUID = 1L;

	/**
	 * Tries to create the textbox handler, that is responsible for handling the
	 * textboxes.
	 * 
	 * Always a textbox resource has to be passed!
	 * 
	 * @param dataId
	 *            {@link TextboxHandler TextboxHandler}: <code>
	 * 		public TextboxHandler(TextboxResource textboxResource, String appDataId, String frameName)</code>
	 * @return the created handler
	 */
	private static TextboxHandler createBoxHandler(String dataId,
			TextboxResource boxResource) throws IllegalAccessException,
			InstantiationException, InvocationTargetException
	{
		// The resource names the handler class. It must be a TextboxHandler subclass with a public
		// (TextboxResource, String, String) constructor.
		final String className = boxResource.getHandlerClassName();
		try
		{
			final Class<?> bClass = Class.forName( className );
			final Constructor<?> constructor = bClass.getConstructor(
					TextboxResource.class, String.class, String.class);
			// The frame name passed in is always the id of MAIN_FRAME, the same frame the
			// constructor registers the handler under.
			return (TextboxHandler) constructor.newInstance( boxResource, dataId, MAIN_FRAME.getId() );
		}
		catch (ClassNotFoundException ce)
		{
			throw new Error( className + ": " + "Class not found", ce);
		}
		catch (NoSuchMethodException ne)
		{
			// Only the simple class name goes into the message, e.g. "a.b.MyHandler" gives
			// "MyHandler".
			final String[] fs = className.split( "\\." );
			final String n = fs[fs.length - 1];
			throw new Error("No such constructor: " + n + "( TextboxResource )", ne);
		}
	}

	public TextboxManagerData( 
			HttpSession session
			, String dataId
			, String serverUrl
			, User user
			, TextboxResource textboxResource )
	{
		super(session, dataId, serverUrl, user);
		// Any reflective failure, including an exception thrown inside the handler's constructor,
		// ends construction with an Error.
		try
		{
			handler = createBoxHandler( dataId, textboxResource );
			addEventHandler(MAIN_FRAME, handler);
		}
		catch (Exception e)
		{
			throw new Error("Problem instanciation of the CheckboxHandler", e);
		}
	}

	/** Returns true if there is a entry with this id */
	public boolean hasEntry(String itemId)
	{
		// These casts rely on handler having been created by createBoxHandler.
		return ((TextboxHandler) handler).hasEntry( itemId );
	}

	/**
	 * @return All the stored objects
	 */
	public Set<Map.Entry<String, String>> getBoxEntries()
	{
		return ((TextboxHandler) handler).getBoxEntries();
	}

	/**
	 * @return The stored value for the given id
	 */
	public String getBoxEntry(String mapId)
	{
		return ((TextboxHandler) handler).getBoxEntry( mapId );
	}
}
