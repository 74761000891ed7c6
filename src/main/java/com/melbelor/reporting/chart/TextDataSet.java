/*
 * Supplies chart points from literal text in a dataSet element, one "x y" pair per line. The
 * constructor splits and filters the lines once. Each getData call resolves $n placeholders
 * against the runtime params, so the same text can yield different points.
 */
package com.melbelor.reporting.chart;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

class TextDataSet extends AbstractDataSet {
	private final String[][] fields;

	public TextDataSet(Element xmlEle, List<String[]> substParam) {
		super(xmlEle, substParam);

		String text = Util.getTextTrim(xmlEle, substParam);
		assert Util.getTextTrim(xmlEle, substParam) != null && Util.getTextTrim(xmlEle, substParam).length() > 0 : "TextDataSet is missing text: "
				+ getName();

		String[] lines = text.split("[\n\r]+");
		ArrayList<String[]> rows = new ArrayList<>(lines.length);
		for (String line : lines) {
			String[] vals = line.trim().split("\\s+");
			// A line with more or fewer than two tokens, including a blank line, is dropped
			// without a message.
			if (vals.length == 2) {
				vals[0] = vals[0].trim();
				vals[1] = vals[1].trim();
				if (vals[0].length() == 0 || vals[1].length() == 0) {
					System.err.println("Empty row found in graphdata");
				} else {
					rows.add(new String[] { vals[0], vals[1] });
				}
			}
		}

		fields = rows.toArray(new String[rows.size()][]);
	}

	@Override
	public List<double[]> getData(String[] params) {
		List<double[]> res = new ArrayList<>(fields.length);
		for (String[] vals : fields) {
			// A row that refers to a missing parameter or doesn't parse as a number is left out,
			// so the result can be shorter than fields.
			double[] xy = replaceDollarParams(vals, params);
			if (xy != null) {
				res.add(xy);
			}
		}
		return res;
	}

	private double[] replaceDollarParams(String[] vals, String[] params) {
		String orgVal = null;
		try {
			orgVal = vals[0];
			String val = Util.replaceParams(orgVal, params);
			// For example, "$1 3.5" with params {"2"} gives {2.0, 3.5}, while "$3 1" with only two
			// params returns null here.
			if (val == null)
				return null;
			double x = Double.parseDouble(val);

			orgVal = vals[1];
			val = Util.replaceParams(orgVal, params);
			if (val == null)
				return null;
			double y = Double.parseDouble(val);

			return new double[] { x, y };
		} catch (NumberFormatException e) {
			// orgVal shows which of the two values failed to parse.
			System.err.println("Bad number in TextDataSet: " + orgVal);
			return null;
		}
	}
}
