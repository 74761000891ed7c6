/*
 * Wraps an SQL where-clause fragment together with the usages for which it must be left out.
 * createConstraint validates the raw input with checkInput and converts usage names to Usage
 * values. getWhereClause then returns the SQL or null, depending on the current usage.
 * replaceParameters substitutes parameter values into the SQL text and creates a new instance only
 * when something changed, leaving the original untouched.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.reporting.drReport.dataRelationship.XMLConstants.Usage;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Constraint implements DRObjectInterface, Serializable {
    private static final long serialVersionUID = 1L;
    private String sql;
    /**
     * Usages for which the constraint is skipped; null means it applies to every usage.
     */
    private Usage[] notUse;

    private Constraint(String sql, Usage[] usageRestricts ) {
        this.sql = sql;
        this.notUse = usageRestricts;
        // An empty array is stored as null, so getWhereClause takes the short path in both cases.
        if (usageRestricts != null && usageRestricts.length == 0) {
            this.notUse = null;
        }
    }

    /**
     * @return the where clause or null in case the constraint does not apply
     */
    public String getWhereClause(Usage currentUsage) {
        if (notUse == null) {
            return sql;
        }
        // For example, with notUse holding SEARCH, a call with SEARCH returns null and any other
        // usage gets the SQL.
        for (int i = 0; i < notUse.length; i++) {
            if (notUse[i] == currentUsage) {
                return null;
            }
        }
        return sql;
    }

    @Override
    public Constraint replaceParameters(Pattern[] paramPatterns,
            Map<String, String> nameValueMap) throws IncorrectInputException {
        
        // we just search and replace in the sql string. So no structures have to be
        // recreated
        String newSql = sql;
        boolean hasParam = false;
        for(int i=0; i<paramPatterns.length; i++) {
            // Values are looked up by the pattern's source text, so the map keys must equal the
            // pattern strings exactly.
            String val = nameValueMap.get(paramPatterns[i].pattern());
            Matcher matcher = paramPatterns[i].matcher(newSql);
            if (matcher.find()) {
                // quoteReplacement keeps a $ or backslash in the value literal; if the map gives
                // 42 for this pattern, every match in the SQL becomes 42.
                newSql = matcher.replaceAll(Matcher.quoteReplacement(val)).intern();
                hasParam = true;
            }
        }
        if(!hasParam) {
            // No params -> just return this object.
            return this;
        } else {
            // The new instance shares the same notUse array rather than a copy of it.
            return new Constraint(newSql, notUse);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(sql).append("\nNotUsed: ");
        if (notUse != null) {
            for (Usage u : notUse) {
                sb.append(u.toString()).append(" ");
            }
        }
        // trim drops the space after the last usage; with no usages the text ends in "NotUsed:".
        return sb.toString().trim();
    }

    public static Constraint createConstraint(String sql,
            String[] usageRestrictions)
            throws IncorrectInputException {
        checkInput(sql, usageRestrictions);
        Usage[] usages = null;
        if (usageRestrictions != null && usageRestrictions.length > 0) {
            usages = new Usage[usageRestrictions.length];
            for (int i = 0; i < usages.length; i++) {
                usages[i] = Usage.toUsage(usageRestrictions[i]);
            }
        }
        return new Constraint(sql, usages);
    }

    public static void checkInput(String sql, String[] usageRestricts)
            throws IncorrectInputException {
        // Collects every problem before throwing, so one exception reports a missing sql and all
        // unknown usages together.
        List<Message> mList = new ArrayList<>();
        if (sql == null) {
            String s = "Missing sql input.";
            mList.add(new Message(s, Message.Level.ERROR, "sql"));
        }
        if (usageRestricts != null) {
            if (usageRestricts != null && usageRestricts.length > 0) {
                for (int i = 0; i < usageRestricts.length; i++) {
                    Usage u = Usage.toUsage(usageRestricts[i]);
                    if (u == null) {
                        String s = "Usage Restriction - Unknown usage ("
                                + usageRestricts[i] + ")";
                        mList.add(new Message(s, Message.Level.ERROR,
                                "notUse"));
                    }
                }
            }
        }
        if (mList.size() > 0) {
            throw new IncorrectInputException(mList.toArray(new Message[mList
                    .size()]));
        }
    }
}
