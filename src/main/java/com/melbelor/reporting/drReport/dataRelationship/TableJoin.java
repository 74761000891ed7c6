/*
 * Holds one join of a table by alias: the join type, the table text and an "on" constraint of the
 * form alias1.column1 = alias2.column2. createTableJoin validates all four inputs through
 * checkInput before the private constructor runs, and the constructor splits the constraint into
 * the column on this table's side and the referred column on the other side. Table reads getType
 * and getConstraint to write its from-clause entry. replaceParameters substitutes parameter values
 * into the text fields and returns a new instance only when some pattern matched, otherwise the
 * same object.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** TableJoin linked with a Table via composition. */
public class TableJoin implements DRObjectInterface, Serializable {

	private static final long serialVersionUID = 1L;

	// Join types.
	public static final String JOIN_INNER = "inner";
	/**
	 * checkInput accepts only these three values, compared with equals, so case and spacing must
	 * match exactly, e.g. "left outer" with one space.
	 */
	public static final String JOIN_LEFT_OUTER = "left outer";
	public static final String JOIN_RIGHT_OUTER = "right outer";

	// == constraint.
	// e.g. tab_col = (tab1|tab2).col
	// Assume the join constraint will be as simple as it can be.

	private String table; // mandatory
	private String tableAlias; // mandatory
	private String type; // mandatory
	private String constraint;

	/**
	 * Derived in the constructor, never set directly; both hold the constraint sides with all
	 * spaces removed, while constraint keeps its original spacing.
	 */
	private String joinColumn;
	private String refColumn;

	private TableJoin(String joinTable, String joinTableAlias, String joinType,
			String joinConstraint) {

		this.table = joinTable;
		this.tableAlias = joinTableAlias;
		this.type = joinType;
		this.constraint = joinConstraint;

		// The side that starts with this alias followed by a period becomes the join column. For
		// example, with alias "b" and constraint "a.id = b.aid", the spaces are removed to give
		// "a.id=b.aid", which splits into ["a.id", "b.aid"]; cols[0] does not start with "b.", so
		// joinColumn is "b.aid" and refColumn is "a.id".
		final String[] cols = joinConstraint.replaceAll(" ", "").split("=");
		if (cols[0].matches('^' + this.tableAlias + "\\..+")) {
			this.joinColumn = cols[0];
			this.refColumn = cols[1];
		} else {
			this.joinColumn = cols[1];
			this.refColumn = cols[0];
		}
	}

	/** Join type. */
	public String getType() {
		return this.type;
	}

	/** Join constraint. */
	public String getConstraint() {
		return this.constraint;
	}

	public String getJoinColumn() {
		return this.joinColumn;
	}

	public String getReferredColumn() {
		return this.refColumn;
	}

	/** Get name of the referred column. */
	public String getReferredColumnName() {

		// Takes the text after the first period, so "a.id" gives "id"; without a period indexOf
		// returns -1 and the whole string is returned.
		final int index = this.refColumn.indexOf('.');
		return this.refColumn.substring(index + 1);
	}

	/** From clause entry of the joined table. */
	public String getFromClause() {

		// Produces text such as "   left outer join   tab b   on a.id = b.aid", with the
		// constraint in its original spacing.
		final StringBuilder s = new StringBuilder(2000);
		s.append("   ").append(this.type).append(" join   ").append(this.table)
				.append(' ').append(this.tableAlias).append("   on ")
				.append(this.constraint);
		return s.toString();
	}

	@Override
	public TableJoin replaceParameters(Pattern[] paramPatterns, Map<String, String> nameValueMap)
            throws IncorrectInputException {

        String newTable = this.table;
        String newTableAlias = this.tableAlias;
        String newType = this.type;
        String newConstraint = this.constraint;
        boolean hasParam = false;

        // Each pattern runs over the output of the earlier patterns, so a value inserted by one
        // pattern can itself be matched by a later one. Within one pattern the order is
        // constraint, table, alias, type.
        for (int i = 0; i < paramPatterns.length; i++) {

            // quoteReplacement makes "$" and "\" in the value literal, so replaceAll does not read
            // them as group references.
            String val = Matcher.quoteReplacement(nameValueMap.get(paramPatterns[i].pattern()));

            Matcher matcher = paramPatterns[i].matcher(newConstraint);
            if (matcher.find()) {
                newConstraint = matcher.replaceAll(val).intern();
                hasParam = true;
            }

            matcher = paramPatterns[i].matcher(newTable);
            if (matcher.find()) {
                newTable = matcher.replaceAll(val).intern();
                hasParam = true;
            }

            matcher = paramPatterns[i].matcher(newTableAlias);
            if (matcher.find()) {
                newTableAlias = matcher.replaceAll(val).intern();
                hasParam = true;
            }

            matcher = paramPatterns[i].matcher(newType);
            if (matcher.find()) {
                newType = matcher.replaceAll(val).intern();
                hasParam = true;
            }
        }

        // A new instance is built by the constructor directly, so checkInput is not run again on
        // the substituted values, but the join and referred columns are derived again from the new
        // constraint and alias.
        if (hasParam) {
            return new TableJoin(newTable,  newTableAlias,  newType,  newConstraint);
        }

        // Returning the same object when nothing matched lets callers detect a change by reference
        // comparison.
        return this;
    }

