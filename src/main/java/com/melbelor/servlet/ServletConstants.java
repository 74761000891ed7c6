package com.melbelor.servlet;

/**
 * Contains constants for servlets.
 *
 */
public class ServletConstants {

   /** MIME TYPE for XML data. */
    public static final String MIME_XML = "text/xml";

    /** MIME TYPE for HTML data. */
    public static final String MIME_HTML = "text/html";

    /** MIME TYPE for text data. */
    public static final String MIME_TEXT = "text/plain";

    /** MIME TYPE for CSS data. */
    public static final String MIME_CSS = "text/css";

    /** MIME TYPE for SDF files. */
    public static final String MIME_SDF = "chemical/x-mdl-sdfile";

    /** MIME TYPE for JavaScript Object Notation. */
    public static final String MIME_JSON = "application/json";

    /** MIME TYPE for ZIP archive. */
    public static final String MIME_ZIP = "application/zip";

    /** MIME TYPE for binary data. */
    public static final String MIME_OCTET = "application/octet-stream";
}
