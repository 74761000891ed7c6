package com.melbelor.reporting.filter;

import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.List;

/**
 * An option of a filter: a configuration option or one the user enters.
 */
public interface FilterOptionInterface {

	public String getName();

	/** @return the default value, or null */
	public String getValue();

	public String getLabel();

	public SimpleOption.OptionType getOptionType();

	public SimpleOption.ContentType getContentType();

	/** @return the allowed values (name = label, value = value), or null if any value is allowed */
	public List<NameValuePair<String, String>> getVocabulary();

	public boolean isValid(String value);

	/** @return true if the option is passed on the command line of the filter program */
	public boolean isProgramParameter();

	public String getCommandLineValue(String userInputValue) throws IncorrectInputException;
}
