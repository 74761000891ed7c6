package com.melbelor.servlet.element;

/**
 * Small Button with a picture on it.
 * 
 * 
 */
public class ImageButtonElement
{

	/**
	 * The script sits inside a single-quoted onclick attribute and nothing is HTML-escaped, so
	 * callers must pass text that is ready for that position.
	 */
	private static final String tmplt = "<div class='button' title='#TOOLTIP#'"
			+ "   onclick='#JSCRIPT#'>\n"
			+ "   <img src='#IMG#'/>\n"
			+ "   <p><label>#LABEL#</label></p>\n" + "</div>\n";

	private String label;
	private String jScript = null;
	private String imageSrc = null;
	private String toolTip = null;

	/**
	 * Creates a Button
	 * @param label the Label for it
	 * @param imgSrc the source for the displayed picture
	 * @param jScript the JavaScript to insert. Those to the
	 * action=
	 * @param toolTip The text to be shown on mouse over.
	 */
	public ImageButtonElement(final String label, final String imgSrc, final String jScript, final String toolTip)
	{
		assert label != null;
		assert imgSrc != null;
		assert jScript != null;
		this.label = label;
		this.imageSrc = imgSrc;
		this.jScript = jScript;
		// A null tooltip becomes "", because String.replace throws on a null replacement.
		this.toolTip = toolTip == null ? "" : toolTip;
	}

	/**
	 * Updates the imgSrc, passed in the Constructor
	 * @param url the new source
	 */
	public void setImageSource(final String url)
	{
		assert url != null;
		this.imageSrc = url;
	}

	/**
	 * Changes the button text label
	 * 
	 * @param label the Label for it
	 */
	public void setLabel(final String label)
	{
		assert label != null;
		this.label = label;
	}

	/**
	 * Sets a new JavaScript
	 * @param jScript the JavaScript to insert. Those to the
	 * action=
	 */
	public void setJSCript(final String jScript)
	{
		assert jScript != null;
		this.jScript = jScript;
	}

	/**
	 * Changes the tool tip, passed in the Constructor
	 * 
	 * @param ttip the text to show on mouse over
	 */
	public void setToolTip(final String ttip)
	{
		this.toolTip = ttip == null ? "" : ttip;
	}

	/**
	 * Returns the input element for the button
	 * @return html
	 */
	@Override
	public String toString()
	{
		// Replacements run in this order. Inserted text that contains a later placeholder, such as
		// #IMG# inside the tooltip, is replaced too.
		String t = tmplt;
		t = t.replace("#TOOLTIP#", toolTip);
		t = t.replace("#JSCRIPT#", jScript);
		t = t.replace("#IMG#", imageSrc);
		t = t.replace("#LABEL#", label);
		return t;
	}
}
