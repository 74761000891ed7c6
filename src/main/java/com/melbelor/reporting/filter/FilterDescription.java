/*
 * Parses the shared part of a filter definition from an XML element: the id and integer version
 * attributes, an optional remark, the config and input option lists, and the output fields. Every
 * problem found is collected and thrown together in one IncorrectInputException.
 * ExecFilterDescription adds its own checks after this constructor returns. When output fields
 * exist, an extra _EXECName_ string option is appended to the input options. create picks
 * JavaFilterDescription or ExecFilterDescription by element name.
 */
package com.melbelor.reporting.filter;

import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public abstract class FilterDescription implements FilterDescriptionInterface {

	/**
	 * Name of the input option that addExecNameOption appends.
	 */
	public static final String OPTNAM_EXECName = "_EXECName_";

	private final String id;
	private final int version;
	private final List<FilterOptionInterface> configOptions;
	private final List<FilterOptionInterface> inputOptions;
	private final List<OutputField> outputFieldList;
	private final String remark;

	public FilterDescription(Element engineEle) throws IncorrectInputException {
		List<Message> mList = new ArrayList<Message>();

	    id = engineEle.getAttributeValue("id");
		if (id == null || id.length() == 0) {  
			String msg = "Missing filter id.";
			mList.add(new Message(msg, Message.Level.ERROR, engineEle));
		}
	    String versionText = engineEle.getAttributeValue("version");
	    if (versionText == null || versionText.length() == 0) {  
			String msg = "Missing filter version.";
			mList.add(new Message(msg, Message.Level.ERROR, engineEle));
		} else {
			if (!DataFormat.isInteger(versionText)) {
	    		String msg = "Filter version number must be an integer.";
				mList.add(new Message(msg, Message.Level.ERROR, engineEle));
	    	}
		}
		String rem = engineEle.getAttributeValue("remark");
		if (rem == null || rem.length() == 0) {
			remark = null;
		} else {
			remark = rem;
		}
		// All three helpers share mList, and each returns null once mList holds any error, even an
		// earlier one such as a missing id. This has no effect on the result, because the
		// constructor throws whenever mList is non-empty.
		List<FilterOptionInterface> configOpts = getOptionList(mList, engineEle, "configOptions");
		List<FilterOptionInterface> inputOpts = getOptionList(mList, engineEle, "inputOptions");
		List<OutputField> outputFields = getOutputList(mList,engineEle);
		if (mList.size() > 0) {
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
		}

		// versionText is parsed only after the check above, which ensures it was present and
		// passed DataFormat.isInteger.
		version = Integer.parseInt(versionText);
		// Present lists are wrapped read-only; a missing or empty section stays null rather than
		// becoming an empty list.
		if (configOpts == null) {
			configOptions = null;
		} else {
			configOptions = Collections.unmodifiableList(configOpts);
		}
		if (outputFields == null) {
			outputFieldList = null;
		} else {
			outputFieldList = Collections.unmodifiableList(outputFields);
			// Example: a definition with an output field but no inputOptions ends up with a
			// one-element input list holding the exec name option, so hasUserInputOptions returns
			// true.
			inputOpts = addExecNameOption(inputOpts);
		}
		if (inputOpts == null) {
			inputOptions = null;
		} else {
			inputOptions = Collections.unmodifiableList(inputOpts);
		}
	}

	/**
	 * Returns null when the section or its option children are missing, or when mList holds any
	 * error after parsing. A bad option adds its messages and the loop goes on, so later options
	 * are still checked.
	 */
	private static List<FilterOptionInterface> getOptionList(List<Message> mList, 
		Element engineEle, String optionListName) {

		List<FilterOptionInterface> optionList = new ArrayList<>();

		Element childEle = engineEle.getChild(optionListName);
		if (childEle == null) {
			return null;
		} else {
			List<Element> grandChildren = childEle.getChildren("option");
			if (grandChildren == null || grandChildren.size() == 0) {
				return null;
			} else {
				for (int i = 0; i < grandChildren.size(); i++) {
					try {
						FilterOptionInterface opt = SimpleOption.createOption(grandChildren.get(i));
						optionList.add(opt);
					} catch (IncorrectInputException e) {
						addMessage(mList, e);
					}
				}
				if (mList.size() > 0) {
					return null;
				} else {
					return optionList;
				}
			}
		}
	}

	/**
	 * A missing output element, or one with no children, gives null. An output element whose
	 * children include no field elements gives an empty list. That empty list still counts as
	 * present and triggers the exec name option.
	 */
	private static List<OutputField> getOutputList(List<Message> mList, Element engineEle) {
		List<OutputField> fieldList = new ArrayList<>();

		Element childEle = engineEle.getChild("output");
		if (childEle == null || childEle.getChildren().size() == 0) {
			return null;
		} 
		List<Element> grandChildren = childEle.getChildren("field");
		if (grandChildren != null) {
			for (int i = 0; i < grandChildren.size(); i++) {
				try {
					fieldList.add(new OutputField(grandChildren.get(i)));
				} catch (IncorrectInputException e) {
					addMessage(mList, e);
				}
			}
		}
		if (mList.size() > 0) {
			return null;
		} else {
			return fieldList;
		}
	}

	/**
	 * Appends to the given list, or to a new one when none exists, a STRING option labelled
	 * "Execution Name".
	 */
	private static List<FilterOptionInterface> addExecNameOption(List<FilterOptionInterface> filterInputOptions)
		throws IncorrectInputException {
		if (filterInputOptions == null) {
			filterInputOptions = new ArrayList<>();
		}
		SimpleOption opt = new SimpleOption(OPTNAM_EXECName, "Execution Name", null, 
			SimpleOption.OptionType.STRING, null, false);
		filterInputOptions.add(opt);
		return filterInputOptions;
	}

	@Override
	public String getFilterId() {
		return id;
	}

	@Override
	public int getFilterVersion() {
		return version;
	}

	@Override
	public String getFilterRemark() {
		return remark;
	}

	@Override
	public boolean hasUserInputOptions() {
		if (inputOptions == null || inputOptions.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public List<FilterOptionInterface> getConfigOptions() {
		return configOptions;
	}

	@Override
	public List<FilterOptionInterface> getInputOptions() {
		return inputOptions;
	}

	@Override
	public int getInputOptionCount() {
		if (inputOptions == null) {
			return 0;
		} else {
			return inputOptions.size();
		}
	}

	/**
	 * These indexed accessors throw NullPointerException when there are no input options, and
	 * IndexOutOfBoundsException for an index at or beyond getInputOptionCount.
	 */
	@Override
	public SimpleOption.OptionType getInputOptionType(int index) {
		return inputOptions.get(index).getOptionType();
	}

	@Override
	public SimpleOption.ContentType getInputOptionContentType(int index) {
		return inputOptions.get(index).getContentType();
	}

	@Override
	public String getInputOptionName(int index) {
		return inputOptions.get(index).getName();
	}

	@Override
	public String getInputOptionLabel(int index) {
		return inputOptions.get(index).getLabel();
	}

	@Override
	public List<NameValuePair<String,String>> getInputOptionVocabulary(int index) {
		return inputOptions.get(index).getVocabulary();
	}

	@Override
	public List<OutputField> getOutputFieldList() {
		return outputFieldList;
	}

	/**
	 * Copies every message of the exception into mList, in order.
	 */
	private static void addMessage(List<Message> mList, IncorrectInputException e) {
		Message[] ms = e.getMessages();
		for (Message m : ms) {
			mList.add(m);
		}
	}

	/**
	 * Chooses the subclass from the element's name, which must be exactly javaFilter or
	 * execFilter. Any other name raises an Error, not an IncorrectInputException.
	 */
	static FilterDescriptionInterface create(Element engineEle) throws IncorrectInputException {

		if ("javaFilter".equals(engineEle.getName()) ) {
			return new JavaFilterDescription(engineEle);
		}
		if ("execFilter".equals(engineEle.getName()) ) {
			return new ExecFilterDescription(engineEle);
		}
		throw new Error(engineEle.getName() + ": Unknown filter type");
	}

}
