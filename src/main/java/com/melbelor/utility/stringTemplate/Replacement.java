package com.melbelor.utility.stringTemplate;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The generic class for specifying the inputs for a {@link StringTemplate}.
 * For details on how this class is used within the template and how the
 * matching between replacements and parameters of the template is done,
 * see {@link StringTemplate}.
 * <p>
 * A replacement is either a simple String value or a set of replacements
 * for the child parameters of its parameter. A child parameter may be
 * replaced multiple times within a single replacement of the parent,
 * e.g. multiple rows in a table.
 * 
 */
public class Replacement {

	/** The Parameter for which this class holds the replacements. */
	private Parameter param;

	/** The simple String replacement. Used when {@link #param} does not have child parameters. */
    private String value;

	/**
	 * Replacements for the child parameters.
	 * <p>
	 * Replacement for each child parameter can be defined multiple times. One {@code List} is used
	 * for each child parameter and within the {@code List} there are multiple
	 * occurrences of Parameters with the same name. The {@code childReplacements} are {@code null}
	 * before the first replacement is stored or when {@link Parameter} {@code param} has no
	 * children. Therefore it is important to make sure the children and their replacements are
	 * consistent.
	 * <p>
	 * The {@link #validateInputs()} method will attempt to detect inconsistent replacements.
	 */
	private List<List<Replacement>> childReplacements = null;

	/**
	 * Constructor for {@link #childReplacements}.
	 * 
	 * @param parameter
	 *            the Parameter for which replacements will be specified
	 */
	protected Replacement(Parameter parameter) {
		// Leaves both value and childReplacements null, so validate reports this replacement as
		// having no input until a value or a child replacement is added.
		param = parameter;
	}

	/**
	 * Constructor for {@link #value}.
	 * 
	 * @param parameter
	 *            the Parameter for which replacements will be specified
	 * @param replacementValue
	 *            the replacement for the parameter
	 */
	private Replacement(Parameter parameter, String replacementValue) {
		this(parameter);
		value = replacementValue;
		// The assertion is checked only when assertions are enabled. Otherwise a null value is
		// stored and hasValue reports false.
		assert value != null : param.getParameterName() + ": Input value is null.";
	}

	/**
	 * Creates an empty replacement for the child parameter {@code childParamName}.
	 * 
	 * @param childParamName
	 *            the name of the child parameter
	 * @return the new child replacement
	 */
	private Replacement createChildReplacement(String childParamName) {
		assert param.hasChildParameter(childParamName) : childParamName
				+ ": Unknown child parameter name.";
		Parameter cParam = param.getChildParameter(childParamName);
		return new Replacement(cParam);
	}

	/**
	 * Creates an empty replacement for the child parameter {@code childParamName} and adds it
	 * to the child replacements of this replacement.
	 * 
	 * @param childParamName
	 *            the name of the child parameter
	 * @return the registered child replacement
	 */
	public Replacement registerChildReplacement(String childParamName) {
		// The returned child is the same object that is stored in the child list, so the caller
		// can fill it in after registering it.
		Replacement child = createChildReplacement(childParamName);
		addChildReplacement(childParamName, child);
		return child;
	}

	/* ------------------------------------------------------------------------------------- */
	/*
	 * Methods for SINGLE VALUED
	 * replacement defined a priori as a String {@link #value}.
	 */
	/* ------------------------------------------------------------------------------------- */

	/**
	 * Returns the name of the parameter for which this {@link Replacement} is used.
	 * 
	 * @return the paramter name
	 */
	protected String getParameterName() {
		return param.getParameterName();
	}

