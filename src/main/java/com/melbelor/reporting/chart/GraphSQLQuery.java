package com.melbelor.reporting.chart;

import com.melbelor.io.dataAccess.SQLStatement;

/**
 * Pairs a statement with the one-based positions of the caller parameters it takes.
 */
class GraphSQLQuery {
	private final int[] paramIndexes;
	private final SQLStatement sql;

	/**
	 * 
	 * @param paramIndexes
	 *            index for the argument in the sql when used as parameter to
	 *            the statement. 1 is first argument
	 */
	public GraphSQLQuery(SQLStatement sql, String paramIndexes) {
		// Compute param indexes
		String[] pIndexes = paramIndexes == null || paramIndexes.trim().isEmpty() ? new String[0]
				: paramIndexes.trim().split(" +");
		// " 2  1 " gives {2, 1}; null or blank gives none, and a non-integer token throws
		// NumberFormatException.
		int[] iParamIdxes = new int[pIndexes.length];
		for (int i = 0; i < pIndexes.length; i++) {
			iParamIdxes[i] = Integer.parseInt(pIndexes[i]);
		}
		this.paramIndexes = iParamIdxes;
		this.sql = sql;
	}

	public int[] getParamIndexes() {
		return paramIndexes;
	}

	public SQLStatement getSql() {
		return sql;
	}
}
