/*
 * Turns a date search condition into SQL where-clause text for a single column, accepting absolute
 * dates or relative ones of the form TODAY or TODAY-n. getWhereClause dispatches on the inherited
 * selectedSearchType and reads the operands from the inherited searchInput map. Each branch
 * resolves its strings through getDate and renders them with SQLUtils.toDate in the MM/dd/yyyy
 * format. Day bounds are half-open, so a condition on one day covers everything from that day's
 * start up to the next day's start.
 */
package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.general.User;
import com.melbelor.io.dataAccess.SQLUtils;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.utility.DataFormat;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateInput extends TextFieldInput
{
    private static final long serialVersionUID = 1L;

    private static final String DEFAULTFormat = "MM/dd/yyyy";
    /**
     * Matches 'today' with an optional '- n' in any letter case and with surrounding spaces; group
     * 2 holds the day count, so ' Today - 7 ' gives 7 and a plain 'today' leaves the group null.
     */
    public static final Pattern RELATIVEDatePat = Pattern.compile( "^\\s*today(\\s*-\\s*(\\d+))?\\s*$", Pattern.CASE_INSENSITIVE );

    protected DateInput(DBField field)
    {
        super(field, QBModelConstants.InputType.DATE);
    }

    private DateInput(DateInput source)
    {
        super(source);
    }

    public DateInput getClone(User user)
    {
        return new DateInput(this);
    }


    public String getFormatInstruction() {
        return "Valid date format: "+DEFAULTFormat.toLowerCase() + ".\n"
            + "Relative dates may be given using 'TODAY-n'.";
    }

    /**
     * Date inputs take no attributes, so names and values are ignored.
     */
    public void setAttributeValue(String name, String value)
    {
    }

    protected String transformSearchValue(String val) {
        if (val == null) {
            return null;
        }

        // Null passes through unchanged; otherwise only outer whitespace is removed before format
        // checks.
        return val.trim();
    }

    protected boolean hasRequiredFormat(String val)
    {
        // A relative form is accepted without consulting DataFormat; anything else must pass
        // DataFormat.isDate.
        assert val != null : "val is null";
        if (RELATIVEDatePat.matcher(val).matches()) {
            return true;
        }
        return DataFormat.isDate(val);
    }

    public void orderBetweenValues(String[] values)
    {
        // Values are swapped in place; a null array or operand, a bad format, or a mix of one
        // relative and one absolute value leaves the array unchanged.
        if( values == null || values[0] == null || values[1] == null ) {
            return;
        }

        if( !hasRequiredFormat(values[0]) || !hasRequiredFormat(values[1]) ) {
            return;
        }
        if( RELATIVEDatePat.matcher(values[0]).matches() && RELATIVEDatePat.matcher(values[1]).matches()) {
            Matcher mat = RELATIVEDatePat.matcher(values[0]);
            mat.matches();
            int rel0 = 0;
            if (mat.group(2) != null) {
                rel0 = Integer.parseInt(mat.group(2));
            }
            int rel1 = 0;
            mat = RELATIVEDatePat.matcher(values[1]);
            mat.matches();
            if (mat.group(2) != null) {
                rel1 = Integer.parseInt(mat.group(2));
            }
            // Two relative values are put in ascending offset order, so ['TODAY-5','TODAY-2']
            // becomes ['TODAY-2','TODAY-5']; a missing offset counts as 0.
            if (rel0 > rel1) {
                String oldValues_0 = values[0];
                values[0] = values[1];
                values[1] = oldValues_0;
            }
        }
        else if (!RELATIVEDatePat.matcher(values[0]).matches() && !RELATIVEDatePat.matcher(values[1]).matches()) {
            // Two absolute dates are swapped when the first parses later than the second, which
            // leaves the earlier date first.
            if( DataFormat.stringToDate(values[0]).after(DataFormat.stringToDate(values[1])) ) {
                String oldValues_0 = values[0];
                values[0] = values[1];
                values[1] = oldValues_0;
            }
        }
    }

    // called to retrieve where clause added to the QueryTree
    public String getWhereClause()
    {
        // Only the first column name is used, so the assert records that a date field maps to
        // exactly one column.
        assert (treeField.getDBTableColumnNames().length == 1) : "Accept only one database table column per Field";
        String dbColName = treeField.getDBTableColumnNames()[0];

        switch (selectedSearchType) {
            case EXISTS: return getExistsClause(dbColName);
            case LESS_EQUAL: return getSmallerClause(dbColName);
            case GREATER_EQUAL: return getGreaterClause(dbColName);
            case BETWEEN: return getBetweenClause(dbColName);
            case LIST: return getListClause(dbColName);
            // A search type outside these five raises an Error instead of producing SQL.
            default: throw new Error("Unknown Search Type.");
        }
    }

    private static String getExistsClause(String dbColName)
    {
        return dbColName + " is not null";
    }

    private String getSmallerClause(String dbColName)
    {
        StringBuilder sb = new StringBuilder(1000);
        String[] searchValues = searchInput.get(selectedSearchType);

        // Less-or-equal is written as strictly before the following day, so rows anywhere within
        // the given day match: day D becomes col < D+1.
        Date date = getDate(searchValues[0],1);
        String addOneDay = DataFormat.dateToString(date);
        addOneDay = SQLUtils.toDate(addOneDay, DEFAULTFormat);

        sb.append( dbColName ).append(" < ").append( addOneDay );
        return sb.toString();
    }

    private String getGreaterClause(String dbColName)
    {
        StringBuilder sb = new StringBuilder(1000);
        String[] searchValues = searchInput.get(selectedSearchType);

        // An increment of 0 keeps the given day, so greater-or-equal starts at the beginning of
        // that day.
        Date date = getDate(searchValues[0],0);
        String input = DataFormat.dateToString(date);
        input = SQLUtils.toDate(input, DEFAULTFormat);

        sb.append(dbColName).append(" >= ").append(input);
        return sb.toString();
    }

    private String getBetweenClause(String dbColName)
    {
        StringBuilder sb = new StringBuilder(1000);
        String[] searchValues = searchInput.get(selectedSearchType);

        Date inDate0 = getDate(searchValues[0],0);
        Date inDate1 = getDate(searchValues[1],0);
        // The resolved dates are ordered here as well, so the bounds come out right even when
        // orderBetweenValues left the values as given, for example with one relative and one
        // absolute value.
        if (inDate0.compareTo(inDate1) > 0) {
            Date dummy = inDate0;
            inDate0 = inDate1;
            inDate1 = dummy;
        }
        // The upper bound moves one day forward and is compared with <, so the last day is
        // included in full.
        inDate1 = DataFormat.addDays(inDate1,1);

        String input0 = SQLUtils.toDate(DataFormat.dateToString(inDate0), DEFAULTFormat);
        String input1 = SQLUtils.toDate(DataFormat.dateToString(inDate1), DEFAULTFormat);

        sb.append(dbColName).append(" >= ").append(input0)
            .append(" and ").append(dbColName).append(" < ").append(input1);

        return sb.toString();
    }

    private String getListClause(String dbColName)
    {
        StringBuilder sb = new StringBuilder(1000);
        String [] searchValues = searchInput.get(selectedSearchType);

        boolean isFirst = true;
        // The first value holds one date per line, and each line becomes its own one-day range
        // OR-ed inside parentheses; two lines give '( (col >= d1 and col < d1+1) or (col >= d2 and
        // col < d2+1) )'.
        String[] inputs = searchValues[0].split("\n");

        for (int i=0; i<inputs.length; i++) {
            if (isFirst) {
                sb.append( "(\n" );
                isFirst = false;
            } else {
                sb.append( " or\n" );
            }

            Date date = getDate(inputs[i],0);
            String dateStr = DataFormat.dateToString(date);
            dateStr = SQLUtils.toDate(dateStr, DEFAULTFormat);

            date = DataFormat.addDays(date,1);
            String addOneDay = DataFormat.dateToString(date);
            addOneDay = SQLUtils.toDate(addOneDay, DEFAULTFormat);

            sb.append( "      (" ).append( dbColName ).append(" >= ").append( dateStr ).append(" and ").append( dbColName ).append(" < ").append(addOneDay).append(") ");
        }

        sb.append( "  )" );
        return sb.toString();
    }

    /**
     * A relative value starts from the current time and subtracts its offset from the increment,
     * so 'TODAY-3' with increment 1 gives today minus 2 days; an absolute value is parsed by
     * DataFormat and then shifted by the increment.
     */
    private static Date getDate(String dateStr, int increment)
    {
        Date date;
        Matcher mat = RELATIVEDatePat.matcher(dateStr);
        if( mat.matches() ) {
            date = new java.util.Date();
            if (mat.group(2) != null) {
                increment -= Integer.parseInt(mat.group(2));
            }
        }
        else {
            date = DataFormat.stringToDate(dateStr);
        }
        date = DataFormat.addDays(date,increment);
        return date;
    }
}
