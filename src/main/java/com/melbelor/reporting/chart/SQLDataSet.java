/*
 * Supplies chart points from an SQL statement defined in a dataSet element. The element's "params"
 * attribute picks, by one-based position, which runtime parameters are bound to the statement. The
 * first two columns of each result row become an x, y pair.
 */
package com.melbelor.reporting.chart;

import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

class SQLDataSet extends AbstractDataSet {
	private final GraphSQLQuery query;

	/**
	 * SQL data set. The "params" attribute holds a space separated list of
	 * one-based parameter indexes.
	 */
	public SQLDataSet(Element xmlEle, List<String[]> substParam) {
		super(xmlEle, substParam);
		SQLStatement sqlStmt = SQLStatement.createStatment(xmlEle);

		// Data set
		assert Util.getTextTrim(xmlEle, substParam) != null && Util.getTextTrim(xmlEle, substParam).length() > 0 : "SQLSataSet is missing sql: "
				+ getName();

		// Compute param indexes
		String paramIdxes = Util.getAttributeValue(xmlEle, "params", substParam);
		query = new GraphSQLQuery(sqlStmt, paramIdxes);
	}

	@Override
	public List<double[]> getData(String[] params) {
		// Compute parameters to send to query
		int[] paramIndexes = query.getParamIndexes();
		String[] queryParams = new String[paramIndexes.length];
		for (int j = 0; j < paramIndexes.length; j++) {
			// For example, runtime params {"a","b","c"} with params="3 1" bind {"c","a"}.
			queryParams[j] = params[paramIndexes[j] - 1];
		}

		Selecter sel = Selecter.factory(query.getSql());
		List<double[]> vals = new ArrayList<>(20);
		sel.select((Object[]) queryParams);
		while (sel.hasNext()) {
			double point[] = new double[2];
			Record r = sel.next();
			// A row where either column is null is skipped rather than plotted at zero.
			if (r.getString(0) != null && r.getString(1) != null) {
				point[0] = r.getDouble(0);
				point[1] = r.getDouble(1);
				vals.add(point);
			}
		}
		sel.close();

		return vals;
	}
}
