/*
 * Builds, once when the class is initialised, an unmodifiable map from filter id to description by
 * passing each child of the root element of filterEngine.xml to FilterDescription.create. A
 * missing file leaves the map empty. An element that fails logs its messages and is skipped, so
 * the other filters still load.
 */
package com.melbelor.reporting.filter;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.XMLUtil;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * The filters registered in filterEngine.xml of the aerea configuration folder, by filter id.
 */
public class FilterDescriptionKeeper {

	public static final Map<String, FilterDescriptionInterface> FILTER_MAP;

	static {
		Map<String, FilterDescriptionInterface> map = new HashMap<>();
		try {
			File file = IOUtil.getConfigFile("filterEngine.xml", Settings.AEREA_ConfigDir, false);
			if (file != IOUtil.NONExistingFile) {
				for (Object o : XMLUtil.getRootElement(file, false).getChildren()) {
					try {
						FilterDescriptionInterface fd = FilterDescription.create((Element) o);
						// A later element with the same id replaces the earlier one.
						map.put(fd.getFilterId(), fd);
					} catch (IncorrectInputException e) {
						for (Message m : e.getMessages()) {
							LogHelper.LOG.severe("filterEngine.xml: " + m.getText());
						}
					}
				}
			}
		} catch (IncorrectInputException e) {
			LogHelper.LOG.severe("filterEngine.xml: " + e.getMessage());
		}
		// Reached after either caught IncorrectInputException, so a failed read yields an empty or
		// partial map instead of a failed class initialisation.
		FILTER_MAP = Collections.unmodifiableMap(map);
	}

	private FilterDescriptionKeeper() {}
}
