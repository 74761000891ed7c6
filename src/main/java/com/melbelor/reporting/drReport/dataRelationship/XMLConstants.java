package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.DataFormat;

import java.util.regex.Pattern;

/**
 * Stores constants number for general usage
 * 
 *
 * 
 */
public class XMLConstants {

	/**
	 * Private constructor to avoid instantiation.
	 * 
	 */
	private XMLConstants() {

	}

	/**
	 * The usages for all supported datatypes.
	 * 
	 *
	 * 
	 */
	public enum Usage {
		/**
		 * Constant names are matched by toUsage through valueOf on the upper-cased input, so they
		 * must stay upper case. For example "search" and "Search" both give SEARCH.
		 */
		SEARCH, REPORT, SORT;

		/**
		 * Converts a usage string to the relating enumeration object.
		 * 
		 * @param usageString
		 *            the usage as string
		 * 
		 * @return the relating usage enumeration object of null if the string
		 *         is not a known usage
		 */
		public static Usage toUsage(final String usageString) {
			// all values are capitalised so allow lowercase values as well
			String uString = usageString.toUpperCase();
			try {
				// A null argument throws NullPointerException at toUpperCase, before this try.
				// Only an unknown name is turned into null.
				return Usage.valueOf(uString);
			} catch (IllegalArgumentException e) {
				return null;
			}

		}
	}

	/**
	 * The supported datatypes
	 * 
	 *
	 * 
	 */
	public enum Datatype {
		/**
		 * Constant names are matched by toDatatype through valueOf on the upper-cased input, so
		 * renaming a constant changes which strings are accepted.
		 */
		DATE, FLOAT, MODIFIERVALUE, INTEGER, ID, STRING, STRUCTSEARCH, STRUCTDEPICT, GRAPH, FILTER;

		/**
		 * Converts a string to the relating datatype enumeration object.
		 * 
		 * @param datastring
		 *            the datatype as String
		 * 
		 * @return the relating datatype enumeration object of null if the
		 *         string is not a known datatype
		 */
		public static Datatype toDatatype(final String datastring) {
			// all values are capitalised so allow lowercase values as well
			String dString = datastring.toUpperCase();
			try {
				return Datatype.valueOf(dString);
			} catch (IllegalArgumentException e) {
				return null;
			}

		}
	}

	/**
	 * Return the preset of usage restrictions.
	 * 
	 * @param type
	 *            the data type
	 * 
	 * @return the usage list or null
	 */
	public static Usage[] getPreSetRestrictUsages(final Datatype type) {

		// Every call returns a new array. STRUCTDEPICT and GRAPH get SEARCH and SORT, STRUCTSEARCH
		// gets REPORT and SORT, and MODIFIERVALUE gets SEARCH alone.
		if (type == Datatype.STRUCTDEPICT || type == Datatype.GRAPH) {

			return new Usage[] { Usage.SEARCH, Usage.SORT };

		}

		if (type == Datatype.STRUCTSEARCH) {

			return new Usage[] { Usage.REPORT, Usage.SORT };

		}

		if (type == Datatype.MODIFIERVALUE) {
			return new Usage[] { Usage.SEARCH };
		}

		// All other types, including a null type, return null rather than an empty array, so
		// callers must check for null.
		return null;
	}

	/**
	 * The types for resources.
	 * 
	 *
	 * 
	 */
	public enum ResourceType {
		/**
		 * toString gives the camel-case value, but toResourceType matches constant names. For
		 * example "link" gives LINK, while "linkUrl" becomes "LINKURL" and gives null.
		 */
		LISTVALUE("listValue"), GRAPHDATA("graphData"), LINK("linkUrl"), CHECKBOX(
				"checkbox"), LISTBOX("listbox"), TEXTBOX("textbox");

		private final String value;

