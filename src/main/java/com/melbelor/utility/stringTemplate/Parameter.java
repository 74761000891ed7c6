package com.melbelor.utility.stringTemplate;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * This is a class for holding the parameters used in {@link StringTemplate}s. For
 * the detailed description of the parameter specification syntax
 * see {@link StringTemplateBuilder}.
 * 
 * Taking the following code snippet as an example:
 * <p>
 * 
 * <pre class="code">
 * Parameter footnoteParam = new Parameter("footnote", "<\\F>", null);
 * 
 * Parameter tableParam = new Parameter("table", "<\\T>",
 *     new Parameter[] {
 *         new Parameter("header", "<\\H>", null),
 *         new Parameter("row", "<\\R>", null)
 *     });
 * 
 * Parameter[] parameters = new Parameter[] {new Parameter("title", "<\\t>", null),
 *     new Parameter("subTitle", null, null),
 *     new Parameter("selection", "<\\s>", null),
 *     tableParam, footnoteParam};
 * 
 * StringTemplateBuilder template = new StringTemplateBuilder(
 *     "This is the title: <\\t> \n" +
 *     "This is a sub title: subTitle \n" +
 *     "This is the selection: <\\s> \n" +
 *     "This is a table \n" +
 *     "<\\T>\n" +
 *     "<\\F>", parameters);
 * </pre>
 * 
 * In the example above:
 * <ul>
 * <li>the simplest top level parameter is title,
 * <li>subTitle is another top level parameter that will be replaced literally by
 * substitution of <code>subTitle</code> (the replace regex is null),
 * <li>selection will be used in matching <code>\<\\s></code> and
 * <li>footnoteParam is another top level parameter,
 * <li>tableParam is a parameter having child parameters,
 * <li>header will match <code>\<\\H></code>,
 * <li>row will match <code>\<\\R></code>,
 * </ul>
 * The table parameter is used to indicate the
 * possibility of multiple replacement for same parameter within a single
 * replacement of the parent, in this case there are multiple rows in a table.
 * 
 * 
 */
class Parameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String paramName;

	private final Pattern replaceRE;

	private final Parameter[] childParams;

	/**
	 * Constructor.
	 * 
	 * @param parameterName
	 *            the name of the parameter
	 * @param replaceRegex
	 *            the regular expression used to match the parameter, may be null in which case the
	 *            parameter name itself is used for that purpose
	 * @param childParameters
	 *            the child parameters, may be null
	 */
	protected Parameter(String parameterName, String replaceRegex, Parameter[] childParameters) {
		// This is checked only with assertions enabled: at least one of name or regex must be
		// non-empty.
		assert parameterName != null && parameterName.length() > 0 || replaceRegex != null
				&& replaceRegex.length() > 0 : "Parameter name or ReplaceRE must be specified.";
		paramName = parameterName;
		// An empty regex counts as absent and the name itself is compiled, so regex metacharacters
		// in a name keep their regex meaning.
		if (replaceRegex == null || replaceRegex.length() == 0) {
			// DOTALL lets "." match line terminators, so patterns can span lines of a multi-line
			// template.
			replaceRE = Pattern.compile(paramName, Pattern.DOTALL);
		} else {
			replaceRE = Pattern.compile(replaceRegex, Pattern.DOTALL);
		}
		// An empty child array is normalized to null, so hasChildParameters and getChildParamters
		// callers only need to test for null.
		if (childParameters == null || childParameters.length == 0) {
			childParams = null;
		} else {
			childParams = childParameters;
		}

	}

	/**
	 * Returns the name of this parameter.
	 * 
	 * @return parameter name
	 */
	public String getParameterName() {
		return paramName;
	}

	/**
	 * Returns the information whether child parameters are defined for this parameter.
	 * 
	 * @return {@code true} is this parameter contains child parameters, {@code false} otherwise
	 */
	public boolean hasChildParameters() {
		// True exactly when a non-empty child array was given to the constructor.
		if (childParams == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the information whether the parameter {@code #childParamName} is child parameter
	 * of this parameter.
	 * 
	 * @param childParamName the parameter name
	 * @return {@code true} if the parameter {@code childParamName} is a direct child of this
	 *         parameter, {@code false} otherwise
	 */
	protected boolean hasChildParameter(String childParamName) {
		if (!hasChildParameters()) {
			return false;
		}
		// A linear search by name where the first matching child wins, so a duplicate child name
		// is shadowed by the earlier entry.
		for (int i = 0; i < childParams.length; i++) {
			Parameter param = childParams[i];
			if (param.getParameterName().equals(childParamName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the parameter {@code #childParamName}, if it is direct child of this parameter,
	 * {@code null} otherwise.
	 * 
	 * @param childParamName the parameter name
	 * @return the requested parameter or {@code null}
	 */
	protected Parameter getChildParameter(String childParamName) {
		if (!hasChildParameters()) {
			return null;
		}
		for (int i = 0; i < childParams.length; i++) {
			Parameter param = childParams[i];
			if (param.getParameterName().equals(childParamName)) {
				return param;
			}
		}
		return null;
	}

	/**
	 * Returns the array of direct child parameters of this parameter.
	 * 
	 * @return the array of child parameters or {@code null}
	 */
	public Parameter[] getChildParamters() {
		return childParams;
	}

	/**
	 * Returns the pattern to be found and replaced in the string template.
	 * 
	 * @return the replacement pattern
	 */
	public Pattern getReplacePattern() {
		return replaceRE;
	}

}
