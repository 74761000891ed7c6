package com.melbelor.servlet.element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

/**
 * CheckInputElement manages a number of checkboxes.
 * The values are a fixed String: "C" for checked and "" for not checked.
 * The name of the value is used as the name attribute. Therefore it must be
 * unique in the Form.
 * Each checkbox has an id attribute. Also there is a label.
 * <p>
 * The Label is displayed besides the Checkbox.
 * <p>
 * Insert it in the form part.
 * 
 */
public class CheckInputElement {
    public static final String CHECKED_FLAG = "C";
    /**
     * Shared by all instances, so each rendered id cbid.N is distinct and label for= points to its
     * own box. The counter wraps to negative after Integer.MAX_VALUE calls.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();

    /**
     * names and labels are parallel lists: index i of both describes one checkbox, so they must
     * always change together.
     */
    private ArrayList<String> names = null;
    private ArrayList<String> labels = null;
    private final ElementValueContainerInterface checked;
    private HashMap<String, Boolean> disabled = null;

    public CheckInputElement(final ElementValueContainerInterface checked) {
        names = new ArrayList<>();
        labels = new ArrayList<>();
        this.checked = checked;
    }

    public CheckInputElement(final ElementValueContainerInterface checked, final String elementName,
            final String label) {
        this(checked);
        assert elementName != null : "No name for the CheckInputElement.";
        addCheckBox(elementName, label);
    }

    /**
     * Adds an other Checkbox
     * @param name
     *            the elements name
     * @param label
     *            the text of the label
     */
    public void addCheckBox(final String name, final String label) {
        assert name != null : "No name for the CheckInputElement.";
        names.add(name);
        labels.add(label);
    }

    /**
     * Changes the name and label of the last added Checkbox
     * @param name
     *            the elements name
     * @param label
     *            the text of the label
     */
    public void setName(final String name, final String label) {
        assert name != null : "No name for the CheckInputElement.";
        assert names.size() > 0 : "This should only be used after adding at least checkBox!";
        names.set(names.size() - 1, name);
        labels.set(labels.size() - 1, label);
    }

    /**
     * Sets the checked state of the checkbox
     * 
     * @param name
     *            the elements name
     * @param isChecked
     */
    public void checkInput(final String name, final boolean isChecked) {
        assert name != null : "No name for the CheckInputElement.";
        // The checked state lives in the shared container as "C". Unchecking removes the entry
        // rather than storing "".
        if (isChecked) {
            checked.setElementValue(name, CHECKED_FLAG);
        } else {
            checked.removeElementValue(name);
        }
    }

    /**
     * Sets the disabled state of the checkbox.
     * This has an effect until clearDisabledFlag() is called.
     * @param name
     *            the extra parameter name
     * @param isDisabled
     *            if true, the checkbox is displayed as disabled
     */
    public void disableInput(final String name, final boolean isDisabled) {
        assert name != null : "No name for the CheckInputElement.";
        // Created lazily. With no entries, no checkbox gets the disabled attribute.
        if (disabled == null) {
            disabled = new HashMap<>();
        }
        disabled.put(name, isDisabled);
    }

    /**
     * Clears the disabled flag for all input
     */
    public void clearDisabledFlag() {
        if (disabled != null) {
            disabled.clear();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(names.size() * 250);
        for (int i = 0; i < names.size(); i++) {
            sb.append(getCheckInputString(i));
            // Rendering consumes the state: each box's value is removed after it is written, so a
            // second toString shows every box unchecked.
            checked.removeElementValue(names.get(i));
        }
        return sb.toString();
    }

    /**
     * get the InputElement for the index'th CheckBox
     * 
     * @param index
     *            must be in the range of added CheckBoxes.
     * @return String
     */
    public String getCheckInputString(final int index) {
        // Only the upper bound is asserted; a negative index fails in ArrayList.get.
        assert index < names.size() : "No CheckInput at position " + (index + 1) + '.';
        String name = names.get(index);
        // A new id is drawn on every call, so rendering the same box twice yields two different
        // ids.
        int id = idCounter.getAndIncrement();
        StringBuilder sb = new StringBuilder(300);
        sb.append("<input type='checkbox' name='").append(name).append("'" + " value='").append(CHECKED_FLAG)
                .append("' id='cbid.").append(id).append('\'');
        // Only the exact value "C" counts as checked; any other stored value renders unchecked.
        boolean isChecked = CHECKED_FLAG.equals(checked.getElementValue(name));
        if (isChecked) {
            sb.append(" checked=''");
        }
        if (disabled != null) {
            Boolean isDisabled = disabled.get(name);
            if (isDisabled != null && isDisabled.booleanValue()) {
                sb.append(" disabled=''");
            }
        }
        // The label text is inserted as given, without escaping.
        sb.append(" /><label for='cbid.").append(id).append("'>").append(labels.get(index)).append("</label>\n");
        return sb.toString();
    }

    /**
     * Checks if the given HTTP-Request to be a Check ElementValue.
     * 
     * @param req
     *            the request from which must contain a parameter named eleName
     * @param eleName
     *            the name of the element to test
     * @return true if the parameter eleName is set and its value is "C".
     */
    public static boolean isChecked(final HttpServletRequest req, final String eleName) {
        // A missing parameter gives null, which never equals "C", so the result is false.
        return CHECKED_FLAG.equals(req.getParameter(eleName));
    }

    /**
     * Checks if the given HTTP-Request to be a Check ElementValue.
     * 
     * @param data
     *            the request defining the parameters
     * @param eleName
     *            the name of the element to test
     * @return true if the parameter eleName is set and its value is "C".
     */
    public static boolean isChecked(final ElementValueContainerInterface data, final String eleName) {
        return CHECKED_FLAG.equals(data.getElementValue(eleName));
    }
}
