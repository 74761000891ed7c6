package com.melbelor.reporting.chart;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

class Util {
	private Util() {
	}

	/**
	 * Matches "$" plus digits, e.g. "$12" refers to params[11].
	 */
	private static final Pattern findParamPat = Pattern.compile("\\$(\\d+)");

	/**
	 * Replaces all occurrences of a dollar sign followed by a number with the
	 * parameter that has that number as index. The number is one based. If
	 * the index is beyond the given parameters, null is returned.
	 */
	static String replaceParams(String txt, String[] params) {
		Matcher mat = findParamPat.matcher(txt);
		StringBuffer sb = new StringBuffer(txt.length() + 10);
		while (mat.find()) {
			int paramIdx = Integer.parseInt(mat.group(1));
			paramIdx--; // the arrays are zero-indexed
			if (paramIdx >= params.length) {
				return null;
			}
			// The parameter is a replacement string, so "$" or "\" inside it are read as group
			// references or escapes.
			mat.appendReplacement(sb, params[paramIdx]);
		}
		mat.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Each pair is a regex and its replacement, applied in list order, so later pairs see earlier
	 * results.
	 */
	static final String substituteParams(String val, List<String[]> param) {
		if (val == null) {
			return val;
		}
		for (int i = 0; i < param.size(); i++) {
			String[] p = param.get(i);
			val = val.replaceAll(p[0], p[1]);
		}
		return val;
	}

	static final String getAttributeValue(Element e, String aName, List<String[]> param) {
		String val = e.getAttributeValue(aName);
		if (val != null) {
			val = substituteParams(val, param).intern();
		}
		return val;
	}

	static final String getChildTextTrim(Element e, String cName, List<String[]> param) {
		String val = e.getChildTextTrim(cName);
		if (val != null) {
			// Trimmed again because a substitution can add whitespace at the ends.
			val = substituteParams(val, param).trim().intern();
		}
		return val;
	}

	static final String getTextTrim(Element e, List<String[]> param) {
		String val = e.getTextTrim();
		if (val != null) {
			val = substituteParams(val, param).trim().intern();
		}
		return val;
	}
}
