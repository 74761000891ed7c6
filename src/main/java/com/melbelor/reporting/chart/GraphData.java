/*
 * Builds an immutable chart description from an XML element: the graph type, a fixed title or an
 * SQL statement that yields one, per-axis scale settings and a list of data sets. Every attribute
 * and text read goes through Util with the substitution pairs in substParam, so those replacements
 * happen once at load time. The runtime params later passed to getTitle and getData pick query
 * arguments by one-based position. Axis settings live in arrays indexed by AxisType.getAxisNumber,
 * and each per-data-set call is delegated to the DataSet at the given index.
 */
package com.melbelor.reporting.chart;

import com.melbelor.io.dataAccess.SQLStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class GraphData implements GraphDataInterface {
	private final String id;
	private final String graphType;
	private final String title;
	private final DataSet[] dataSets;
	private final GraphSQLQuery titleQuery;
	private final String[] axisMode;
	private final String[] axisLabel;
	private final boolean[] axisIncludes0;
	private final double[][] axisRange;

	public GraphData(Element xml, List<String[]> substParam) {
		// The id comes from the element's own "id" attribute, after substitution.
		this(xml, Util.getAttributeValue(xml, "id", substParam), substParam);
	}

	public GraphData(Element xmlEle, String id, List<String[]> substParam) {
		Element xml;
		this.id = id;

		String tmp = Util.getAttributeValue(xmlEle, "type", substParam);
		assert "scatter".equals(tmp) || "box".equals(tmp) || "bar".equals(tmp) : "Unknown graph type " + tmp;
		graphType = tmp;

		int nAxisTypes = AxisType.values().length;
		axisMode = new String[nAxisTypes];
		axisLabel = new String[nAxisTypes];
		axisIncludes0 = new boolean[nAxisTypes];
		// Each axis gets a [min, max] pair that stays at 0, 0 unless a range attribute is given.
		axisRange = new double[nAxisTypes][2];

		// Title
		tmp = Util.getAttributeValue(xmlEle, "title", substParam);
		// A missing title becomes the empty string, which getTitle(String[]) reads as "use
		// titleSql instead".
		if (tmp == null) {
			tmp = "";
		}
		title = tmp;

		tmp = Util.getChildTextTrim(xmlEle, "titleSql", substParam);
		if (tmp != null) {
			Element titXml = xmlEle.getChild("titleSql");
			// Space-separated one-based indexes into the runtime params, e.g. "2" binds params[1]
			// as the query's only argument.
			String pIdxes = Util.getAttributeValue(titXml, "params", substParam);
			SQLStatement stmt = SQLStatement.createStatment(titXml);
			titleQuery = new GraphSQLQuery(stmt, pIdxes);
		} else {
			titleQuery = null;
		}

		// Axis info
		int nAxis = 0;
		// Slots are filled in declaration order, which matches the getAxisNumber values the
		// getters use (XAXIS 0, YAXIS 1).
		for (AxisType aType : AxisType.values()) {
			tmp = Util.getAttributeValue(xmlEle, aType.getIsLogName(), substParam);
			boolean isLog = false;
			// For XAXIS the attribute is "isXLog", and only "y" in either case turns on log scale.
			if ("y".equalsIgnoreCase(tmp)) {
				isLog = true;
			}
			tmp = Util.getAttributeValue(xmlEle, aType.getRangeName(), substParam);
			if (tmp != null) {
				axisMode[nAxis] = isLog ? AXIS_MODE_LOG_RANGE : AXIS_MODE_LINEAR_RANGE;
				// For example, xRange="0  100" splits into "0" and "100", giving mode linearRange
				// with range {0.0, 100.0}; a non-numeric value raises Error.
				String[] tmps = tmp.split(" +");
				try {
					axisRange[nAxis][0] = Double.parseDouble(tmps[0]);
					axisRange[nAxis][1] = Double.parseDouble(tmps[1]);
				} catch (NumberFormatException e) {
					throw new Error("Bad range for axis: " + tmp);
				}
			} else {
				axisMode[nAxis] = isLog ? AXIS_MODE_LOG : AXIS_MODE_LINEAR;
			}
			tmp = Util.getAttributeValue(xmlEle, aType.getZeroIncludedName(), substParam);
			// Zero is included by default, and only "n" in either case turns it off.
			axisIncludes0[nAxis] = true;
			if ("n".equalsIgnoreCase(tmp)) {
				axisIncludes0[nAxis] = false;
			}
			tmp = Util.getAttributeValue(xmlEle, aType.getLabelName(), substParam);
			if (tmp == null) {
				tmp = "";
			}
			axisLabel[nAxis] = tmp;

			nAxis++;
		}

		// Data set
		List<DataSet> dataSetList = new ArrayList<>();
		Iterator<Element> dataSetIt = xmlEle.getChildren("dataSet").iterator();
		while (dataSetIt.hasNext()) {
			xml = dataSetIt.next();
			dataSetList.add(AbstractDataSet.createDataSet(xml, substParam));
		}
		// Data sets keep the document order of the dataSet children, and that order is the index
		// every per-set getter uses.
		dataSets = dataSetList.toArray(new DataSet[dataSetList.size()]);

		assert dataSets.length > 0 : "No dataset for GraphData";
	}

	public String getId() {
		return id;
	}

	@Override
	public String getGraphType() {
		return graphType;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getNDataSets() {
		return dataSets.length;
	}

	@Override
	public String getSetName(int i) {
		return dataSets[i].getName();
	}

	@Override
	public List<double[]> getData(int dataSetIndx, String[] params) {
		return dataSets[dataSetIndx].getData(params);
	}

	@Override
	public String getTitle(String[] params) {

		String tit = getTitle();
		SQLStatement titleSQL = getTitleSql();

		// A non-empty static title wins, so the SQL runs only when no title attribute was set and
		// titleSql exists, and then on every call.
		if (tit.equals("") && titleSQL != null) {
			int[] paramIndexes = titleQuery.getParamIndexes();
			String[] queryParams = new String[paramIndexes.length];
			for (int j = 0; j < paramIndexes.length; j++) {
				// The stored indexes are one-based, hence the minus one.
				queryParams[j] = params[paramIndexes[j] - 1];
			}
			tit = titleSQL.selectSingleValue((Object[]) queryParams).getStrg();
		}
		return tit;
	}

	private SQLStatement getTitleSql() {
		if (titleQuery == null)
			return null;
		return titleQuery.getSql();
	}

	@Override
	public boolean isConnected(int dataSet) {
		return dataSets[dataSet].isConnected();
	}

	@Override
	public boolean showMarks(int dataSet) {
		return dataSets[dataSet].showMarks();
	}

	@Override
	public String getLabel(AxisType axis) {
		return axisLabel[axis.getAxisNumber()];
	}

	@Override
	public String getAxisMode(AxisType axis) {
		return axisMode[axis.getAxisNumber()];
	}

	@Override
	public double[] getAxisRange(AxisType axis) {
		return axisRange[axis.getAxisNumber()];
	}

	@Override
	public boolean getAxisIncludes0(AxisType axis) {
		return axisIncludes0[axis.getAxisNumber()];
	}
}
