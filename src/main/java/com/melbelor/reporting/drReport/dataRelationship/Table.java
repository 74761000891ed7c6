package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Table.
 *
 * Table alias and the token word before period in the name of a table column
 * must be the same. For example 'aeta_work_hours.fte_value' the table alias of
 * the table joined in should be 'aeta_work_hours' instead of
 * 'aeta_cost_distribution' or any other name.
 *
 * @see TableJoin
 * @see Constraint
 */
public class Table implements DRObjectInterface, Serializable {

	private static final long serialVersionUID = 1L;

	private String alias; // mandatory
	private String name; // Xor with sql

	private boolean isRequired;

	private TableJoin join;
	private Constraint[] constraints;

	// Xor with name.
	private String sqlText;

	/**
	 * Callers go through createTable, which checks the alias and that exactly one of name and sql
	 * is given before this runs.
	 */
	private Table(String tableAlias, String tableName, boolean tableIsRequired,
			TableJoin tableJoins, Constraint[] tableConstraints,
			String sql) throws NullPointerException {

		this.alias = tableAlias;
		this.name = tableName;
		this.isRequired = tableIsRequired;
		this.join = tableJoins;
		this.constraints = tableConstraints;
		this.sqlText = sql;

		// An empty constraint array is stored as null, so getWhereClause, getConstraintCount and
		// toString only need the null check.
		if (tableConstraints != null
				&& tableConstraints.length == 0) {
			this.constraints = null;
		}

		if (sql != null && sql.length() == 0) {
			sql = null;
		}
	}

	public String getTableAlias() {
		return this.alias;
	}

	/**
	 * Get table name. This method returns the SQL statement in parentheses if
	 * the table is created via SQL statement.
	 */
	public String getTableName() {

		// A null name means the table is an inline view, e.g. sqlText "select 1 from x" gives "(
		// select 1 from x )".
		String table = this.name;
		if (this.name == null) {
			table = "( " + this.sqlText + " )";
		}

		return table;
	}

	/**
	 * Get table join column of the table. This column is a column that is used
	 * to join with an already connected table.
	 */
	public String getJoinColum() {
		// Precondition: this table was created with a join.
		return this.join.getJoinColumn();
	}

	/**
	 * Get referred column, i.e. the column in an already connected table that
	 * this table will join with.
	 * <p>
	 * Format: alias.column
	 */
	public String getReferredColumn() {
		return this.join.getReferredColumn();
	}

	/** Get the name of the referred column. */
	public String getReferredColumName() {
		return this.join.getReferredColumnName();
	}

	/** The information of whether this record must exist. */
	public boolean isRequired() {
		return this.isRequired;
	}

	/** From clause entry of this table, with its join if there is one. */
	public String getFromClause() {

		String table = this.name;
		if (this.name == null) {
			table = "( " + this.sqlText + " )";
		}

		// Without a join the entry is "   emp e"; with one it becomes "   left outer join   emp e
		// on  e.id = d.id".
		if (this.join == null) {
			return "   " + table + " " + this.alias;
		}
		final StringBuilder s = new StringBuilder(2000);
		s.append("   ").append(this.join.getType()).append(" join   ")
				.append(table).append(' ').append(this.alias).append("   on  ")
				.append(this.join.getConstraint());
		return s.toString();
	}

	/**
	 * Where clause built from the table constraints for the given usage,
	 * joined with "and". Returns null if no constraint applies.
	 */
	public String getWhereClause(XMLConstants.Usage currentUsage) {
		if (this.constraints == null) {
			return null;
		}
		// Constraints that give null for this usage are skipped. "and" is only added once
		// something has been written, so a skipped first constraint leaves no leading "and".
		final StringBuilder sb = new StringBuilder();
		if (this.constraints[0].getWhereClause(currentUsage) != null) {
			sb.append(this.constraints[0].getWhereClause(currentUsage));
		}

		for (int i = 1; i < this.constraints.length; i++) {
			if (this.constraints[i].getWhereClause(currentUsage) != null) {
				if (sb.length() > 0) {
					sb.append("       and  ");
				}
				sb.append(this.constraints[i].getWhereClause(currentUsage));
			}
		}

		// If no constraint applies to this usage, the result is null rather than an empty string.
		if (sb.length() == 0) {
			return null;
		}

		return sb.toString();
	}

