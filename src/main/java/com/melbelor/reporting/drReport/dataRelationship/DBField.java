/*
 * Describes one database-backed report field: its label, its datatype, the columns that make up
 * its value, its resources (list of values, graph data, check or text box, links) and the usages
 * it is excluded from. Instances come from createField, which validates the input with checkInput
 * and parses the usage strings into enum values before calling the private constructor. The
 * constructor works out the list-of-values flag, the auto-filter flag and the exclusion list once.
 * replaceMyTreeNode and replaceParameters build new DBField objects through that same constructor.
 * getSelectClause and getWhereClause join the columns into SQL fragments.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBField extends Field {

    private static final long serialVersionUID = 1L;
    /**
     * Display label. It falls back to the field name when no label is given.
     */
    private final String label;
    private final XMLConstants.Datatype type;
    /**
     * Raw datatype text that type is parsed from. It is kept so that copies and toString reuse the
     * text as given, including text that did not parse to a Datatype.
     */
    private final String stringType;
    /*
     * Resources of a field
     * -- Box resource (checkBox or TextBox)
     * -- List of values
     * -- Graph data
     * -- Link
     */
    private final Resource[] resources;
    private final XMLConstants.Usage[] excludeUsages; // usages this field must not be used for
    private final String searchEngine;
    /**
     * Both flags are set once in the constructor from resources. They count every LISTVALUE
     * resource, whether it is enabled or not.
     */
    private final boolean hasListOfValues;
    private final boolean hasAutoFilter;

    private DBField(String fieldId, String fieldName, String fieldLabel, String datatype,
            String fieldOrder, String defaultActive,
            Resource[] resources, String[] columns, String[] tableAlias,
            FieldAttribute[] attributes, XMLConstants.Usage[] usageRestriction,
            String[] privilegeRestriction,
            String nodeId, String nodeName, String searchEngine) {
        super(fieldId, fieldName, fieldOrder, defaultActive, columns, tableAlias,
                attributes,
                privilegeRestriction, nodeId, nodeName);
        // For example, label "" with name "price" gives the label "price".
        if (fieldLabel == null || fieldLabel.length() == 0) {
            this.label = fieldName;
        } else {
            this.label = fieldLabel;
        }
        this.stringType = datatype;
        // This can be null when checkInput accepted text that Datatype does not recognize, such as
        // a value wrapped in '#'.
        this.type = XMLConstants.Datatype.toDatatype(datatype);
        boolean hasLOF = false;
        boolean hasAF = false;
        // An empty array is stored as null, so every resource lookup below needs only a null
        // check.
        if (resources == null || resources.length == 0) {
            this.resources = null;
        } else {
            this.resources = resources;
            for (Resource r : resources) {
                // The cast below relies on each LISTVALUE entry being a ListValueResource. An
                // auto-filter flag on any such entry sets hasAutoFilter.
                if (r.resourceType == XMLConstants.ResourceType.LISTVALUE) {
                    hasLOF = true;
                    if (((ListValueResource) r).isAutoFilter()) {
                        hasAF = true;
                    }
                }
            }
        }
        this.hasListOfValues = hasLOF;
        this.hasAutoFilter = hasAF;

        // The preset list replaces the caller's restrictions rather than merging with them. If the
        // datatype had the preset {SORT} and the caller passed {REPORT}, only SORT would be
        // excluded.
        XMLConstants.Usage[] preSetUsage = XMLConstants.getPreSetRestrictUsages(
                type);
        if (preSetUsage == null) {
            // no preset usages for the datatype, so use the usageRestriction input
            if (usageRestriction == null || usageRestriction.length <= 0) {
                this.excludeUsages = null;
            } else {
                this.excludeUsages = usageRestriction;
            }
        } else {
            // preset usages for the datatype take precedence over the input
            this.excludeUsages = preSetUsage;
        }
        this.searchEngine = searchEngine;
    }

    private DBField(String fieldId, String fieldName,
            String fieldLabel, String datatype,
            String fieldOrder, String defaultActive,
            Resource[] resources, String[] columns, String[] tableAlias,
            FieldAttribute[] attributes, XMLConstants.Usage[] usageRestriction,
            String[] privilegeRestriction,
            String searchEngine) {
        // Form used for fields not yet placed in a tree node. Field stores the null node id and
        // name as null.
        this(fieldId, fieldName, fieldLabel, datatype,
                fieldOrder, defaultActive,
                resources, columns, tableAlias,
                attributes, usageRestriction,
                privilegeRestriction,
                null, null, searchEngine);
    }

    @Override
    public String getMyTreeNodeId() {
        return this.myTreeNodeId;
    }

    @Override
    public String getMyTreeNodeName() {
        return this.myTreeNodeName;
    }

    @Override
    public XMLConstants.Datatype getDatatype() {
        return this.type;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public boolean isFilter() {
        return false;
    }

    @Override
    public boolean isSearchField() {
        // A null exclusion list means the field may be used everywhere, so the scan runs only when
        // restrictions exist.
        if (excludeUsages == null) {
            return true;
        }

        for (int i = 0; i < excludeUsages.length; i++) {
            if (excludeUsages[i] == XMLConstants.Usage.SEARCH) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same scan as isSearchField, but looking for REPORT.
     */
    public boolean isReportField() {
        if (excludeUsages == null) {
            return true;
        }

        for (int i = 0; i < excludeUsages.length; i++) {
            if (excludeUsages[i] == XMLConstants.Usage.REPORT) {
                return false;
            }
        }
        return true;
    }

    /*
     * This is used to determine whether a column can be used for sorting
     */
    public boolean isSortField() {
        if (excludeUsages == null) {
            return true;
        }

        for (int i = 0; i < excludeUsages.length; i++) {
            if (excludeUsages[i] == XMLConstants.Usage.SORT) {
                return false;
            }
        }
        return true;
    }

    /**
     * General form of the per-usage checks above. It returns false for every usage when nothing is
     * excluded.
     */
    @Override
    public boolean excludeFromUse(XMLConstants.Usage usage) {
        if (excludeUsages != null) {
            for (int i = 0; i < excludeUsages.length; i++) {
                if (usage == excludeUsages[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives the same answer as isSortField by delegating to excludeFromUse.
     */
    public boolean isSortable() {
        if (excludeUsages != null && excludeFromUse(XMLConstants.Usage.SORT)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("id='%s' name='%s' type=%s", getFieldId(), getFieldName(), stringType));

        sb.append("\nColumns: ");
        for (String c : getDBTableColumnNames()) {
            sb.append(String.format("%s ", c));
        }

        final String[] tAliases = getTableAlias();
        if (tAliases != null) {
            sb.append("\naddTable: ");
            for (String ta : tAliases) {
                sb.append(String.format("%s ", ta));
            }
        }

        sb.append("\nprivileges: ");
        for (String p : privilegeRestricts) {
            sb.append(String.format("%s ", p));
        }

        sb.append("\nAtributes:\n");
        // The (?m)^ pattern matches at the start of every line, so each nested multi-line
        // description is indented by one tab.
        for (FieldAttribute a : attributeMap.values()) {
            sb.append(String.format("%s\n", a.toString().replaceAll("(?m)^", "\t")));
        }
        // Drops the final newline. With no attributes, it drops the newline after the heading
        // instead.
        sb.setLength(sb.length() - 1);

        if (this.resources != null) {
            sb.append("\nResources:\n");
            for (Resource r : resources) {
                sb.append(String.format("%s\n", r.toString().replaceAll("(?m)^", "\t")));
            }
            sb.setLength(sb.length() - 1);
        }

        return sb.toString().trim();
    }

    /*
     * Creates a copy of this field that differs only in myTreeNodeId and myTreeNodeName.
     * Returns this object if either node id or node name is missing.
     */
    @Override
    public DBField replaceMyTreeNode(String nodeId, String nodeName) {
        if (nodeId == null || nodeId.length() == 0
                || nodeName == null || nodeName.length() == 0) {
            return this;
        }

        // Attributes are passed back as an array because the constructor rebuilds attributeMap
        // from it. Map order does not matter because entries are keyed by attribute.
        final FieldAttribute[] attributes = this.attributeMap.values().toArray(new FieldAttribute[this.attributeMap.size()]);
        // The flag is turned back into the 'y'/'n' text that the Field constructor parses, so it
        // round-trips unchanged.
        final String defActive = defaultActive ? "y" : "n";
        // Node id and name are known to be non-empty here, so the copy gets both. excludeUsages
        // goes through the constructor again, where the datatype's preset usages are reapplied.
        return new DBField(
                this.id, this.name,
                this.label,
                this.stringType,
                this.fieldOrder, defActive,
                this.resources,
                this.columns, this.tableAlias,
                attributes,
                this.excludeUsages, this.privilegeRestricts,
                nodeId, nodeName, this.searchEngine
        );
    }

    /**
     * Create a new object from this object and substitutes any available parameter paterns with values
     *
     * @param paramPatterns
     * @param nameValueMap
     * @return
     * @throws IncorrectInputException
     */
    @Override
    public DBField replaceParameters(Pattern[] paramPatterns, Map<String, String> nameValueMap) throws IncorrectInputException {
        // Works on copies of the arrays, so this field stays unchanged. defaultActive becomes
        // 'y'/'n' text so that a pattern can replace it as well.
        String newName = this.name;
        String newLabel = this.label;
        String newFieldOrder = this.fieldOrder;
        String[] newColumns = this.columns == null ? null : this.columns.clone();
        String newType = this.stringType;
        String newId = this.id;
        String[] newTableAlias = this.tableAlias == null ? null : this.tableAlias.clone();
        String newDefActive = this.defaultActive ? "y" : "n";
        String[] newPRestricts = null;

        if (this.privilegeRestricts != null) {
            newPRestricts = this.privilegeRestricts.clone();
        }

        for (int i = 0; i < paramPatterns.length; i++) {
            // The pattern's source text is the key in nameValueMap. quoteReplacement makes '$' and
            // '\' in the value literal instead of group references.
            final String rawVal = nameValueMap.get(paramPatterns[i].pattern());
            final String val = rawVal == null ? null : Matcher.quoteReplacement(rawVal);
            // Patterns run in array order on the output of the previous pattern, so text inserted
            // by one pattern can be matched by a later one.
            Matcher matcher = paramPatterns[i].matcher(newName);
            newName = matcher.replaceAll(val).intern();

            matcher = paramPatterns[i].matcher(newType);
            newType = matcher.replaceAll(val).intern();

            matcher = paramPatterns[i].matcher(newFieldOrder);
            newFieldOrder = matcher.replaceAll(val).intern();

            matcher = paramPatterns[i].matcher(newId);
            newId = matcher.replaceAll(val).intern();

            matcher = paramPatterns[i].matcher(newDefActive);
            newDefActive = matcher.replaceAll(val).intern();

            if (newLabel != null) {
                matcher = paramPatterns[i].matcher(newLabel);
                newLabel = matcher.replaceAll(val).intern();
            }

            for (int j = 0; j < newColumns.length; j++) {
                matcher = paramPatterns[i].matcher(newColumns[j]);
                newColumns[j] = matcher.replaceAll(val).intern();
            }

            if (newPRestricts != null) {
                for (int j = 0; j < newPRestricts.length; j++) {
                    matcher = paramPatterns[i].matcher(newPRestricts[j]);
                    newPRestricts[j] = matcher.replaceAll(val).intern();
                }
            }

            if (newTableAlias != null) {
                for (int j = 0; j < newTableAlias.length; j++) {
                    matcher = paramPatterns[i].matcher(newTableAlias[j]);
                    newTableAlias[j] = matcher.replaceAll(val).intern();
                }
            }
        }
        // Get new FieldAttribute[]
        final FieldAttribute[] newAttributes = this.attributeMap.values().toArray(new FieldAttribute[this.attributeMap.size()]);
        for (int i = 0; i < newAttributes.length; i++) {
            newAttributes[i] = newAttributes[i].replaceParameters(paramPatterns, nameValueMap);
        }

        // A resource whose substituted copy is disabled is dropped. If none stay enabled, the
        // constructor turns the empty array into null and both resource flags become false.
        Resource[] newResources = null;
        if (this.resources != null) {
            final ArrayList<Resource> newResourcList = new ArrayList<>(this.resources.length);
            // get new list of enabled resources
            for (int i = 0; i < this.resources.length; i++) {
                final Resource r = (Resource) this.resources[i].replaceParameters(paramPatterns, nameValueMap);
                if (r.isEnabled()) {
                    newResourcList.add(r);
                }
            }
            newResources = newResourcList.toArray(new Resource[newResourcList.size()]);
        }

        // The type text may have been substituted, so the constructor parses it again and may
        // apply a different set of preset excluded usages. The tree node id and name carry over.
        return new DBField(
                newId, newName,
                newLabel,
                newType,
                newFieldOrder, newDefActive,
                newResources,
                newColumns, newTableAlias,
                newAttributes,
                excludeUsages, newPRestricts,
                this.myTreeNodeId, this.myTreeNodeName, searchEngine
        );
    }

    @Override
    public String getSelectClause() {
        final StringBuilder sb = new StringBuilder();
        // columns must hold at least one entry, which checkInput requires for fields built by
        // createField. For {"FIRST","LAST"} this gives "FIRST || LAST", joined with the SQL string
        // concatenation operator.
        sb.append(this.columns[0]);
        for (int i = 1; i < this.columns.length; i++) {
            sb.append(" || ").append(this.columns[i]);
        }
        return sb.toString();
    }

    @Override
    public String getWhereClause(String constraint) {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.columns[0]);
        for (int i = 1; i < this.columns.length; i++) {
            sb.append(" || ").append(this.columns[i]);
        }
        // constraint must already hold the operator and operand. For example, "= 'x'" gives "FIRST
        // || LAST = 'x'".
        sb.append(' ').append(constraint);       // append operator and operand
        return sb.toString();
    }

    /**
     * Returns the first BoxResource, or null if there is none.
     */
    public BoxResource getBoxResource() {
        if (this.resources == null) {
            return null;
        }

        // The first CHECKBOX or TEXTBOX entry in array order wins. Whether it is enabled is not
        // checked.
        for (int i = 0; i < this.resources.length; i++) {
            final XMLConstants.ResourceType t = this.resources[i].getType();
            if (t == XMLConstants.ResourceType.CHECKBOX
                    || t == XMLConstants.ResourceType.TEXTBOX) {
                return ((BoxResource) this.resources[i]);
            }
        }
        return null;
    }

    /**
     * Returns the first GraphDataResource, or null if there is none.
     */
    public GraphDataResource getGraphResource() {
        if (this.resources == null) {
            return null;
        }

        // The first GRAPHDATA entry in array order wins, enabled or not.
        for (int i = 0; i < this.resources.length; i++) {
            final XMLConstants.ResourceType t = this.resources[i].getType();
            if (t == XMLConstants.ResourceType.GRAPHDATA) {
                return ((GraphDataResource) this.resources[i]);
            }
        }
        return null;
    }

    /**
     * Returns true if one of the resources is a link.
     */
    public boolean hasLinkResource() {
        if (this.resources == null) {
            return false;
        }

        // Disabled links count too, since only the type is checked.
        for (Resource resource : this.resources) {
            final XMLConstants.ResourceType t = resource.getType();
            if (t == XMLConstants.ResourceType.LINK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns all link resources, or null if there are none.
     */
    public LinkResource[] getLinkResources() {
        if (this.resources == null) {
            return null;
        }

        final List<LinkResource> links = new ArrayList<>();
        for (int i = 0; i < this.resources.length; i++) {
            if (this.resources[i].getType() == XMLConstants.ResourceType.LINK) {
                links.add((LinkResource) this.resources[i]);
            }
        }
        // Returns null rather than an empty array when there is no link, so callers need a null
        // check.
        if (links.size() == 0) {
            return null;
        }

        return links.toArray(new LinkResource[links.size()]);
    }

    /**
     * True if at least one auto filter resource exist, else false.
     */
    @Override
    public boolean hasAutoFilter() {
        return this.hasAutoFilter;
    }

    @Override
    public boolean hasListOfValues() {
        return this.hasListOfValues;
    }

    @Override
    public ListValueResource getListOfValuesResource() {
        if (this.resources == null) {
            return null;
        }

        // Only enabled LISTVALUE resources qualify, and the first one in array order wins.
        for (int i = 0; i < this.resources.length; i++) {
            final XMLConstants.ResourceType t = this.resources[i].getType();
            if (this.resources[i].isEnabled()
                    && t == XMLConstants.ResourceType.LISTVALUE) {
                return ((ListValueResource) this.resources[i]);
            }
        }
        return null;
    }

    public String getSearchEngineClassName() {
        return this.searchEngine;
    }

    /*
     * Factory for creating a DBField after validating the input.
     */
    public static DBField createField(String fieldId, String fieldName,
            String fieldLabel, String datatype, String fieldOrder, String defaultActive,
            Resource[] resources, String[] columns, String[] tableAlias, FieldAttribute[] attributes,
            String[] usageRestrictions, String[] privilegeRestrictions,
            String searchEngine) throws IncorrectInputException {

        // checkInput throws with every problem it found, so nothing below runs on invalid input.
        // It also ensures each usage string parses, so usages gets no null entries.
        checkInput(fieldId, fieldName, datatype, columns, usageRestrictions);

        XMLConstants.Usage[] usages = null;
        // A null or empty restriction list stays null. The field then excludes no usage unless its
        // datatype presets some.
        if (usageRestrictions != null && usageRestrictions.length > 0) {
            usages = new XMLConstants.Usage[usageRestrictions.length];
            for (int i = 0; i < usages.length; i++) {
                usages[i] = XMLConstants.Usage.toUsage(usageRestrictions[i]);
            }
        }
        return new DBField(
                fieldId, fieldName,
                fieldLabel, datatype,
                fieldOrder, defaultActive,
                resources,
                columns, tableAlias,
                attributes,
                usages, privilegeRestrictions,
                searchEngine
        );
    }

    /**
     * Checks validity of the input data.
     *
     * @param datatype String supposedly representing a datatype.
     * @param notUse String[] supposedly representing restrictive usage labels.
     * @throws IncorrectInputException if any of the input is fatal and incorrect. Detailed reasons are in the output
     * message.
     */
    public static void checkInput(String fieldId, String fieldName, String datatype,
            String[] columns, String[] notUse) throws IncorrectInputException {
        // Problems are collected instead of thrown one at a time, so a single
        // IncorrectInputException reports every invalid input.
        final List<Message> mList = new ArrayList<>();

        // Check id and name
        if (fieldId == null || fieldId.length() == 0) {
            final String s = "Missing field id.";
            mList.add(new Message(s, Message.Level.ERROR, "id"));
        }

        if (fieldName == null || fieldName.length() == 0) {
            final String s = "Missing field name.";
            mList.add(new Message(s, Message.Level.ERROR, "name"));
        }

        // check datatype
        if (datatype == null || datatype.length() == 0) {
            final String s = "Missing field type.";
            mList.add(new Message(s, Message.Level.ERROR, "type"));
        } else {
            final XMLConstants.Datatype dt = XMLConstants.Datatype.toDatatype(datatype);
            // A datatype wrapped in '#' at both ends, such as "#t#", passes even though it does
            // not parse. Any other unknown text gets a message listing every Datatype, joined by
            // '|'.
            if (dt == null && datatype != null && !datatype.matches("#.*#")) {
                final StringBuilder sb = new StringBuilder(200);
                sb.append("Incorrect datatype (").append(datatype).append(")\nValid datatype expression: ");
                final XMLConstants.Datatype[] types = XMLConstants.Datatype.values();
                sb.append(types[0].toString());
                for (int i = 1; i < types.length; i++) {
                    sb.append("|").append(types[i]);
                }
                mList.add(new Message(sb.toString(), Message.Level.ERROR, "type"));
            }
        }

        if (columns == null || columns.length == 0) {
            final String s = "Missing reference to database column(s).";
            mList.add(new Message(s, Message.Level.ERROR, "column"));
        }

        // Each restriction must parse with Usage.toUsage. One message is added per unknown entry.
        if (notUse != null && notUse != null && notUse.length > 0) {
            for (int i = 0; i < notUse.length; i++) {
                final XMLConstants.Usage u = XMLConstants.Usage.toUsage(notUse[i]);
                if (u == null) {
                    final String s = "Usage Restriction - Unknown usage (" + notUse[i] + ")";
                    mList.add(new Message(s, Message.Level.ERROR, "notUse"));
                }
            }
        }

        if (mList.size() > 0) {
            throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
        }
    }

    public static void checkPrivilegeRetrictions(String[] privilegeRestrictions) {
        if (privilegeRestrictions == null || privilegeRestrictions.length == 0) {
            return;
        }
    }
}
