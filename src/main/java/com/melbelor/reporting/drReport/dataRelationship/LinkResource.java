/*
 * Holds a hyperlink read from a LINK element: an href, display content and a target window.
 * Construction resolves the server placeholders in the href. It also records each column
 * placeholder found in href and content, keyed by the matched text, with its column number.
 * replaceParameters substitutes report parameter values and returns a new instance only when
 * something matched. getHref and getContent then fill the column placeholders from one row of
 * values.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.Settings;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class LinkResource extends Resource {
	private final String href;
	private final String target;
	private final String content;
	private final Map<String, Integer> colParamMap;

	private static final Pattern SERVLETContext_Pat = Pattern.compile("#SERVLET_CONTEXT#");
	private static final Pattern SERVLETBase_Pat = Pattern.compile("#SERVLET_BASE#");
	private static final Pattern SERVER_Pat = Pattern.compile("#SERVER#");
	/**
	 * The web server base is URL-encoded once at class load, so #SERVER# is inserted in encoded
	 * form while the servlet context and base go in unencoded; a missing UTF-8 charset is treated
	 * as fatal.
	 */
	private static final String ENCODEDWebServer;

	static {
		try {
			ENCODEDWebServer = URLEncoder.encode(Settings.WEBSERVER_BASE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error(e);
		}
	}

	LinkResource(Element linkEle) throws IncorrectInputException {
		super(XMLConstants.ResourceType.LINK);
		colParamMap = new HashMap<String, Integer>();
		// read href
		String tmp = linkEle.getAttributeValue("href");
		if (tmp == null || tmp.length() == 0) {
			String s = "Missing HREF specification in the LINK element.";
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
		}
		tmp = SERVLETContext_Pat.matcher(tmp).replaceAll(Settings.SERVLET_CONTEXT);
		tmp = SERVER_Pat.matcher(tmp).replaceAll(ENCODEDWebServer);
		href = SERVLETBase_Pat.matcher(tmp).replaceAll(Settings.SERVLET_BASE);
		// Each distinct placeholder text is stored once, with the integer from its first capturing
		// group; a repeated placeholder keeps its first entry.
		Matcher m = COL_PH.matcher(href);
		while (m.find()) {
			if (!colParamMap.containsKey(m.group())) {
				colParamMap.put(m.group(), new Integer(m.group(1)));
			}
		}
		// read target
		String val = linkEle.getAttributeValue("target");
		if (val == null || val.length() == 0) {
			// An absent or empty target falls back to "link", and the target is never scanned for
			// column placeholders.
			val = "link";
		}
		target = val;
		// read content
		val = linkEle.getAttributeValue("content");
		if (val == null || val.length() == 0) {
			// The default content holds no placeholders, so only supplied content is scanned.
			content = "link";
		} else {
			content = val;
			m = COL_PH.matcher(content);
			while (m.find()) {
				if (!colParamMap.containsKey(m.group())) {
					colParamMap.put(m.group(), new Integer(m.group(1)));
				}
			}
		}
	}

	private LinkResource(String newHRef, String newContent, String newTarget, Map<String, Integer> colParamMap) {
		super(XMLConstants.ResourceType.LINK);
		this.href = newHRef;
		this.content = newContent;
		this.target = newTarget;
		this.colParamMap = colParamMap;
	}

	@Override
	public LinkResource replaceParameters(Pattern[] paramPatterns, Map<String, String> nameValueMap) throws IncorrectInputException {
		String newHRef = href;
		String newContent = content;
		String newTarget = target;
		boolean hasParam = false;
		for (int i = 0; i < paramPatterns.length; i++) {
			// The pattern's source text is the key for its value; each pattern is applied to href,
			// content and target in turn, and any match marks the result as changed.
			String val = nameValueMap.get(paramPatterns[i].pattern());
			Matcher matcher = paramPatterns[i].matcher(newHRef);
			if (matcher.find()) {
				newHRef = matcher.replaceAll(Matcher.quoteReplacement(val)).intern();
				hasParam = true;
			}
			matcher = paramPatterns[i].matcher(newContent);
			if (matcher.find()) {
				newContent = matcher.replaceAll(Matcher.quoteReplacement(val)).intern();
				hasParam = true;
			}
			matcher = paramPatterns[i].matcher(newTarget);
			if (matcher.find()) {
				newTarget = matcher.replaceAll(Matcher.quoteReplacement(val)).intern();
				hasParam = true;
			}
		}
		// Emptiness is checked only after substitution, because an empty parameter value can blank
		// the href or content; an empty target is allowed. The copy shares this instance's
		// colParamMap.
		if (hasParam) {
			assert (newHRef != null && newContent != null) : "Should have been checked before.";
			if (newHRef.length() == 0) {
				throw new IncorrectInputException(new Message("Href is empty in linkResource!", Message.Level.ERROR, this));
			}
			if (newContent.length() == 0) {
				throw new IncorrectInputException(new Message("Content is empty in linkResource!", Message.Level.ERROR, this));
			}
			return new LinkResource(newHRef, newContent, newTarget, colParamMap);
		}
		// No pattern matched, so the unchanged instance is returned instead of a copy.
		return this;
	}

	public String getTarget() {
		return target;
	}

	public String getHref(String[] values) {
		return compileText(href, values);
	}

	public String getContent(String[] values) {
		if (content == null) {
			return null;
		}
		return compileText(content, values);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("LinkResource %s href=%s target=%s\n", content, href, target));
		return sb.toString();
	}

	private String compileText(String text, String[] values) {
		String outText = text;
		String[] phs = colParamMap.keySet().toArray(new String[colParamMap.size()]);
		for (String ph : phs) {
			int colNo = colParamMap.get(ph).intValue();
			// Column numbers are 1-based: a placeholder for column 2 is replaced by values[1], and
			// if only one value is supplied it stays in the text unchanged.
			if (colNo <= values.length) {
				outText = outText.replaceAll(ph, Matcher.quoteReplacement(values[colNo - 1]));
			}
		}
		return outText;
	}

}
