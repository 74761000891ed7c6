/*
 * Contract for a filter registered in filterEngine.xml. It gives the filter's identity, its
 * configuration and user input options (as lists or by index), the fields its output carries,
 * checks of user input and of the description element, and the Engine that runs the filter over
 * parent hits.
 */
package com.melbelor.reporting.filter;

import com.melbelor.reporting.HitIteratorInterface;
import com.melbelor.reporting.filter.engine.Engine;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Description of a filter as registered in filterEngine.xml.
 */
public interface FilterDescriptionInterface {

	public String getFilterId();

	public int getFilterVersion();

	public String getFilterRemark();

	public boolean hasUserInputOptions();

	public List<FilterOptionInterface> getConfigOptions();

	public List<FilterOptionInterface> getInputOptions();

	public int getInputOptionCount();

	public SimpleOption.OptionType getInputOptionType(int index);

	public SimpleOption.ContentType getInputOptionContentType(int index);

	public String getInputOptionName(int index);

	public String getInputOptionLabel(int index);

	public List<NameValuePair<String, String>> getInputOptionVocabulary(int index);

	public List<OutputField> getOutputFieldList();

	/**
	 * The reflection exceptions are part of the signature because an engine may be built
	 * reflectively; JavaFilterDescription calls the (HitIteratorInterface, Filter) constructor of
	 * its engine class.
	 */
	public Engine createEngine(HitIteratorInterface parentHits, Filter filter) throws NoSuchMethodException,
		IllegalAccessException, InstantiationException, InvocationTargetException, IncorrectInputException;

	/** @return the messages on invalid input values, or null */
	public Message[] validateInput(Map<String, String> inputVals);

	/**
	 * Throws with messages tied to the element when the description is unusable;
	 * JavaFilterDescription accepts any element here.
	 */
	public void validateFilterDescription(Element descElement) throws IncorrectInputException;
}
