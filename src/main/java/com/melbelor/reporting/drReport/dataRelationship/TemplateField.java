/*
 * Reads a templateField XML element into a meta-data query and a list of parsed field definitions,
 * and gives each field a read index that counts up from the one passed in. replaceParameters fills
 * the caller's parameters into the meta query and runs it. For each result row it adds the column
 * values as extra parameters and expands every template field with them. The result is grouped by
 * row, so 2 rows and 3 fields give 6 fields: the 3 fields for the first row come first.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Element;

public class TemplateField {

    private final String metaSqlStr;

    final ArrayList<FieldInterface> fields = new ArrayList<>();
    private ArrayList<Integer> readIndexes = new ArrayList<>();

    public static TemplateField createTemplateField(Element tFieldEle, int readIdx)
            throws IncorrectInputException {
        return new TemplateField(tFieldEle, readIdx);
    }

    private TemplateField(Element tFieldEle, int readIdx) throws IncorrectInputException {

        this.metaSqlStr = tFieldEle.getChildTextTrim("metaDataQuery");
        if (this.metaSqlStr == null || this.metaSqlStr.length() == 0) {
            throw new IncorrectInputException(new Message("No metaQuery for templateField.",
                    Message.Level.ERROR, null));
        }

        final Iterator<Element> fieldIt = tFieldEle.getChildren("field")
                .iterator();

        while (fieldIt.hasNext()) {
            final Element fieldEle = fieldIt.next();
            final FieldInterface field = XMLParser.parseFieldElement(fieldEle);
            this.fields.add(field);

            // Post-increment gives the first field readIdx itself, so starting at 5 with three
            // fields assigns 5, 6 and 7.
            this.readIndexes.add(readIdx++);
        }
    }

    /**
     * Indexes are added in ascending order, so the last entry is the largest; this needs at least
     * one field element to have been parsed.
     */
    int getMaxReadIndex() {
        return this.readIndexes.get(this.readIndexes.size() - 1);
    }

    /**
     * Runs the meta query and creates a copy of each template field for every
     * result row, with the row values as additional parameters.
     */
    public Collection<? extends FieldInterface> replaceParameters(
            Map<String, String> paramMap) throws IncorrectInputException {

        final ArrayList<FieldInterface> myfieldList = new ArrayList<FieldInterface>();

        final String myMetaQuery = NodeTemplate.replaceParam(paramMap, this.metaSqlStr);
        final SQLStatement sqlS  = SQLStatement.createStatement(myMetaQuery, null, null);

        Selecter sel = null;

        try {
            sel = Selecter.factory(sqlS);

            sel.select();

            while (sel.hasNext()) {
                final Record rec = sel.next();

                // Each row gets its own copy of the map, so row values reach neither the caller's
                // map nor the next row. A column whose name equals an existing parameter overrides
                // it for this row.
                final HashMap<String, String> myParamMap = new HashMap<String, String>(paramMap);
                final String[] fNames = sel.getFieldNames();
                for (int i = 0; i < fNames.length; i++) {
                    myParamMap.put(fNames[i], rec.getStrg(i));
                }

                // Patterns are built from this row's map, which includes the column names as keys.
                final Pattern[] paramPatterns = NodeTemplate.getParameterPatterns(myParamMap);

                for (final FieldInterface tField : this.fields) {
                    final FieldInterface newField = (FieldInterface) tField.replaceParameters(
                            paramPatterns, myParamMap);
                    myfieldList.add(newField);
                }
            }
        } finally {

            // Only Error thrown by close is caught and printed; exceptions thrown by close still
            // propagate.
            try {
                if (sel != null) {
                    sel.close();
                }
            } catch (final Error e) {
                e.printStackTrace();
            }
        }

        return myfieldList;
    }
}
