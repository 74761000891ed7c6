/*
 * Reads a templateTable XML element into a meta-data query and the tables parsed from it.
 * replaceParameters fills the caller's parameters into the query, runs it, and for each result row
 * expands every template table with that row's column values added as parameters. Tables are
 * returned grouped by row. Table.replaceParameters returns the original object when nothing
 * matched, so the list can hold the same Table more than once.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Element;

public class TemplateTable {

    private final String metaSqlStr;

    final ArrayList<Table> tables = new ArrayList<>();

    public static TemplateTable createTemplateTable(Element tTableEle)
            throws IncorrectInputException {

        return new TemplateTable(tTableEle);
    }

    private TemplateTable(Element tTableEle) throws IncorrectInputException {

        this.metaSqlStr = tTableEle.getChildTextTrim("metaDataQuery");
        if (this.metaSqlStr == null || this.metaSqlStr.length() == 0) {
            throw new IncorrectInputException(new Message("No metaQuery for templateTable.",
                    Message.Level.ERROR, null));
        }

        // The parsed tables are held as unexpanded templates; only replaceParameters produces the
        // tables used per row.
        this.tables.addAll(Arrays.asList(XMLParser.parseTablesElement(tTableEle)));
    }

    /**
     * Runs the meta query and creates a copy of each template table for every
     * result row, with the row values as additional parameters.
     */
    public Collection<Table> replaceParameters(Map<String, String> paramMap)
            throws IncorrectInputException {

        final ArrayList<Table> myTabList = new ArrayList<Table>();

        final String myMetaQuery = NodeTemplate.replaceParam(
                paramMap, this.metaSqlStr);
        final SQLStatement sqlS  = SQLStatement.createStatement(myMetaQuery, null, null);

        Selecter sel = null;

        try {
            sel = Selecter.factory(sqlS);

            sel.select();

            while (sel.hasNext()) {
                final Record rec = sel.next();

                // The copy keeps each row's column values out of the caller's map and out of later
                // rows; a column named like an existing parameter overrides it.
                final HashMap<String, String> myParamMap = new HashMap<String, String>(paramMap);
                final String[] fNames = sel.getFieldNames();
                for (int i = 0; i < fNames.length; i++) {
                    myParamMap.put(fNames[i], rec.getStrg(i));
                }

                final Pattern[] paramPatterns = NodeTemplate.getParameterPatterns(myParamMap);

                for (final Table tTab : this.tables) {
                    final Table newTab = tTab.replaceParameters(paramPatterns, myParamMap);
                    myTabList.add(newTab);
                }
            }
        } finally {

            // Only Error from close is caught and printed; exceptions from close propagate.
            try {
                if (sel != null) {
                    sel.close();
                }
            } catch (final Error e) {
                e.printStackTrace();
            }
        }

        return myTabList;
    }
}
