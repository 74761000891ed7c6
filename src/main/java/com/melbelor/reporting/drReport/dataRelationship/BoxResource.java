/*
 * Holds a box resource's templates, read from a JDOM element, and fills them with one row of
 * column values to produce a label, an id and box content. Each getter passes its template to
 * replaceColPlaceHolders, which replaces every COL_PH match with the matching value from the row.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.reporting.drReport.dataRelationship.XMLConstants.ResourceType;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public abstract class BoxResource extends Resource {
    protected final String content;
    protected final String idTempalte;
    protected final String boxContentTempalte;
    protected final String handlerClassName;

    /**
     * The content and handler attributes are required by the asserts, which run only with
     * assertions enabled; idVal and boxContent stay null when absent.
     */
    protected BoxResource(Element boxEle, ResourceType type) {
        super(type);
        content = boxEle.getAttributeValue("content");
        idTempalte = boxEle.getAttributeValue("idVal");  // can be null
        boxContentTempalte = boxEle.getAttributeValue("boxContent"); // can be null
        handlerClassName = boxEle.getAttributeValue("handler");
        assert(content != null);
        assert(handlerClassName != null);
    }

    /**
     * Box resources hold nothing to substitute, so this returns the same instance.
     */
    @Override
    public BoxResource replaceParameters(Pattern[] paramPatterns, Map<String, String> nameValueMap)
            throws IncorrectInputException {
        return this;
    }
    
    public String getLabel(String[] values) {
        if (content == null) {
            return "";
        }
        return replaceColPlaceHolders (content, values);
    }
    
    /**
     * Without an idVal template, the node's primary key is returned unchanged.
     */
    public String getId(String[] values, String nodePK) {
        if (idTempalte == null) {
            return nodePK;
        }
        return replaceColPlaceHolders (idTempalte, values);
    }
    
    public String getBoxContent(String[] values) {
        if (boxContentTempalte == null) {
            return "";
        }
        return replaceColPlaceHolders (boxContentTempalte, values);
    }
    
    public String getHandlerClassName() {
        return handlerClassName;
    }

    /**
     * Group 1 of each match is a one-based column number, so a group of 2 takes values[1]. A null
     * value becomes an empty string, and quoteReplacement keeps a $ or backslash in the value
     * literal.
     */
    private static String replaceColPlaceHolders(String template, String[] values) {
        Matcher m = COL_PH.matcher(template);
        StringBuffer sb = new StringBuffer(template.length()*3);
        while (m.find()) {
            int colIdx = Integer.parseInt(m.group(1))-1;
            m.appendReplacement(sb, Matcher.quoteReplacement(values[colIdx] == null ? "" : values[colIdx]));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
