package com.melbelor.servlet.element;

import com.melbelor.io.IOUtil;
import com.melbelor.servlet.ServletDataInterface;
import com.melbelor.servlet.ServletHiddenElement;

/**
 * An auto complete input field.
 * Use in the form part.
 * 
 */
public class AutoCompleteElement {
    /**
     * Event name passed into the suggestion URL through ServletHiddenElement.
     */
    public static final String EVENT_ACElement = "acEle";

    private final ServletDataInterface values;
    private final String targetFrameid;

    private String name = null;
    private String id = "";
    private String placeHolder = "";
    private int size = 50;

    private String className;

    /**
     * Loaded once and shared. Placeholders are filled by plain string replacement in toString.
     */
    private static final String tmplt = IOUtil.getResource(AutoCompleteElement.class, "AutoComplete.htmlf");

    /**
     * An Auto complete input field.
     * 
     * @param elementName
     *            the name of the input field. May not be <tt>null</tt>.
     * @param id
     *            the inputs ID. Typically the same as <tt>elementName</tt>
     * @param targetFrameId
     *            the Frame_id which content shall be the suggestions
     */
    public AutoCompleteElement(final ServletDataInterface values, final String elementName, final String id,
            final String targetFrameId) {
        assert elementName != null : "name is null";
        this.name = elementName;
        this.id = id;
        this.values = values;
        this.targetFrameid = targetFrameId;
    }

    /**
     * Sets the name attribute
     * @param name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * returns the name attribute
     * @return
     */
    public String getName() {
        assert name != null : "name is null";
        return name;
    }

    /**
     * Sets the size(visible width) of the input element in characters.
     * Default ist 50 characters.
     * @param size
     */
    public void setSize(final int size) {
        this.size = size;
    }

    /**
     * Sets the text for the data-place-holder attribute
     * @param txt
     */
    public void setPlaceHolder(final String txt) {
        placeHolder = txt;
    }

    /**
     * returns the AutoComplete function
     * 
     * @param additionalURLParam
     *            extra parameters to be added to the auto complete URL
     * @param wrapInFunction
     *            if true, autocomplete data is return function like
     *            "function(req, resFunc){...}"
     * @return the code
     */
    public String toString(final String additionalURLParam, final boolean wrapInFunction) {
        // A missing value renders as an empty field.
        String value = values.getElementValue(name);
        if (value == null) {
            value = "";
        }
        String classNme = "";
        if (className != null) {
            classNme = "class='" + className + "'";
        }

        ServletHiddenElement she = new ServletHiddenElement(values, EVENT_ACElement, targetFrameid);
        String url = she.toURL(null);
        // Single quotes make the URL a JavaScript string literal. additionalURLParam is appended
        // verbatim. Example: toURL gives x?a=1, name is city, the extra is &cc=DE, and the result
        // is 'x?a=1&name=city&cc=DE'.
        url = "'" + url + "&name=" + name + additionalURLParam + "'";
        // Wrapped, the source becomes a callback that fetches JSON and hands it to res. On failure
        // it passes an empty string to res and shows an alert.
        if (wrapInFunction) {
            url = "function (req, res)\n{ $.getJSON(" + url + ",null,res)\n" + ".fail(function(data, err, msg)"
                    + " {res(''); alert(err + ': ' + msg)})}";
        }
        // Only the current value is HTML-escaped. Class, id, name, placeholder and URL are
        // inserted as given.
        return tmplt.replace("#class#", classNme).replace("#id#", id).replace("#name#", name)
                .replace("#size#", String.valueOf(size)).replace("#val#", escapeHtml(value)).replace("#pHolder#", placeHolder)
                .replace("#src#", url);
    }

    /**
     * sets the CSS clas name to use
     * @param name
     */
    public void setClass(final String name) {
        className = name;
    }

    /**
     * Escapes & < > " ', for example "x" becomes &quot;x&quot;. s must not be null.
     */
    private static String escapeHtml(final String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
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

    @Override
    public String toString() {
        // No extra URL parameters and a plain quoted URL, not a function.
        return toString("", false);
    }
}
