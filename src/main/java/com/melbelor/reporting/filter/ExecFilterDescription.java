/*
 * Describes a filter that runs an external executable, built from an XML filter element. The
 * trimmed text of its executable child gives the command, and its stdinFormat and stdoutFormat
 * attributes name the data format piped in and out. Errors from both attributes are collected and
 * thrown together in one IncorrectInputException, after the shared FilterDescription constructor
 * has finished. Engines for this filter are ExecEngine instances.
 */
package com.melbelor.reporting.filter;

import com.melbelor.reporting.HitIteratorInterface;
import com.melbelor.reporting.filter.engine.Engine;
import com.melbelor.reporting.filter.engine.ExecEngine;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ExecFilterDescription extends FilterDescription {

	public static enum FileType {
		SDF;

		/**
		 * Matches case-insensitively by upper-casing first, so "sdf" gives SDF. A name with no
		 * constant, such as "csv", gives null rather than throwing. Callers check for null and
		 * empty names before calling.
		 */
		public static FileType toOutputFileType(String fileTypeName) {
			String s = fileTypeName.toUpperCase();
			try {
				return valueOf(s);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	};

	private final String executable;
	private final FileType inputFileType;
	private final FileType outputFileType;

	public ExecFilterDescription(Element engineEle) throws IncorrectInputException {
		super(engineEle);
		List<Message> mList = new ArrayList<>();
		// The executable child is required: without it execEle is null and the reads below throw
		// NullPointerException.
		Element execEle = engineEle.getChild("executable");
		executable = execEle.getTextTrim();
		String ft = execEle.getAttributeValue("stdinFormat");
		if (ft == null || ft.length() == 0) {
			String msg = "Missing specification for stdinFormat attribute.";
			mList.add(new Message(msg, Message.Level.ERROR, engineEle));
			inputFileType = null;

		} else {
			inputFileType = FileType.toOutputFileType(ft);
			if (inputFileType == null) {
				String msg = ft + ": Invalid file type for stdinFormat attribute.";
				mList.add(new Message(msg, Message.Level.ERROR, engineEle));
			}
		}
		ft = execEle.getAttributeValue("stdoutFormat");
		if (ft == null || ft.length() == 0) {
			String msg = "Missing specification for stdoutFormat attribute.";
			mList.add(new Message(msg, Message.Level.ERROR, engineEle));
			outputFileType = null;
		} else {
			outputFileType = FileType.toOutputFileType(ft);
			if (outputFileType == null) {
				String msg = ft + ": Invalid file type for stdoutFormat attribute.";
				mList.add(new Message(msg, Message.Level.ERROR, engineEle));
			}
		}

		if (mList.size() > 0) {
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
		}
	}

	public String getExecutable() {
		return executable;
	}

	public FileType getInputFileType() {
		return inputFileType;
	}

	public FileType getOutputFiletype() {
		return outputFileType;
	}

	/**
	 * Returns null for every input map.
	 */
	@Override
	public Message[] validateInput(Map<String, String> inputVals) {
		return null;
	}

	@Override
	public Engine createEngine(HitIteratorInterface parentHits, Filter filter) throws IncorrectInputException {
		return new ExecEngine(parentHits, filter);
	}

	@Override
	public void validateFilterDescription(Element descElement) throws IncorrectInputException {
	}
}
