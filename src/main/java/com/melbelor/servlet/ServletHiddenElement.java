package com.melbelor.servlet;

import com.melbelor.servlet.element.ElementValueContainer;
import com.melbelor.servlet.element.HiddenInputElement;

/**
 * This element creates one or more hidden input fields within a servlets-based applet. One of the more important
 * fields is the transaction-sequence mechanism preventing operation after an invalid page has been selected by the
 * user (e.g. by pressing the back button or R-Reloading the page).
 *
 */
public class ServletHiddenElement {

    /** The ServletData object that is associated with the session state. */
    private final ServletDataInterface sData;

    /** The default event. */
    private String defaultEvent;

    /** The target frame id. */
    private String targetFrameId;

    /**
     * Constructor for the element. Either target frame or target event have to be *null*.If only
     * the transaction number is put into the field (both target frame and target event *null*)
     * only this helps to prevent operation that are predicated on the page being generated.
     *
     * @param data
     *            the servlet data object
     * @param defaultEvent
     *            the default event that should be triggered, if other we use toURL
     * @param targetFrame
     *            the default target frame that should be triggered, if other we use toURL
     */
    public ServletHiddenElement(final ServletDataInterface data, final String defaultEvent, final String targetFrame) {
        this.sData = data;
        this.defaultEvent = defaultEvent;
        this.targetFrameId = targetFrame;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(250);
        ElementValueContainer evc = new ElementValueContainer();
        evc.setElementValue(ServletBase.EVENT_PNAME, defaultEvent);
        evc.setElementValue(ServletBase.FRAMEID_PNAME, targetFrameId);
        // The sequence number at render time is sent back with the next submit, and doPost
        // compares it with the current value.
        evc.setElementValue(ServletBase.TRANSACTION_PNAME, Integer.toString(sData.getTransationSequence()));
        evc.setElementValue(ServletBase.SERVLET_DATA_PNAME, sData.getId());
        evc.setElementValue(ServletBase.TSTAMP_PNAME, Long.toString(System.currentTimeMillis()));

        // Five hidden inputs are written: _e, _f, _t, _d and _tstamp. They carry the same values
        // that getURLPostfix puts into a URL.
        HiddenInputElement hie = new HiddenInputElement(evc, ServletBase.EVENT_PNAME);
        sb.append(hie.toString()).append('\n');
        hie = new HiddenInputElement(evc, ServletBase.FRAMEID_PNAME);
        sb.append(hie.toString()).append('\n');
        hie = new HiddenInputElement(evc, ServletBase.TRANSACTION_PNAME);
        sb.append(hie.toString()).append('\n');
        hie = new HiddenInputElement(evc, ServletBase.SERVLET_DATA_PNAME);
        sb.append(hie.toString()).append('\n');
        hie = new HiddenInputElement(evc, ServletBase.TSTAMP_PNAME);
        sb.append(hie.toString()).append('\n');

        return sb.toString();
    }

    /**
     * Creates an URL String for the webserver that may replace or supplement any input elements for instance in
     * the src-Attribute of an &lt;APPLET;&gt; Tag. This method uses the Servlet Base relative annotation.
     *
     * @param event
     *            the event that is supposed to be used triggered, *null* will use the default event
     * @return the new URL
     */
    public String toURL(final String event) {
        // An empty servlet URL makes the result begin with "?", so it resolves against the current
        // page path.
        return toURL("", event, null);
    }

    /**
     * Creates an URL String for the webserver that may replace or supplement any input elements for instance in
     * the src-Attribute of an &lt;APPLET;&gt; Tag.
     *
     * @param servletURL
     *            the URL to be used. Not *null*
     * @param event
     *            the event that is supposed to be used triggered, *null* will use the default event
     * @param appendText
     *            some text that may be appended. *null* will not append anything
     * @return the new URL
     */
    public String toURL(final String servletURL, final String event, final String appendText) {
        assert servletURL != null : "servletURL is null.";
        StringBuilder sb = new StringBuilder(1000);
        sb.append(servletURL).append('?');
        sb.append(ServletBase.SERVLET_DATA_PNAME).append('=').append(sData.getId()).append('&');
        sb.append(ServletBase.TSTAMP_PNAME).append('=').append(Long.toString(System.currentTimeMillis())).append('&');
        sb.append(ServletBase.TRANSACTION_PNAME).append('=').append(Integer.toString(sData.getTransationSequence()))
                .append('&');
        // A null target frame is sent as an empty _f, which doPost treats as the default frame.
        sb.append(ServletBase.FRAMEID_PNAME).append('=').append(targetFrameId != null ? targetFrameId : "").append('&');
        sb.append(ServletBase.EVENT_PNAME).append('=');
        if (event != null) {
            sb.append(event);
        } else {
            // If the default event is also null, StringBuilder writes the text "null".
            sb.append(defaultEvent);
        }
        if (appendText != null && appendText.length() > 0) {
            // The text follows the event value directly, so an extra parameter has to start with
            // "&".
            sb.append(appendText);
        }
        return sb.toString();
    }

}