		/**
		 * @param resourceType
		 *            the resource type of this enum
		 */
		private ResourceType(final String resourceType) {
			this.value = resourceType;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {

			return this.value;
		}

		/**
		 * Converts an string to the relating resource type enumeration object.
		 * 
		 * @param resourcetypeString
		 *            the resource type as String
		 * 
		 * @return the relating resource type enumeration object of null if the
		 *         string is not a known resourcetype
		 */
		public static ResourceType toResourceType(final String resourcetypeString) {
			// all values are capitalised so allow lowercase values as well
			String rString = resourcetypeString.toUpperCase();
			try {
				// Matches the constant name, never the value passed to the constructor.
				return ResourceType.valueOf(rString);
			} catch (IllegalArgumentException e) {
				return null;
			}

		}
	}

	/**
	 * The attributes of the field.
	 * 
	 *
	 * 
	 */
	public enum Attribute {

		/**
		 * These names are not upper case, so valueOf on upper-cased input would never match.
		 * toAttribute compares both sides upper-cased instead. For example "iscasesensitive" gives
		 * isCaseSensitive. The parentheses on dbCase have no effect.
		 */
		isCaseSensitive, disableCaseOption, dbCase(), stringFormat, stringReplace, defaultNumberFormat, depictInstruction;

		/**
		 * Converts an string to the relating attribute enumeration object.
		 * 
		 * @param attString
		 *            the attribute as String
		 * 
		 * @return the relating attribute enumeration object of null if the
		 *         string is not a known attribute
		 */
		public static Attribute toAttribute(final String attString) {

			Attribute[] attributes = Attribute.values();
			// all values are capitalised so allow lowercase values as well
			String dString = attString.toUpperCase();
			// This is a linear scan over all constants. Names differ even when case is ignored, so
			// at most one constant matches. Input that matches no constant falls through to null.
			for (int i = 0; i < attributes.length; i++) {
				if (attributes[i].toString().toUpperCase().equals(dString)) {
					return attributes[i];
				}
			}
			return null;

		}

	}

	/**
	 * The available database cases
	 * 
	 *
	 * 
	 */
	public enum DBCase {
		/**
		 * Constant names are matched by toDBCase through valueOf on the upper-cased input.
		 */
		LOWER, UPPER;

		/**
		 * Converts an string to the relating database case enumeration object.
		 * 
		 * @param dBString
		 *            the database as String
		 * 
		 * @return the relating database case enumeration object of null if the
		 *         string is not a known database case
		 */
		public static DBCase toDBCase(final String dBString) {

			// all values are capitalised so allow lowercase values as well
			String dString = dBString.toUpperCase();
			try {
				return DBCase.valueOf(dString);
			} catch (IllegalArgumentException e) {
				return null;
			}

		}
	}

	/**
	 * Matches a parameter wrapped in hashes, such as "#user_id#" or "#a-b#". At least one
	 * character is needed between the hashes, and spaces or dots are not allowed. The hyphen at
	 * the end of the class is a literal.
	 */
	public static final Pattern PARAM_PATTERN = Pattern.compile("#[a-zA-Z0-9_-]+#");

	/**
	 * The char in XML files to flag text resources or parameters.
	 */
	public static final char HASH = '#';

	/**
	 * This is the same expression as PARAM_PATTERN, so keep the two in step. Because the right
	 * operand is a String, the char is joined as text and not added as a number.
	 */
	public static final String PARAM_FORMAT = HASH + "[a-zA-Z0-9_-]+"
			+ HASH;

	/**
	 * Question mark
	 */
	public static final Pattern QUESTION_MARK = Pattern.compile("\\?");

	/**
	 * A regular expression to recognise that a scientific number format is set.
	 */
	public static final Pattern SCIENCE_NUMBER_FLAG = Pattern
			.compile(DataFormat.NumberFormatType.SI.toString() + "[0-9]");

	/**
	 * A regular expression to recognise that a rounding number format is set.
	 */
	public static final Pattern ROUND_NUMBER_FLAG = Pattern
			.compile(DataFormat.NumberFormatType.R.toString() + "[0-9]");

	/**
	 * This pattern recognises the XML definition of joins between tables.
	 */
	public static final Pattern JOIN_0N_PATTERN = Pattern.compile("[#a-zA-Z0-9_]+\\.[#a-zA-Z0-9_]+ *= *[#a-zA-Z0-9_]+\\.[#a-zA-Z0-9_]+");

