package com.melbelor.servlet.element;

/**
 * The hidden Input Element for the Form
 * 
 */
public class HiddenInputElement
{
	private String name = null;
	private final ElementValueContainerInterface values;

	/**
	 * Creates an hidden input with a fixed value.
	 *
	 * @param values The value of the element
	 * @param elementName the name of the input field
	 */
	public HiddenInputElement(final ElementValueContainerInterface values, final String elementName)
	{
		this.name = elementName;
		this.values = values;
	}

	/**
	 * Returns the HTML code
	 * @return the code
	 */
	@Override
	public String toString()
	{
		String value = values.getElementValue(name);
		// A null value renders as an empty value attribute; only the value is escaped, not the
		// name.
		if (value == null)
		{
			value = "";
		}

		return "<input type='hidden' name='" + name + "' value='" + escapeHtml(value) + "' />";
	}

	/**
	 * Package-visible so OptionElement can reuse it. Example: O'Neil becomes O&#39;Neil.
	 */
	static String escapeHtml(final String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray())
		{
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
