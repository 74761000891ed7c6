/*
 * Picks a directory by operating system, failing with Error if it is not one, and checks
 * readability of or deletes files whose names are appended directly to it.
 */
package com.melbelor.registration.dataLoader.helper;

import com.melbelor.Settings;

import java.io.File;

public class FileHelper {
	private final String              path;
	
	public FileHelper(final String winPath, final String xPath) {
		if (Settings.OS.equals("win")) {
			path = winPath;
		} else {
			path = xPath;
		}
		File fpath = new File(path);
		if (!fpath.isDirectory()) {
			throw new Error(path + " is not a directory.");
		}
	}

	public boolean fileExists(final String fileName) {
		return new File(path+fileName).canRead();
	}

	public boolean deleteFile(final String fileName) {
		return new File(path+fileName).delete();
	}

}