	/**
	 * Flag that indicates a content to end.
	 */
	public static final String END_FLAG = "end";

	/**
	 * A global separator to separate list elements.
	 */
	public static final String ATT_LIST_SEPARATOR = " ";

	/**
	 * Represents the alias property.
	 */
	public static final String ATT_ALIAS = "alias";

	/**
	 * Represents the before property.
	 */
	public static final String ATT_BEFORE = "before";

	/**
	 * Represents the by-pass nodes property.
	 */
	public static final String ATT_BYPASS = "bypassedNodes";

	/**
	 * Represents the boxContent property.
	 */
	public static final String ATT_BOX_VALUE = "boxContent";

	/**
	 * Represents the cardinality property.
	 */
	public static final String ATT_CARDINAL = "cardinality";

	/**
	 * Represents the checkCol property.
	 */
	public static final String ATT_CHECKCOL = "checkCol";

	/**
	 * Represents the defaultCheckVal property.
	 */
	public static final String ATT_CHECKVAL = "defaultCheckVal";

	/**
	 * Represents the class name property.
	 */
	public static final String ATT_CLS_NAME = "className";

	/**
	 * Represents the content property.
	 */
	public static final String ATT_CONTENT = "content";

	/**
	 * Represents the cols property.
	 */
	public static final String ATT_COLS = "cols";

	public static final String ATT_DEFAULT = "default";

	/**
	 * Represents the delete property.
	 */
	public static final String ATT_DELETE = "delete";

	/**
	 * Represents the graphNode property.
	 */
	public static final String ATT_GNODE = "graphNode";

	/**
	 * Represents the group property.
	 */
	public static final String ATT_GROUP = "group";

	/**
	 * Represents the groupId property.
	 */
	public static final String ATT_GROUP_ID = "groupId";

	/**
	 * This flag indicates that an empty field should be ignored during the
	 * filtering. For example, collective search values in text fields that are
	 * not set are ignored.
	 */
	public static final String ATT_IGNORE_EMPTY = "ignoreEmpty";

	/**
	 * Represents the handler property.
	 */
	public static final String ATT_HANDLER = "handler";

	/**
	 * Represents the href property.
	 */
	public static final String ATT_HREF = "href";

	public static final String ATT_ID = "id";

	/**
	 * Represents the idVal property.
	 */
	public static final String ATT_ID_VALUE = "idVal";

	/**
	 * Represents the index property.
	 */
	public static final String ATT_INDEX = "index";

	/**
	 * Represents the join-on property.
	 */
	public static final String ATT_JOIN_ON = "on";

	/**
	 * Represents the label property.
	 */
	public static final String ATT_LABEL = "label";

	public static final String ATT_FLD_POS = "fieldPosition";

	/**
	 * Represents the name property.
	 */
	public static final String ATT_NAME = "name";

	/**
	 * Represents the node property.
	 */
	public static final String ATT_NODE = "node";

	public static final String ATT_NOT_USE = "notUse";

	/**
	 * The constant name differs from the attribute it reads, which is "defaultActive".
	 */
	public static final String ATT_IS_PRIMARY = "defaultActive";
	/**
	 * This boolean flag dis-activates the creation of new folder for this node.
	 * By default a new folder is realised for each joined table in the search
	 * field tree.
	 */
	public static final String ATT_NO_FOLDER = "suppressFolder";

	/**
	 * This boolean flag shows whether a search field is deprecated or not.
	 */
	public static final String ATT_IS_DEPRECATED = "isDeprecated";

	/**
	 * Represents the params property.
	 */
	public static final String ATT_PARAMS = "params";

	/**
	 * Represents the parent property.
	 */
	public static final String ATT_PARENT = "parent";

	/**
	 * This attribute sets the column name of primary key column.
	 */
	public static final String ATT_PKEY = "primaryKey";

	/**
	 * Represents the relationship property.
	 */
	public static final String ATT_RELATION = "relationship";

	/**
	 * Represents the required property.
	 */
	public static final String ATT_REQUIRED = "required";

	/**
	 * Represents the rows property.
	 */
	public static final String ATT_ROWS = "rows";

