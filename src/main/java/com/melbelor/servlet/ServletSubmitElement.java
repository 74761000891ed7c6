package com.melbelor.servlet;

import java.util.regex.Matcher;

/**
 * This Element generates a HTML submit button for a servlet call event (e.g. triggering a
 * servlet processing water Batch job).
 *
 */
public class ServletSubmitElement {

    /** The HTML template for the submit button. */
    private static final String tmplt = ("<input type='submit' value='#lbl#' name='#name#' " +
            "onClick='this.form.#epn#.value=\"#event#\"; #addOn#' />")
            .replace("#name#", ServletBase.SERVLET_SUBMIT_NAME)
            .replace("#epn#", ServletBase.EVENT_PNAME);

    /**
     * The servlet data object.
     */
    private final ServletDataInterface sData;

    /**
     * The event that the submit should call.
     */
    private String event;

    /**
     * The label to get on the button.
     */
    private String label;

    /**
     * The CSS class, required when converting to String.
     */
    private String cssClass = null;

    /** Additional text to be added to the onClick script. */
    private String onClickAddOn = null;
    /** Specific fields required for conversion to an image input. */
    private String imageSrc = null;

    /** Tab index of the element. */
    private String tabIndex = null;

    /**
     * Constructor, sets the servlet data object, label and event.
     *
     * @param data
     *            the servlet data object
     * @param label
     *            the label to get on the button
     * @param event
     *            the event that the submit should call
     */
    public ServletSubmitElement(final ServletDataInterface data, final String label, final String event) {
        this.sData = data;
        this.label = label;
        this.event = event;
        onClickAddOn = "";
    }

    /**
     * Convert the input element to an image input using imageSource URL.
     *
     * @param url
     *            the URL of the image
     */
    public void setImageSource(final String url) {
        this.imageSrc = "'image' src='" + url + "' ";
    }

    /**
     * Change the event of the submit element.
     *
     * @param event
     *            The event that the submit should call
     */
    public void setEvent(final String event) {
        this.event = event;
    }

    /**
     * Changes the label on the submit element.
     *
     * @param label
     *            The label to get on the button
     */
    public void setLabel(final String label) {
        this.label = label;
    }

    /**
     * Set CSS class from HTML/CSS style sheet.
     *
     * @param clss
     *            the css class to use
     */
    public void setCSSClass(final String clss) {
        this.cssClass = " class='" + clss + "' ";
    }

    /**
     * Set HTML tabIndex.
     *
     * @param index
     *            the tab index to use
     */
    public void setTabIndex(final int index) {
        this.tabIndex = String.valueOf(index);
    }

    /**
     * Set the script text to add to the onClick.
     *
     * @param addOn
     *            String to add
     */
    public void addToOnClickScript(final String addOn) {
        // Replaces any earlier add-on instead of appending to it.
        this.onClickAddOn = addOn;
    }

    /**
     *  Return the HTML String of the submit element.
     */
    @Override
    public String toString() {
        String t = ServletSubmitElement.tmplt;
        if (imageSrc != null) {
            // Turns the button into an image input and moves the label from value to title.
            t = t.replaceFirst("'submit' ", imageSrc);
            t = t.replaceFirst("\\svalue=", " title=");
        }
        if (tabIndex != null) {
            // The first space is the one after "<input", so the tab index is inserted right after
            // the tag name.
            t = t.replaceFirst(" ", " tabindex='" + tabIndex + "' ");
        }
        if (cssClass != null) {
            // This also hits the first space, so the class ends up before the tab index, as in
            // "<input class='x' tabindex='3' type=...".
            t = t.replaceFirst(" ", cssClass);
        }
        if (onClickAddOn != null) {
            // quoteReplacement keeps "$" and "\" in the script from being read as group
            // references.
            t = t.replaceFirst("#addOn#", Matcher.quoteReplacement(onClickAddOn));
        }

        // Fill in the given template
        t = t.replace("#event#", event).replace("#lbl#", label);
        return t;
    }

}