	public TableJoin getTableJoins() {
		return this.join;
	}

	/**
	 * An index at or past the end gives null instead of an exception.
	 */
	public Constraint getConstraint(int index) {
		if (index + 1 > this.constraints.length) {
			return null;
		}
		return this.constraints[index];
	}

	public int getConstraintCount() {
		if (this.constraints == null) {
			return 0;
		}
		return this.constraints.length;
	}

    /**
     * Returns this if no pattern occurred in name, sql, alias or any constraint. Otherwise it
     * builds a new Table through createTable, so the result is validated again. Patterns without a
     * value in the map are left in the text.
     */
    @Override
    public Table replaceParameters(Pattern[] paramPatterns, Map<String, String> nameValueMap)
            throws IncorrectInputException {

        String newName = this.name;
        String newSql = this.sqlText;
        String newAlias = this.alias;
        boolean hasParam = false;
        for (int i = 0; i < paramPatterns.length; i++) {

            String val = nameValueMap.get(paramPatterns[i].pattern());
            if (val == null) {
                continue;
            }
            // Quoted so that '$' and '\' in the value are inserted literally instead of being read
            // as group references by replaceAll.
            val = Matcher.quoteReplacement(val);

            if (newName != null) {
                Matcher matcher = paramPatterns[i].matcher(newName);
                // find() guards the replacement so hasParam is only set when the pattern occurs.
                if (matcher.find()) {
                    newName = matcher.replaceAll(val).intern();
                    hasParam = true;
                }
            }

            if (newSql != null) {
                Matcher matcher = paramPatterns[i].matcher(newSql);
                if (matcher.find()) {
                    newSql = matcher.replaceAll(val).intern();
                    hasParam = true;
                }
            }

            // The alias is mandatory, so unlike name and sql it needs no null check.
            Matcher matcher = paramPatterns[i].matcher(newAlias);
            if (matcher.find()) {
                newAlias = matcher.replaceAll(val).intern();
                hasParam = true;
            }
        }

        TableJoin newJoin = this.join;
        if (this.join != null) {
            newJoin = this.join.replaceParameters(paramPatterns, nameValueMap);
        }

        Constraint[] newConstraints = this.constraints;
        if (this.constraints != null) {
            newConstraints = new Constraint[this.constraints.length];
            for (int i = 0; i < this.constraints.length; i++) {
                newConstraints[i] = this.constraints[i].replaceParameters(paramPatterns,
                        nameValueMap);
                // Compared by reference: any different instance counts as a replacement.
                if (newConstraints[i] != this.constraints[i]) {
                    hasParam = true;
                }
            }
        }

        if (!hasParam) {
            return this;
        }

        return createTable(newAlias, newName, this.isRequired,
                newJoin, newConstraints,
                newSql);
    }


    @Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		// Header line, then the SQL and each constraint with a tab before every line ("(?m)^"
		// matches each line start).
		sb.append(String.format("alias=%s required=%s name=%s\n", this.alias,
				this.isRequired, this.name));

		if (this.sqlText != null) {
			sb.append(this.sqlText.trim().replaceAll("(?m)^", "\t"));
		}

		if (this.constraints != null) {
			sb.append("\nConstraints:\n");
			for (final Constraint c : this.constraints) {
				sb.append(String.format("%s\n",
						c.toString().replaceAll("(?m)^", "\t")));
			}
		}