	/** Create a TableJoin object. */
	public static TableJoin createTableJoin(String joinTable,
			String joinTableAlias, String joinType, String joinConstraint)
			throws IncorrectInputException {

		checkInput(joinTable, joinTableAlias, joinType, joinConstraint);

		return new TableJoin(joinTable, joinTableAlias, joinType,
				joinConstraint);
	}

	/**
	 * Check TableJoin input.
	 *
	 * @param joinTable The table to join in.
	 * @param joinTableAlias The table alias of the table to join in.
	 * @throws IncorrectInputException All user input errors are collected and
	 * 	returned together.
	 */
	public static void checkInput(String joinTable, String joinTableAlias,
			String type, String constraint) throws IncorrectInputException {

		// Every failing check adds a message and all of them are thrown together at the end, so
		// one call reports every input error at once.
		final List<Message> mList = new ArrayList<Message>();

		if (joinTable == null || joinTable.length() == 0) {
			final String s = "Missing table specification, i.e. a table name or a SQL for view creation.";
			mList.add(new Message(s, Message.Level.ERROR, "type"));
		}

		if (joinTableAlias == null || joinTableAlias.length() == 0) {
			final String s = "Missing join table' alias.";
			mList.add(new Message(s, Message.Level.ERROR, "type"));
		}

		if (type == null) {
			final String s = "Missing join type input.";
			mList.add(new Message(s, Message.Level.ERROR, "type"));
		} else {

			// Join must be one of the 3 pre-defined join types.
			if (!type.equals(JOIN_INNER) && !type.equals(JOIN_LEFT_OUTER)
					&& !type.equals(JOIN_RIGHT_OUTER)) {
				final String s = type
						+ " is not valid join type.\n"
						+ "join type = ["
						+ JOIN_INNER.toString()
						+ "|" + JOIN_LEFT_OUTER.toString()
						+ "|" + JOIN_RIGHT_OUTER.toString() + "].";
				mList.add(new Message(s, Message.Level.ERROR, "type"));
			}
		}

		// Runs even when the alias is missing; checkConstraint then skips its alias check and
		// tests only presence and format.
		final Message msg = checkConstraint(constraint, joinTableAlias);
		if (msg != null) {
			mList.add(msg);
		}

		if (mList.size() > 0) {
			throw new IncorrectInputException(mList.toArray(new Message[mList
					.size()]));
		}
	}

	/**
	 * @param constraint The join table constraint. In the format
	 *  tableAlias.column = tableAlias.column.
	 * @param referedJoinTableAlias The alias of the table to join in. If given,
	 *  it must appear in the constraint.
	 */
	private static Message checkConstraint(String constraint,
			String referedJoinTableAlias) {

		// Only the first failed check is reported, in the order null, format, alias presence.
		if (constraint == null) {
			final String s = "Missing join 'on' input.";
			return new Message(s, Message.Level.ERROR, "on");
		}

		if (!XMLConstants.JOIN_0N_PATTERN.matcher(constraint)
				.matches()) {

			final String s = "Incorrect join on format. Required format is alias1.column1 = alias2.column2: "
					+ constraint;
			return new Message(s, Message.Level.ERROR, "on");
		}

		// The alias counts as present when it is followed by a period anywhere in the constraint,
		// e.g. "b" matches "a.id = b.aid".
		if (referedJoinTableAlias != null
				&& !constraint.matches(".*" + referedJoinTableAlias + "\\..*")) {
			final String s = referedJoinTableAlias
					+ ": Table alias not found in the join constraint.\n"
					+ constraint;
			return new Message(s, Message.Level.ERROR, "on");
		}

		return null;
	}
}
