package com.melbelor.utility.stringTemplate;

import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text template with parameters, filled through a {@link Replacement}.
 * <p>
 * Syntax of the template text:
 * <ul>
 * <li>A <b>token</b> is <code>#name#</code>, the name made of letters, digits and
 * <code>_</code>. Parameter names include their hashes: <code>"#name#"</code>.
 * <li>A <b>block</b> is <code>&lt;#name#&gt;</code> content <code>&lt;/#name#&gt;</code>.
 * Blocks may nest. The tokens and blocks of the content are the child parameters of the block,
 * the others the child parameters of the level around it.
 * </ul>
 * Rendering ({@link #generateString(Replacement)}):
 * <ul>
 * <li>a token is replaced by the concatenation of the values added for it; a token given no
 * replacement stays in the output as it is;
 * <li>a block is replaced by its replacements one after the other: a String value replaces the
 * whole block (<code>""</code> removes it), a registered replacement renders the content once
 * with that replacement's children (so rows repeat);
 * <li>a block given no replacement is rendered once with its own content, its markers removed;
 * <li>a registered block that gets no children is an input error.
 * </ul>
 * Fixed replacements given to a constructor are applied first, as literal text replacements; a
 * key that names a block replaces the whole block. {@link #getSubTemplate(String)} returns the raw
 * content of a block.
 * <p>
 * Example: <code>&lt;h1&gt;#title#&lt;/h1&gt;&lt;#row#&gt;&lt;p&gt;#text#&lt;/p&gt;&lt;/#row#&gt;</code>
 * has the top level parameters <code>#title#</code> and <code>#row#</code>, the latter with
 * the child parameter <code>#text#</code>.
 */
public class StringTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Block start (group 2), block end (group 1 is "/", group 2) or token (group 3). */
	private static final Pattern MARK = Pattern.compile("<(/?)(#\\w+#)>|(#\\w+#)");

	/** The text after the fixed replacements. */
	private final String text;

	/** The parsed text. */
	private final List<Part> parts;

	/** The parameter of the whole template. */
	private final Parameter root;

	/**
	 * A piece of the parsed template: literal text ({@code name} is {@code null}), a token
	 * ({@code parts} is {@code null}) or a block ({@code text} is its raw content).
	 */
	private static class Part implements Serializable {
		private static final long serialVersionUID = 1L;
		final String name;
		final String text;
		final List<Part> parts;

		Part(String name, String text, List<Part> parts) {
			this.name = name;
			this.text = text;
			this.parts = parts;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param text
	 *            the template text
	 * @throws IllegalArgumentException
	 *             if a block is not closed or an end marker has no start marker
	 */
	public StringTemplate(String text) {
		this(text, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param text
	 *            the template text
	 * @param fixed
	 *            the fixed replacements, applied first, may be null
	 * @throws IllegalArgumentException
	 *             if a block is not closed or an end marker has no start marker
	 */
	public StringTemplate(String text, Map<String, String> fixed) {
		if (fixed != null) {
			for (Map.Entry<String, String> e : fixed.entrySet()) {
				String key = e.getKey();
				String block = Pattern.quote('<' + key + '>') + ".*?" + Pattern.quote("</" + key + '>');
				text = Pattern.compile(block, Pattern.DOTALL).matcher(text)
						.replaceAll(Matcher.quoteReplacement(e.getValue()));
				text = text.replace(key, e.getValue());
			}
		}
		this.text = text;
		parts = parse(text, MARK.matcher(text), new int[1], null);
		root = new Parameter("#TEMPLATE#", null, parameters(parts));
	}

	/**
	 * Constructor: a template from the text of another one.
	 * 
	 * @param source
	 *            the template whose text is used
	 * @param fixed
	 *            the fixed replacements, applied first, may be null
	 */
	public StringTemplate(StringTemplate source, Map<String, String> fixed) {
		this(source.getTemplateText(), fixed);
	}

	/**
	 * Parses the text up to the end marker of {@code block}.
	 * 
	 * @param text
	 *            the template text
	 * @param m
	 *            the matcher of the markers in {@code text}
	 * @param pos
	 *            the end of the text parsed so far
	 * @param block
	 *            the name of the enclosing block or {@code null}
	 * @return the parts
	 */
	private static List<Part> parse(String text, Matcher m, int[] pos, String block) {
		List<Part> parts = new ArrayList<Part>();
		while (m.find()) {
			if (m.start() > pos[0]) {
				parts.add(new Part(null, text.substring(pos[0], m.start()), null));
			}
			pos[0] = m.end();
			String name = m.group(2);
			if (m.group(3) != null) {
				parts.add(new Part(m.group(3), null, null));
			} else if (m.group(1).length() == 0) {
				int start = m.end();
				List<Part> inner = parse(text, m, pos, name);
				parts.add(new Part(name, text.substring(start, m.start()), inner));
			} else if (name.equals(block)) {
				return parts;
			} else {
				throw new IllegalArgumentException("Unexpected " + m.group() + " at " + m.start());
			}
		}
		if (block != null) {
			throw new IllegalArgumentException("Unclosed block " + block);
		}
		if (pos[0] < text.length()) {
			parts.add(new Part(null, text.substring(pos[0]), null));
		}
		return parts;
	}

	/**
	 * Creates the parameters of a level, one per name.
	 * 
	 * @param parts
	 *            the parts of the level
	 * @return the parameters
	 */
	private static Parameter[] parameters(List<Part> parts) {
		Map<String, List<Part>> names = new LinkedHashMap<String, List<Part>>();
		for (Part p : parts) {
			if (p.name != null) {
				if (!names.containsKey(p.name)) {
					names.put(p.name, new ArrayList<Part>());
				}
				if (p.parts != null) {
					names.get(p.name).addAll(p.parts);
				}
			}
		}
		List<Parameter> params = new ArrayList<Parameter>(names.size());
		for (Map.Entry<String, List<Part>> e : names.entrySet()) {
			params.add(new Parameter(e.getKey(), null, parameters(e.getValue())));
		}
		return params.toArray(new Parameter[params.size()]);
	}

	/**
	 * Creates the replacement of the whole template; its child parameters are the template's
	 * top level parameters.
	 * 
	 * @return the root replacement
	 */
	public Replacement createTemplateReplacement() {
		return new Replacement(root);
	}

	/**
	 * Validates the replacement and renders the template.
	 * 
	 * @param replacement
	 *            the replacement created by {@link #createTemplateReplacement()}
	 * @return the rendered text
	 * @throws IncorrectInputException
	 *             if the replacement is not valid
	 */
	public String generateString(Replacement replacement) throws IncorrectInputException {
		replacement.validateInputs();
		StringBuilder sb = new StringBuilder(text.length() * 2);
		render(parts, replacement, sb);
		return sb.toString();
	}

	/**
	 * Renders the parts with the replacement.
	 * 
	 * @param parts
	 *            the parts
	 * @param r
	 *            the replacement, may be {@code null}
	 * @param sb
	 *            the output
	 */
	private static void render(List<Part> parts, Replacement r, StringBuilder sb) {
		for (Part p : parts) {
			List<Replacement> reps = find(r, p.name);
			if (p.name == null) {
				sb.append(p.text);
			} else if (reps == null) {
				if (p.parts == null) {
					sb.append(p.name);
				} else {
					render(p.parts, null, sb);
				}
			} else {
				for (Replacement c : reps) {
					if (c.hasValue()) {
						sb.append(c.getValue());
					} else if (p.parts != null) {
						render(p.parts, c, sb);
					}
				}
			}
		}
	}

	/**
	 * Returns the replacements of the child parameter {@code name}.
	 * 
	 * @param r
	 *            the replacement, may be {@code null}
	 * @param name
	 *            the child parameter name, may be {@code null}
	 * @return the replacements or {@code null}
	 */
	private static List<Replacement> find(Replacement r, String name) {
		if (r == null || name == null || r.getReplacement() == null) {
			return null;
		}
		for (List<Replacement> l : r.getReplacement()) {
			if (l != null && l.size() > 0 && name.equals(l.get(0).getParameterName())) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Returns the raw content of the first block named {@code name}.
	 * 
	 * @param name
	 *            the block name, with hashes
	 * @return the content or {@code null} if there is no such block
	 */
	public String getSubTemplate(String name) {
		return subTemplate(parts, name);
	}

	private static String subTemplate(List<Part> parts, String name) {
		for (Part p : parts) {
			if (p.parts != null) {
				if (p.name.equals(name)) {
					return p.text;
				}
				String s = subTemplate(p.parts, name);
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the template text after the fixed replacements.
	 * 
	 * @return the text
	 */
	public String getTemplateText() {
		return text;
	}
}
