/*
 * Converts between a parsed FieldSet tree and a tab-separated field description text whose eleven
 * columns are listed in DESCRIPTION_COL_NAMES. generate writes the header and then one row per
 * field, walking the tree depth-first from the root. createFieldSets reads such text back,
 * grouping rows by field set name into FieldSetDescription nodes and linking each one to its
 * parent. Writing parent rows before child rows is what the reader needs, because a parent must
 * already be known when a row names it.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.registration.dataLoader.fileParser.Field;
import com.melbelor.registration.dataLoader.fileParser.FieldSet;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FieldDescriptionGenerator {

    /**
     * The positions in this array are the column indexes createFieldSets reads by, vals[0] through
     * vals[10].
     */
    public static String[] DESCRIPTION_COL_NAMES = {
        "Separator", "Orig. Set Name", "Orig. Field Name", "DB Column Name", "DB Column Type",
        "DL VarType", "DR Field Name", "DR Field Type", "Field Set Name", "Parent Field Set",
        "DR Node Name"
    };

    /**
     * Requires the same count, order and exact spelling. The trailing tab that generate writes
     * after the last header name still matches, because String.split drops trailing empty strings.
     */
    public static boolean hasDescriptionColumnNames(String[] names) {
        if (names.length != DESCRIPTION_COL_NAMES.length) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (!DESCRIPTION_COL_NAMES[i].equals(names[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * reads in required data to generate FieldSetDescriptions and then
     * builds the FieldSetDescription tree starting from the root description.
     *
     * @param descriptionReader
     * @return the root FieldSetDescription
     * @throws IncorrectInputException
     */
    public static FieldSetDescription createFieldSets(BufferedReader descriptionReader)
        throws IOException, IncorrectInputException {

        // The header is checked only when assertions are enabled, so callers validate it first, as
        // DataModeler.validateDescription does.
        String line = descriptionReader.readLine();
        assert (hasDescriptionColumnNames(line.split("\t"))) :
            "The format of the field description file should be validated before-hand.";

        // A file with a header and no rows yields null instead of a tree.
        line = descriptionReader.readLine();
        if (line == null) {
            return null;
        }

        /** Holds descriptions of individual field sets and their relations with their children. */
        Map<String, FieldSetDescription> fsDescriptionMap = new HashMap<>();
        /** Root field set is the main field set */
        FieldSetDescription rootSet = null;
        // Sets are numbered in the order they first appear, so the root gets index 0; addChild
        // uses these indexes to detect duplicates.
        int setCount = 0;

        while (line != null) {
            // Each row needs all eleven columns with a non-empty last one, because split drops
            // trailing empty fields and vals[10] must exist.
            String[] vals = line.split("\t");
            String separator = vals[0];
            String origSetName = vals[1];
            String origFieldName = vals[2];
            String dbColumnName = vals[3];
            String dbColumnType = vals[4];
            String dlVariableType = vals[5];
            String drFieldName = vals[6];
            String drFieldType = vals[7];
            String fieldSetName = vals[8];
            String parentSetName = vals[9];
            String drNodeName = vals[10];

            // Rows of the same set share one node; separator, original name and DR node name are
            // taken from that set's first row.
            FieldSetDescription fsd = fsDescriptionMap.get(fieldSetName);
            if (fsd == null) {
                fsd = new FieldSetDescription(setCount++, separator, origSetName, fieldSetName, drNodeName);
                fsDescriptionMap.put(fieldSetName, fsd);
                // the very first field set is the root.
                if (setCount == 1) {
                    rootSet = fsd;
                }
            }

            // An empty Parent Field Set column marks a top-level set. A named parent must appear
            // on an earlier row, e.g. a row naming parent A before any row of set A throws.
            if (parentSetName != null && parentSetName.length() > 0) {
                FieldSetDescription parent = fsDescriptionMap.get(parentSetName);
                if (parent == null) {
                    String s = parentSetName + ": Unknown field set. Parent not found for " + fieldSetName;
                    throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
                }
                // addChild ignores a child with the same index, so the many rows of one set add it
                // only once.
                parent.addChild(fsd);
                fsd.setParent(parent);
            }

            // addFieldDescription skips a field whose original name already exists in the set.
            FieldDescription fd = new FieldDescription(origFieldName, dbColumnName, drFieldName,
                dbColumnType, dlVariableType, drFieldType);
            fsd.addFieldDescription(fd);

            line = descriptionReader.readLine();
        }

        // The root is the first set read, whether or not its parent column was empty.
        return rootSet;
    }// createFieldSets(...)

    /**
     * Prefix for the DR Node Name column, e.g. TMP with set index 2 gives TMP2.
     */
    private String runInitial = null;

    FieldDescriptionGenerator(String runInitial) {
        this.runInitial = runInitial;
    }

    /**
     * Compiles a string of the field descriptions. The input fieldSet is the
     * root fieldSet. rest of the field sets are reached through their
     * parents' children.
     *
     * @param rootSet
     * @return the description text including the header line
     */
    String generate(FieldSet rootSet) {
        StringBuilder sb = new StringBuilder(5000);

        // Every header name, including the last, is followed by a tab.
        for (String colName : DESCRIPTION_COL_NAMES) {
            sb.append(colName).append('\t');
        }
        sb.append('\n');

        compileSetDescription(rootSet, sb);

        return sb.toString();
    }

    /**
     * recursive method that traverses the root and all children and compiles the
     * description.
     *
     * @param fSet
     * @param sb
     */
    private void compileSetDescription(FieldSet fSet, StringBuilder sb) {
        String separator = fSet.getSeparator();
        String origSetName = fSet.getOriginalName();
        String setName = fSet.getAlternativeName();
        int setIdx = fSet.getIndex();
        FieldSet parent = fSet.getParent();
        String parentSetName;
        if (parent == null) {
            parentSetName = "";
        } else {
            parentSetName = parent.getAlternativeName();
        }

        Field[] fields = fSet.getFields();
        // Each field becomes one row; the DB, DL and DR columns are derived from the field's name,
        // type and maximum string length by the static converters of the three generators.
        for (Field field : fields) {
            String fName = field.getName();
            Integer fType = field.getFieldtype();
            int fLen = field.getMaxStringLength();

            sb.append(separator).append('\t').append(origSetName).append('\t');
            sb.append(field.getOriginalName()).append('\t');
            sb.append(SQLGenerator.compileColumnName(fName)).append('\t').append(SQLGenerator.toColumnType(fType, fLen)).append('\t');
            sb.append(DLConfigGenerator.toVariableType(fType)).append('\t');
            sb.append(fName).append('\t').append(DRGraphConfigGenerator.toFieldType(fType)).append('\t');
            sb.append(setName).append('\t').append(parentSetName).append('\t');
            sb.append(runInitial).append(setIdx).append('\n');
        }

        FieldSet[] children = fSet.getChildren();
        // A set with no children has a null array, which ends the recursion.
        if (children == null) {
            return;
        }

        // Pre-order traversal writes a parent's rows before its children's rows, which
        // createFieldSets relies on to resolve parent names.
        for (FieldSet child : children) {
            compileSetDescription(child, sb);
        }
    }
}