	/**
	 * Represents the sql property.
	 */
	public static final String ATT_SQL = "sql";

	/**
	 * Represents the selected property.
	 */
	public static final String ATT_SELECTED = "selected";

	/**
	 * Target of a link.
	 */
	public static final String ATT_TARGET = "target";

	/**
	 * Represents the template property.
	 */
	public static final String ATT_TEMPLATE = "template";

	/**
	 * Represents the type property.
	 */
	public static final String ATT_TYPE = "type";

	/**
	 * Represents the url property.
	 */
	public static final String ATT_URL = "url";

	/**
	 * Represents the value property.
	 */
	public static final String ATT_VALUE = "value";

	/**
	 * Represents the value2 property.
	 */
	public static final String ATT_VALUE2 = "value2";

	/**
	 * Element attribute to set up the refresh time.
	 */
	public static final String ATT_REFRESH = "refresh";

	/**
	 * Represents the name property.
	 */
	public static final String ATT_PRIV_NAME = "name";

	public static final String ATT_IS_ENABLED = "isEnabled";

	/**
	 * Represents the isAutoFilter property.
	 */
	public static final String ATT_IS_AUTOFILTER = "isAutoFilter";

	public static final String ELE_ADDTABLE = "addTable";

	public static final String ELE_ATTRIBUTE = "attribute";

	public static final String ELE_COLUMN = "column";

	public static final String ELE_CONSTRAINT = "constraint";

	public static final String ELE_FIELD = "field";
	/**
	 * Represents the templateField element.
	 */
	public static final String ELE_TEMPL_FIELD = "templateField";
	/**
	 * This gives "fields".
	 */
	public static final String ELE_FIELDS = ELE_FIELD + "s";
	public static final String ELE_FILTER = "filterEngine";

	/**
	 * Represents the searchEngine element.
	 */
	public static final String ELE_SEARCH_ENG = "searchEngine";
	public static final String ELE_FOLDER = "folder";
	public static final String ELE_GRAPH = "graph";
	public static final String ELE_HIT_LEVEL = "hitLevel";
	/**
	 * This gives "hitLevels".
	 */
	public static final String ELE_HIT_LEVELS = ELE_HIT_LEVEL + 's';
	public static final String ELE_JOIN = "join";
	/**
	 * This is taken from the enum at class initialisation, so it gives "linkUrl". Changing the
	 * value of ResourceType.LINK also renames this element.
	 */
	public static final String ELE_LINK = ResourceType.LINK.toString();
	public static final String ELE_NEIGHBOR = "neighbor";
	public static final String ELE_NEIGHBORS = ELE_NEIGHBOR + 's';
	public static final String ELE_NODE = "node";

	public static final String ELE_TEMPL_NODE = "templateNode";
	/**
	 * This gives "nodeGroup".
	 */
	public static final String ELE_NODE_GRP = ELE_NODE + "Group";
	public static final String ELE_NODES = ELE_NODE + 's';
	public static final String ELE_OPTION = "option";
	public static final String ELE_PARAM = "param";
	public static final String ELE_PARAMS = ELE_PARAM + 's';
	public static final String ELE_META_QUERY = "metaDataQuery";
	public static final String ELE_PNODE = "paramNode";

	/**
	 * This holds the same value as ELE_PRIVILEDGE.
	 */
	public static final String ELE_PRIVILEGE = "privilege";
	public static final String ELE_RESOURCE = "resource";
	public static final String ELE_SQL = "sql";
	public static final String ELE_STRUCTURE = "structure";
	public static final String ELE_TABLE = "table";
	public static final String ELE_TABLES = ELE_TABLE + 's';

	/**
	 * Represents the templateTable element.
	 */
	public static final String ELE_TEMPL_TABLES = "templateTable";

	public static final String ELE_TEMPLATE = "template";
	public static final String ELE_TEMPLATES = ELE_TEMPLATE + 's';
	public static final String ELE_TREE = "tree";
	/**
	 * This holds the same value as ELE_PRIVILEGE, so either constant finds the same element.
	 */
	public static final String ELE_PRIVILEDGE = "privilege";

}
