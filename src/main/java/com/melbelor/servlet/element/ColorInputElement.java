package com.melbelor.servlet.element;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

/**
 * An colour input field. The entered value must be in RRGGBB format.
 * 
 * Use in the form part. 
 * Do not forget to include the JavaScript files:
 * <script language='Javascript' type='text/javascript' src='/#SCNTX#/js/colorPicker/ColorPicker.js'></script>
 * onload='THISobj.getOnLoadJavaScript()'
 *
 */
public class ColorInputElement {
    private String name = null;
    /**
     * Used when the stored value is empty. It must include the leading '#', as in #00FF00.
     */
    private String defaultColor = "#00FF00";
    private final ElementValueContainerInterface values;

    private static final StringTemplate TEMPLATE;

    private static final String HEADJScript;
    static {
        final String str = IOUtil.getResource(ColorInputElement.class, "ColorInput.html");
        // No fixed replacements; name and colour are supplied on each call.
        TEMPLATE = new StringTemplate(str);

        // replaceAll binds only to the second literal, which is where #SCNTX# sits. Its
        // replacement string treats '$' and '\' specially.
        HEADJScript = "<script language='Javascript' type='text/javascript'"
                + " src='/#SCNTX#/js/colorPicker/ColorPicker.js'></script>"
                .replaceAll("#SCNTX#", Settings.SERVLET_CONTEXT);
    }

    /**
     * 
     * @param elementName
     *            the name of the input field. May not be <tt>null</tt>.
     */
    public ColorInputElement(final ElementValueContainerInterface values, final String elementName,
            final String defaultColor) {
        assert elementName != null : "name is null";
        this.name = elementName;
        this.defaultColor = defaultColor;
        this.values = values;
    }

    /**
     * Sets the name attribute
     * @param name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Sets the default color in RRGGBB format. It must start with a "#"
     * @param defaultColor
     */
    public void setDefaultColor(final String defaultColor) {
        this.defaultColor = defaultColor;
    }

    /**
     * returns the name attribute
     * @return the name
     */
    public String getName() {
        assert name != null : "name is null";
        return name;
    }

    /**
     * Returns the JavaScript to be inserted in the header section.
     * @return the js code
     */
    public static String getHeadJavaScript() {
        return HEADJScript;
    }

    /**
     * Returns the JavaScript to be inserted in the body's onLoad method
     * @return the js code
     */
    public String getOnLoadJavaScript() {
        // Uses the current name, so call it after any setName.
        return "cp_init('" + name + "');";
    }

    /**
     * returns the input element for the colour
     * @return string representation of the input
     */
    @Override
    public String toString() {
        String value = values.getElementValue(name);
        // An empty stored value falls back to defaultColor. The container must not return null
        // here.
        if (value.length() == 0) {
            value = defaultColor;
        }
        final Replacement input = TEMPLATE.createTemplateReplacement();
        input.addChildReplacement("#name#", name);
        input.addChildReplacement("#color#", escapeHtml(value));
        // The checked template exception is rethrown as Error, because toString cannot declare it.
        try {
            return TEMPLATE.generateString(input);
        } catch (final IncorrectInputException e) {
            throw new Error(e);
        }
    }

    /**
     * Escapes & < > " ', for example a'b becomes a&#39;b. s must not be null.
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
}
