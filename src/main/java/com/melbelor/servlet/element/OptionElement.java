package com.melbelor.servlet.element;

/**
 * Option Element for the Select Element
 * Insert it in the form part.
 * @see SelectElement
 */
public class OptionElement implements Comparable<OptionElement>
{
	private String label = null;
	private String value = null;

	/**
	 * The single option element for the Selection
	 * @param label The label to show to the user. If value is null, the label is also used as the value.
	 * @param value The value associated to saying label.
	 */
	public OptionElement(final String label, final String value)
	{
		assert label != null : "Option label is mandatory.";
		this.label = label;
		this.value = value;
		if (this.value == null)// then use the label as the value to be submitted from the html-form
		{
			this.value = label;
		}
	}

	/**
	 * Prints single option
	 * @see SelectElement.toString
	 * @param selectedValue Check, if there is an <tt>OptionElement</tt> with the value equal to <tt>selectedValue</tt> and set the selected flag.
	 * @return the selection element
	 */
	String toString(final String selectedValue)
	{
		StringBuilder sb = new StringBuilder(80).append("    <option");

		sb.append(" value='" + HiddenInputElement.escapeHtml(value) + "'");

		if (selectedValue != null &&
			selectedValue.length() > 0 && value.equals(selectedValue))
		{
			sb.append(" selected");
		}
		sb.append(">" + HiddenInputElement.escapeHtml(this.label) + "</option>\n");
		return sb.toString();
	}

	/**
	 * Prints single option
	 * @see SelectElement.toString
	 * @param selectedValues Check, if there is an <tt>OptionElement</tt> with the value equal to one from the <tt>selectedValues</tt> and set the selected flag.
	 * @return the selection element
	 */
	String toString(final String[] selectedValues)
	{
		final StringBuilder sb = new StringBuilder(80).append("    <option");

		sb.append(" value='" + HiddenInputElement.escapeHtml(value) + "'");

		for (final String selectedValue : selectedValues == null ? new String[0] : selectedValues)
		{
			if (selectedValue != null && selectedValue.length() > 0 && value.equals(selectedValue))
			{
				sb.append(" selected");

				break;
			}
		}
		sb.append(">" + HiddenInputElement.escapeHtml(this.label) + "</option>\n");
		return sb.toString();
	}

	/**
	 * compareTo implementation the compares the labels
	 * @param anotherOptionElement the other option element
	 * @return int
	 */
	@Override
	public int compareTo(final OptionElement anotherOptionElement)
	{
		return this.label.toLowerCase().compareTo(anotherOptionElement.label.toLowerCase());
	}
}
