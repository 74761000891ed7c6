/*
 * An option whose value is a file name, taken from the filename attribute, which must be present
 * and contain a dot. With generateFileName="y", the name is split into a prefix and an extension
 * used to create fresh temporary files; otherwise the fixed name is used. getCommandLineValue
 * prefers the user's value and falls back to the fixed name or a new temporary file path. It
 * passes the result through the inherited processor when one is set.
 */
package com.melbelor.reporting.filter;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;

public final class FileOption extends SimpleOption {

	private final String fileName;
	private final String fileNamePrefix;
	private final String fileExtension;

	FileOption(Element optElement) throws IncorrectInputException {
		super(optElement);
		fileName = optElement.getAttributeValue("filename");
        if ( fileName == null || fileName.length() == 0) {
            String msg = "Missing file name for the option " + getName();
			throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, null));
        }
        if ((fileName.indexOf('.') == -1) ) {
            String msg = fileName + ": name.extention is the correct format for filename.";
			throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, null));
        }

        if ("y".equals(optElement.getAttributeValue("generateFileName")) ) {
        	// The split is at the first dot: "out.sdf.gz" gives prefix "out" and extension
        	// ".sdf.gz". Creating one temporary file here makes construction fail early with
        	// IncorrectInputException when no temporary file can be made.
        	fileNamePrefix = fileName.substring(0, fileName.indexOf('.'));
			fileExtension = fileName.substring(fileName.indexOf('.'));
			createTempFile();
        } else {
        	fileNamePrefix = null;
			fileExtension = null;
        }
	}

	private String createTempFile() throws IncorrectInputException {
		try {
			// A null directory places the file in the default temporary directory. The JDK
			// requires the prefix to be at least three characters long.
			File tmpFile = File.createTempFile(fileNamePrefix, fileExtension, null);
			return tmpFile.getAbsolutePath();
		} catch (IOException e) {
			String msg = "Could not create a temporary file for option " + getName() + '\n' + 
			e.getMessage();
			throw new IncorrectInputException(new Message(msg, 
				Message.Level.ERROR, null));
		}
	}

	@Override
	public String getValue() {
		return fileName;
	}

	@Override
	public String getCommandLineValue(String userInputValue) throws IncorrectInputException {
		String val = userInputValue;
        if (val == null) {
			if (fileNamePrefix == null) {
	        	val = fileName;
	        } else {
	        	// Each call without user input creates a new temporary file, so repeated calls
	        	// return different paths.
	        	val = createTempFile();
	       	}
        }
        if (processor == null) {
        	return val;
        }
        return processor.processData(val);
	}
}