		return sb.toString().trim();
	}

	/**
	 * Check the input for Tables if the table alias specified is included in
	 * the generated table aliases collection.
	 *
	 * @param tableAlias Array of table alias specified.
	 * @param tables Array of tables that the input table alias should match.
	 */
	public static void checkTableAlias(String[] tableAlias,
			Table[] tables) throws IncorrectInputException {

		// Nothing is checked when either side is empty, so aliases given with no tables pass
		// without error.
		if (tableAlias == null || tableAlias.length == 0 || tables == null
				|| tables.length == 0) {
			return;
		}

		final List<Message> mList = new ArrayList<Message>();

		// Every unknown alias is reported, all in one exception, rather than stopping at the
		// first.
		for (int i = 0; i < tableAlias.length; i++) {
			boolean found = false;
			for (int j = 0; j < tables.length; j++) {
				if (tableAlias[i].equals(tables[j].getTableAlias())) {
					found = true;
				}
			}
			if (!found) {
				final String s = "Table alias (" + tableAlias[i]
						+ ") not listed in the node.";
				mList.add(new Message(s, Message.Level.ERROR, "addTable"));
			}
		}

		if (mList.size() > 0) {
			throw new IncorrectInputException(mList.toArray(new Message[mList
					.size()]));
		}
	}

	/** Create a Table object. */
	public static Table createTable(String tableAlias, String tableName,
			boolean tableIsRequired, TableJoin tableJoin,
			Constraint[] tableConstraints, String sql)
			throws IncorrectInputException {

		checkInput(tableAlias, tableName, sql);

		return new Table(tableAlias, tableName, tableIsRequired, tableJoin,
				tableConstraints, sql);
	}

	/**
	 * Create a Table object from text input.
	 *
	 * @param tableIsRequired
	 *            Represented with y/n.
	 */
	public static Table createTable(String tableAlias, String tableName,
			String tableIsRequired, TableJoin tableJoin,
			Constraint[] tableConstraints, String sql)
			throws IncorrectInputException {

		// After this the flag is null, "y" or "n".
		checkInput(tableAlias, tableName, sql, tableIsRequired);

		// A null flag becomes false. Other values were already rejected, so the result is never
		// null on this path.
		final Boolean isRequired = convertTableIsRequired(tableIsRequired);

		return new Table(tableAlias, tableName, isRequired, tableJoin,
				tableConstraints, sql);
	}

	/** Convert y/n to boolean. */
	public static Boolean convertTableIsRequired(String yesNoFlag) {

		// A missing flag means not required. Any value other than exactly "y" or "n"
		// (case-sensitive) gives null.
		if (yesNoFlag == null) {
			return false;
		}

		Boolean isRequired = null;
		if (yesNoFlag.equals("y")) {
			isRequired = true;
		} else if (yesNoFlag.equals("n")) {
			isRequired = false;
		}

		return isRequired;
	}

	/**
	 * Check format of text input. Check mandatory of data.
	 *
	 * @throws IncorrectInputException
	 */
	public static void checkInput(String tableAlias, String tableName, String sql)
			throws IncorrectInputException {

		final List<Message> mList = new ArrayList<Message>();

		if (tableAlias == null || tableAlias.length() == 0) {
			final String s = "Missing table alias.";
			mList.add(new Message(s, Message.Level.ERROR, "alias"));
		}

		// Neither and both are errors: exactly one of table name and SQL must be non-empty.
		if ((tableName == null || tableName.length() == 0)
				&& (sql == null || sql.length() == 0)) {
			final String s = "Missing table (view) specification."
					+ "\nEnter a table name or a SQL to create a view.";
			mList.add(new Message(s, Message.Level.ERROR, "join"));
		}

		if (tableName != null && tableName.length() > 0 && sql != null
				&& sql.length() > 0) {
			final String s = "Both table name and table sql specified."
					+ "\nRemove one or the other.";
			mList.add(new Message(s, Message.Level.ERROR, "join"));
		}

		if (mList.size() > 0) {
			throw new IncorrectInputException(mList.toArray(new Message[mList
					.size()]));
		}
	}

	/** @see #checkInput(String, String, String) */
	public static void checkInput(String tableAlias, String tableName,
			String sql, String tableIsRequired)
			throws IncorrectInputException {

		final List<Message> mList = new ArrayList<Message>();

		if (tableIsRequired != null && !tableIsRequired.equals("y")
				&& !tableIsRequired.equals("n")) {
			final String s = "Only 'y' or 'n' are valid input.";
			mList.add(new Message(s, Message.Level.ERROR, "table"));
		}

		// Messages from the base check are merged, so the caller gets the flag error and the other
		// errors in one exception.
		try {
			checkInput(tableAlias, tableName, sql);
		} catch (final IncorrectInputException iie) {
			final Message[] messages = iie.getMessages();
			for (int i = 0; i < messages.length; i++) {
				mList.add(messages[i]);
			}
		}

		if (mList.size() > 0) {
			throw new IncorrectInputException(mList.toArray(new Message[mList
					.size()]));
		}
	}
}
