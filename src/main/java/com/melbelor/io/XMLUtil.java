package com.melbelor.io;

import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Utility and help classes for XML-parsing.
 */
public class XMLUtil {

    public static final String JAXP_SCHEMA_LANGUAGE      =
                                                                 "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    public static final String W3C_XML_SCHEMA            = "http://www.w3.org/2001/XMLSchema";
    public static final String APACHE_SCHEMA_VALIDATION  =
                                                                 "http://apache.org/xml/features/validation/schema";

    /**
     * @param xmlFile
     * @param validate True if the associated schema (in the xsi:schemaLocation attribute) has
     *            to be used for validation.
     * @return The root element of the given xml-file as a jdom element.
     * @throws IncorrectInputException if the file does not exist.
     */
    public static Element getRootElement(File xmlFile, boolean validate)
            throws IncorrectInputException {
        // A missing file is reported as IncorrectInputException. Parse and validation failures are
        // logged and rethrown as Error.
        if (!xmlFile.exists()) {
            final Message msg =
                    new Message("XML file " + xmlFile.getAbsolutePath() + " does not exist.",
                            Message.Level.ERROR, xmlFile);
            throw new IncorrectInputException(msg);
        }

        Document xmlDoc;
        try {
            SAXBuilder builder;
            if (validate) {
                builder = new SAXBuilder(true);
                // Validation uses the W3C XML Schema named by xsi:schemaLocation instead of a DTD.
                builder.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);

                builder.setFeature(APACHE_SCHEMA_VALIDATION, true); // required for most
                                                                    // parsers
            } else {
                builder = new SAXBuilder(false);
            }
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // External entities stay off in both modes, so parsing never loads entity content from
            // other files or URLs.
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlDoc = builder.build(xmlFile);

            return xmlDoc.getRootElement();
        } catch (final Exception e) {
            LogHelper.LOG.severe("XML filename: " + xmlFile.getAbsolutePath());
            throw new Error(e);
        }
    }

    /**
     * @param url
     * @param validate True if the associated schema (in the xsi:schemaLocation attribute) has
     *            to be used for validation.
     * @return The root element of the given xml file as a jdom element.
     */
    public static Element getRootElement(URL url, boolean validate) throws IncorrectInputException {
        // There is no existence check here: an unreachable URL surfaces as Error after logging.
        try {
            SAXBuilder builder;
            if (validate) {
                builder = new SAXBuilder(true);
                builder.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);

                builder.setFeature(APACHE_SCHEMA_VALIDATION, true); // required for most
                                                                    // parsers
            } else {
                builder = new SAXBuilder(false);
            }
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final Document xmlDoc = builder.build(url);
            return xmlDoc.getRootElement();
        } catch (final Exception e) {
            LogHelper.LOG.severe("XML Url: " + url.toString());
            throw new Error(e);
        }
    }

    /**
     * @param el
     * @return A string containing the xml-code of the element.
     */
    public static String getXMLString(Element el) {
        final StringWriter sw = new StringWriter(500);

        // Uses XMLOutputter's default format. Writing to a StringWriter does not raise
        // IOException, so the catch is not expected to fire.
        final XMLOutputter xmlOut = new XMLOutputter();
        try {
            xmlOut.output(el, sw);
        } catch (final IOException e) {
            throw new Error(e);
        }

        return sw.toString();
    }
}
