package com.melbelor.servlet.element;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of the abstraction of HTTPRequest parameters, so Servlet Forms
 * can easily be composed without Servlets. All data is stored in a Map.
 * <p>
 * As the interface only allows String access to the data, the resolving
 * of elementNames to specialised element objects must be done by the Servlet.
 * You can use anything as elementName but be sure, that each name is unique in
 * the application as elements can not be split into frames.
 * @see ServletData
 */
public class ElementValueContainer implements ElementValueContainerInterface {

    /**
     * Use this instead of <tt>new ElementValueContainer</tt> if it must be a data with no information.
     */
    public static final ElementValueContainerInterface EMPTYElementValContainer = new EmptyElementValueContainer();

    /**
     * Single values and value arrays are kept in separate maps, so one name may hold both.
     */
    private Map<String, String> elementValueMap = new HashMap<>();
    private Map<String, String[]> elementValuesMap = new HashMap<>();

    @Override
    public String getElementValue(final String elementName) {
        assert elementName != null;

        String val = elementValueMap.get(elementName);
        // This implementation never returns null; an absent name reads as "".
        return val == null ? "" : val;
    }

    @Override
    public String[] getElementValues(final String elementName) {
        assert elementName != null;

        String[] val = elementValuesMap.get(elementName);
        // An absent name gets a fresh empty array. Stored arrays are returned as stored.
        return val == null ? new String[0] : val;
    }

    @Override
    public void setElementValue(final String elementName, final String elementValue) {
        assert elementName != null;

        // Setting null deletes the name from both maps, including any array stored under it.
        if (elementValue == null) {
            removeElementValue(elementName);
        } else {
            elementValueMap.put(elementName, elementValue);
        }
    }

    @Override
    public void setElementValues(final String elementName, final String[] elementValue) {
        assert elementName != null;

        // Setting null also drops the single value with the same name.
        if (elementValue == null) {
            removeElementValue(elementName);
        } else {
            elementValuesMap.put(elementName, elementValue);
        }
    }

    @Override
    public void removeElementValue(final String elementName) {
        assert elementName != null;

        elementValueMap.remove(elementName);
        elementValuesMap.remove(elementName);
    }

    @Override
    public void removeAllValues() {
        elementValueMap.clear();
        elementValuesMap.clear();
    }

    /**
     * Helper class for case when it is necessary to pass a data which does not hold any values.
     */
    static class EmptyElementValueContainer implements ElementValueContainerInterface {
        /**
         * Private, so only ElementValueContainer creates it, as EMPTYElementValContainer.
         */
        private EmptyElementValueContainer() {

        }

        @Override
        public String getElementValue(final String elementName) {
            return "";
        }

        @Override
        public String[] getElementValues(final String elementName) {
            return new String[0];
        }

        /**
         * Writes are silently dropped, so the shared instance always stays empty.
         */
        @Override
        public void setElementValue(final String elementName, final String elementValue) {

        }

        @Override
        public void setElementValues(final String elementName, final String[] elementValue) {

        }

        @Override
        public void removeElementValue(final String elementName) {

        }

        @Override
        public void removeAllValues() {

        }
    }
}
