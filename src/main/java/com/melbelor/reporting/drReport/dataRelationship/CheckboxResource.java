/*
 * Decides whether a checkbox is checked from one column of a row. It falls back to the configured
 * default when no column is set or the value is empty or not recognised.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.reporting.drReport.dataRelationship.XMLConstants.ResourceType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class CheckboxResource extends BoxResource {
    /**
     * Zero-based column index, or -1 when no checkCol attribute is given.
     */
    private final int checkColIdx;
    private final boolean defaultIsChecked;

    public CheckboxResource(Element cboxEle) {
        super(cboxEle, ResourceType.CHECKBOX);
        String checkColStr = cboxEle.getAttributeValue("checkCol");
        if (checkColStr == null) {
            checkColIdx = -1;
        } else {
            // The whole attribute must be a single placeholder, so "#col-3#" gives index 2; any
            // extra text throws an Error.
            Matcher m = Pattern.compile("#col-(\\d+)#").matcher(checkColStr);
            if (! m.matches()) {
                throw new Error(String.format(
                        "Invalid format for %s attribute in %s.", "checkCol",
                        cboxEle.toString()));
            }
            checkColIdx = Integer.parseInt(m.group(1)) - 1;
        }
        String s = cboxEle.getAttributeValue("defaultCheckVal");
        // Only y makes the default checked; null, n or any other value gives false, and the assert
        // catches other values only with assertions enabled.
        assert ("y".equals(s) || "n".equals(s) || s == null) :
                "Only y and n are valid.";
        defaultIsChecked = "y".equals(s);
    }

    public boolean IsCheck(String[] values) {
        if (checkColIdx == -1) {
            return defaultIsChecked;
        }
        assert(checkColIdx < values.length) : checkColIdx
                + ": Index exceeds the number of listed columns."
                + "Incorrect specification in the configuration.";
        String val = values[checkColIdx];
        if (val == null || val.length() == 0) {
            return defaultIsChecked;
        }
        // The comparison ignores case, so Y and N count as well.
        if ("y".equalsIgnoreCase(val)) {
            return true;
        } else if ("n".equalsIgnoreCase(val)) {
            return false;
        } else {
            System.err.println("Warning: column content is not y, n or null.");
            return defaultIsChecked;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints the column index under the label id.
        sb.append(String.format("CheckboxResource id=%d defaultChecked=%b\n",
                checkColIdx, defaultIsChecked));
        return sb.toString();
    }
}
