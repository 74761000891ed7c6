/*
 * Represents one named field attribute with one or two string values. createFieldAttribute
 * validates the name and values with checkInput and keeps at most the first two values.
 * replaceParameters substitutes parameter patterns in the values and rebuilds the attribute
 * through createFieldAttribute, so substituted values are validated again. Field stores these
 * objects in a map keyed by getAttribute.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldAttribute implements DRObjectInterface, Serializable {

    private static final long serialVersionUID = 1L;

    private XMLConstants.Attribute name;
    private String[] values;

    /**
     * A null value2 gives a one-element array and anything else gives two elements, so values
     * always has one or two entries.
     */
    private FieldAttribute(XMLConstants.Attribute name, String value, String value2) {
        this.name = name;
        if (value2 == null) {
            this.values = new String[]{value};
        } else {
            this.values = new String[]{value, value2};
        }
    }

    public XMLConstants.Attribute getAttribute() {
        return this.name;
    }

    public String getAttributeName() {
        return this.name.toString();
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public String[] getAttributeValue() {
        return this.values;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s=%s", this.name, Arrays.toString(this.values)));
        return sb.toString();
    }

    /*
     * Returns this object if no value contains a parameter, otherwise a new attribute
     * with the parameters replaced.
     */
    @Override
    public FieldAttribute replaceParameters(Pattern[] paramPatterns,
            Map<String, String> nameValueMap) throws IncorrectInputException {
        // Substitution works on a copy, so this object's values stay unchanged.
        String[] newValues = this.values.clone();
        boolean hasParam = false;

        for (int i = 0; i < paramPatterns.length; i++) {
            // The pattern's source text is the key in nameValueMap. quoteReplacement keeps '$' and
            // '\' in the value literal.
            final String val = Matcher.quoteReplacement(nameValueMap.get(paramPatterns[i].pattern()));
            for (int j = 0; j < newValues.length; j++) {
                final Matcher matcher = paramPatterns[i].matcher(newValues[j]);
                // find() records whether any value held a parameter. A value without a match keeps
                // its original String.
                if (matcher.find()) {
                    newValues[j] = matcher.replaceAll(val).intern();
                    hasParam = true;
                }
            }
        }
        if (!hasParam) {
            return this;
        }

        // Rebuilding through createFieldAttribute reruns checkInput. A substituted value such as
        // "x" for isCaseSensitive therefore makes this throw IncorrectInputException.
        return createFieldAttribute(
                this.name.toString().intern(),
                newValues
        );
    }

    public static FieldAttribute createFieldAttribute(String name, String[] values)
            throws IncorrectInputException {

        checkInput(name, values);

        final XMLConstants.Attribute att = XMLConstants.Attribute.toAttribute(name);
        // Values beyond the second are ignored. checkInput has already rejected a null or empty
        // array.
        if (values.length == 1) {
            return new FieldAttribute(att, values[0], null);
        } else {
            return new FieldAttribute(att, values[0], values[1]);
        }
    }

    public static void checkInput(String name, String[] values) throws IncorrectInputException {
        final List<Message> mList = new ArrayList<>();

        boolean hasName = false;
        XMLConstants.Attribute att = null;
        if (name == null) {
            final String s = "Missing attribute name input. Please check graph.xsd or tree.xsd file.";
            mList.add(new Message(s, Message.Level.ERROR, "name"));
        } else {
            att = XMLConstants.Attribute.toAttribute(name);
            if (att == null) {
                final String s = name + ": Unknown attribute. Please check graph.xsd or tree.xsd file.";
                mList.add(new Message(s, Message.Level.ERROR, "name"));
            }
            // hasName is set for any non-null name, even an unknown one. For an unknown name, att
            // is null, so none of the kind-specific value checks below apply.
            hasName = true;
        }

        if (values == null || values.length == 0) {
            final String s = "Missing attribute value input.";
            mList.add(new Message(s, Message.Level.ERROR, "value"));
        } else if (hasName && values.length > 0) {
            // check value
            final String val = values[0].toLowerCase();
            if (att == XMLConstants.Attribute.isCaseSensitive
                    || att == XMLConstants.Attribute.disableCaseOption) {
                if (!(val.equals("y") || val.equals("n"))) {
                    final String s = name + " - Incorrect value (" + val + ")\n"
                            + name + " = [y|n]. omission means 'n'.";
                    mList.add(new Message(s, Message.Level.ERROR, "value"));
                }
            } else if (att == XMLConstants.Attribute.dbCase) {
                if (!(val.equals("upper") || val.equals("lower"))) {
                    final String s = name + " - Incorrect value (" + val + ")\n"
                            + name + " = [upper|lower]. Omission means no consideration on case.";
                    mList.add(new Message(s, Message.Level.ERROR, "value"));
                }
            } else if (att == XMLConstants.Attribute.stringReplace) {
                // stringReplace needs two values: the text to replace and its replacement.
                if (values.length == 1) {
                    final String s = name + " - Requires 2 values (Replace value1 with value2).";
                    mList.add(new Message(s, Message.Level.ERROR, "value"));
                }
            } else if (att == XMLConstants.Attribute.defaultNumberFormat) {
                // The value must fully match one of the two flag patterns from XMLConstants.
                if (!XMLConstants.ROUND_NUMBER_FLAG.matcher(val).matches()
                        && !XMLConstants.SCIENCE_NUMBER_FLAG.matcher(val).matches()) {
                    final String s = new StringBuilder()
                            .append(name)
                            .append(" - Unknown flag (")
                            .append(val).append(")\n")
                            .append("Round number : ")
                            .append(XMLConstants.ROUND_NUMBER_FLAG.toString())
                            .append(" and significant digits : ")
                            .append(XMLConstants.SCIENCE_NUMBER_FLAG.toString()).toString();
                    mList.add(new Message(s, Message.Level.ERROR, "value"));
                }
            }
        }

        // All collected messages are thrown together in one IncorrectInputException.
        if (mList.size() > 0) {
            throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
        }
    }
}