	/**
	 * Returns the information if the value replacing the parameter {@code param} has already been
	 * assigned.
	 * 
	 * @return {@code true} if the replacement value has already been assigned, {@code false}
	 *         otherwise
	 */
	protected boolean hasValue() {
		if (value == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the value replacing the parameter {@code param}.
	 * 
	 * @return the replacement {@code value} or {@code null}
	 */
	protected String getValue() {
		return value;
	}

	/**
	 * Returns the possibly complex replacement of the parameter using {@link #childReplacements}.
	 * <p>
	 * The first index of the returned list matches Parameters having the same name (non-base case).
	 * If the {@link Parameter} {@code param} has no child parameters, then the returned value is
	 * {@code null}.
	 * 
	 * @return the replacement
	 */
	protected List<List<Replacement>> getReplacement() {
		return childReplacements;
	}

	/* ------------------------------------------------------------------------------------- */
	/*
	 * Methods for SIMPLE AND
	 * MULTIPLE-VALUED replacement.
	 */
	/* ------------------------------------------------------------------------------------- */

	/**
	 * Returns the replace pattern of the associated {@code param} Parameter.
	 * 
	 * @return the compiled pattern of the Parameter
	 */
	protected Pattern getReplacePattern() {
		return param.getReplacePattern();
	}

	/**
	 * Sets added child replacement/s for the associated {@link Parameter} {@code param}. Simple and
	 * complex replacements should not be mixed, i.e., when the child with {@code paramName} is to
	 * be replaced by a simple String, then no replacements for other children should be created as
	 * they will be ignored.
	 * 
	 * Note: the difference between {@code add} and {@code set} methods is related only to the
	 * difference between the List and List of Lists data structures they handle.
	 * 
	 * @param paramName
	 *            the name of the parameter
	 * @param newReplacements
	 *            the list of replacements, replacing previous replacements or {@code null} to clear
	 *            them
	 * 
	 * @return {@code false}, when {@code paramName} is not the name of a known parameter,
	 *         {@code true} in other cases
	 */
	public boolean setChildReplacement(String paramName, List<Replacement> newReplacements) {
		if (!param.hasChildParameter(paramName)) {
			return false;
		}
		assert param.getChildParamters() != null : param.getParameterName()
				+ " has no child parameters.";

		/* initialize the replacements when set for the first time */
		if (childReplacements == null) {
			// The capacity is the child count because at most one inner list is kept per child
			// parameter name.
			int paramCount = param.getChildParamters().length;
			childReplacements = new ArrayList<List<Replacement>>(paramCount);
		}

		/* whether replacements for the parameter already exist */
		boolean found = false;

		/* search for the parameter's occurrence within this class */
		for (int i = 0; i < childReplacements.size(); i++) {
			// Each inner list is identified by the parameter name of its first element, so an
			// inner list must never be left empty. A null or empty argument therefore removes the
			// entry rather than storing an empty list.
			if (childReplacements.get(i).get(0).getParameterName().equals(paramName)) {
				if (newReplacements == null || newReplacements.isEmpty()) {
					// Removing inside the loop does not disturb the index because the method
					// returns straight after.
					childReplacements.remove(i);
				} else {
					// The caller's list object is stored as it is, replacing every earlier
					// replacement for this child. Later changes the caller makes to that list show
					// up here.
					childReplacements.set(i, newReplacements);
				}
				return true;
			}
		}

		/* Parameter to be replaced currently does not exist. */
		if (!found && newReplacements != null && !newReplacements.isEmpty()) {
			childReplacements.add(newReplacements);
		}
		return true;
	}

	/**
	 * Overloaded method to set new child replacement to an existing list of child replacements for
	 * the associated {@link Parameter} {@code param}. Simple and complex replacements should not be
	 * mixed, i.e., when the child with {@code paramName} is to be replaced by a simple String, then
	 * no replacements for other children should be created as they will be ignored.
	 * 
	 * @param paramName
	 *            the child parameter's name
	 * @param newReplacement
	 *            the replacement value of the parameter
	 * @return {@code false}, when {@code paramName} is not the name of a known parameter,
	 *         {@code true} in other cases
	 */
	public boolean setChildReplacement(String paramName, Replacement newReplacement) {
		// This wraps the replacement in a one-element list, so it replaces all existing
		// replacements for the child with this single one.
		List<Replacement> newReplacements = new ArrayList<Replacement>(1);
		newReplacements.add(newReplacement);
		return setChildReplacement(paramName, newReplacements);
	}

	/**
	 * Overloaded method to set new child replacement to an existing list of child replacements for
	 * the associated {@link Parameter} {@code param}. Simple and complex replacements should not be
	 * mixed, i.e., when the child with {@code paramName} is to be replaced by a simple String, then
	 * no replacements for other children should be created as they will be ignored.
	 * 
	 * @param paramName
	 *            the parameter's name
	 * @param newValue
	 *            the replacement value of the parameter
	 * @return {@code false}, when {@code paramName} is not the name of a known parameter,
	 *         {@code true} in other cases
	 */
	public boolean setChildReplacement(String paramName, String newValue) {
		
		/* verify the parameter name */
		/* create a new child replacement */
		Parameter childParam = param.getChildParameter(paramName);
		// Unknown names return false before any Replacement is built, so the value constructor's
		// assertion is reached only for known children.
		if (childParam == null) {
			return false;
		}
		return setChildReplacement(paramName, new Replacement(childParam, newValue));
	}

	/**
	 * Adds updated child replacement/s for the associated {@link Parameter} {@code param}, keeping
	 * the previous replacements. Simple and complex replacements should not be mixed, i.e., when
	 * the child with {@code paramName} is to be replaced by a simple String, then no replacements
	 * for other children should be added as they will be ignored. Note the difference between
	 * {@code add} and {@code set} methods.
	 * 
	 * @param paramName
	 *            the name of the parameter
	 * @param addReplacement
	 *            the replacement to add
	 * 
	 * @return {@code false}, when {@code paramName} is not the name of a known parameter,
	 *         {@code true} in other cases
	 */
	public boolean addChildReplacement(String paramName, Replacement addReplacement) {
		if (!param.hasChildParameter(paramName)) {
			return false;
		}
		assert param.getChildParamters() != null : param.getParameterName()
				+ " has no child parameters.";

		/* initialize the replacements */
		if (childReplacements == null) {
			int paramCount = param.getChildParamters().length;
			childReplacements = new ArrayList<List<Replacement>>(paramCount);
		}

		/* whether replacements for the parameter already exist */
		boolean found = false;

		/* search for the parameter's occurrence within this class */
		for (int i = 0; i < childReplacements.size(); i++) {
			List<Replacement> oneChildReplacements = childReplacements.get(i);
			if (oneChildReplacements.get(0).getParameterName().equals(paramName)) {
				// Appends to the existing list and keeps the earlier entries in insertion order.
				// For example, adding "r1" and then "r2" for a row child gives the list [r1, r2].
				oneChildReplacements.add(addReplacement);
				return true;
			}
		}

		/* Parameter to be replaced currently does not exist. */
		if (!found) {
			// A new child starts with just this one replacement.
			List<Replacement> addReplacements = new ArrayList<Replacement>(1);
			addReplacements.add(addReplacement);
			childReplacements.add(addReplacements);
		}
		return true;
	}

	/**
	 * Overloaded method to add new child replacement to an existing list of child replacements for
	 * the associated {@link Parameter} {@code param}. Simple and complex replacements should not be
	 * mixed, i.e., when the child with {@code paramName} is to be replaced by a simple String, then
	 * no replacements for other children should be added as they will be ignored.
	 * 
	 * @param paramName
	 *            the name of the parameter
	 * @param addValue
	 *            the replacement value of the parameter
	 * 
	 * @return {@code false}, when {@code paramName} is not the name of a known parameter,
	 *         {@code true} in other cases
	 */
	public boolean addChildReplacement(String paramName, String addValue) {
		
		/* verify the parameter name */
		/* create a new child replacement */
		Parameter childParam = param.getChildParameter(paramName);
		if (childParam == null) {
			return false;
		}
		return addChildReplacement(paramName, new Replacement(childParam, addValue));
	}

	/**
	 * Validates the correct usage of the {@link Replacement} class.
	 * 
	 * @return {@code true} is {@link Replacement} is valid
	 
	 * @throws IncorrectInputException
	 *             containing the list of validation messages
	 */
	protected boolean validateInputs() throws IncorrectInputException {
		List<Message> mList = new ArrayList<Message>();
		validate(mList);
		// Problems from the whole tree are collected first and then thrown together in one
		// IncorrectInputException, whose getMessage joins every text.
		if (mList.size() == 0) {
			return true;
		} else {
			Message[] messages = mList.toArray(new Message[mList.size()]);
			throw new IncorrectInputException(messages);
		}
	}

	/**
	 * Validates the correct usage of the {@link Replacement} class.
	 * 
	 * @param mList
	 *            the list to collect the messages about the usage errors
	 */
	private void validate(List<Message> mList) {
		
		/* simple String replacement */
		if (value != null) {
			return;
		}

		/* Parameter without child Parameters and value was not specified. */
		if (childReplacements == null || childReplacements.size() == 0) {
			String s = param.getParameterName() + " has no input.";
			mList.add(new Message(s, Message.Level.ERROR, null));
			return;
		}

		/* multiple replacement case */
		for (int i = 0; i < childReplacements.size(); i++) {
			List<Replacement> oneParamReplacements = childReplacements.get(i);
			/* multiple replacements of one parameter is null */
			if (oneParamReplacements == null || oneParamReplacements.size() == 0) {
				String s = param.getParameterName() + ": Replacement[" + i + "] is null.";
				mList.add(new Message(s, Message.Level.ERROR, null));
				continue;
			}

			// All entries of one inner list should carry the same child name. A mismatch is
			// reported once per list, not once per element.
			boolean sameName = true;
			String firstParamName = oneParamReplacements.get(0).getParameterName();
			for (int j = 0; j < oneParamReplacements.size(); j++) {
				Replacement r = oneParamReplacements.get(j);

				String paramName = r.getParameterName();
				if (!paramName.equals(firstParamName)) {
					sameName = false;
				}

				/* replacements of the parameter j != 0 is null */
				if (r == null) {
					String s = paramName + ": Replacement[" + i + "][" + j + "] is null.";
					mList.add(new Message(s, Message.Level.ERROR, null));
				} else {
					// Recursion validates nested children, so messages from deeper levels go into
					// the same list.
					r.validate(mList);
				}
			}
			if (!sameName) {
				String s = firstParamName
						+ ": Subsequent Replacement versions have different "
						+ "parameter names.";
				mList.add(new Message(s, Message.Level.ERROR, null));
			}
		}
	}
}
