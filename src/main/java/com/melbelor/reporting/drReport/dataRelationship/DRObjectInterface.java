/*
 * Contract for objects that replace parameter patterns with values from a name-to-value map and
 * return the resulting object.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.exception.IncorrectInputException;

import java.util.Map;
import java.util.regex.Pattern;

public interface DRObjectInterface {

    public DRObjectInterface replaceParameters(Pattern[] paramPatterns, Map<String, String> nameValueMap) throws IncorrectInputException;

}
