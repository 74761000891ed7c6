/*
 * Exercises StringTemplate on the conditional-formatting page resource and on a small inline
 * template. Block output is built as a tree of Replacement objects: each registerChildReplacement
 * call adds one more copy of a block, and addChildReplacement fills a marker inside that copy.
 * generateString then renders the template from that tree.
 */
package com.melbelor.utility.stringTemplate;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import com.melbelor.utility.exception.IncorrectInputException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import org.testng.annotations.Test;

public class StringTemplateTest {

	private static final String PAGE = "/com/melbelor/servlet/element/conditionalFormatting/CondFormat.html";

	@Test
	public void rendersCondFormatPage() throws Exception {
		StringTemplate page;
		try (InputStream in = StringTemplateTest.class.getResourceAsStream(PAGE)) {
			page = new StringTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Keeps the nested block's own text so it can be matched later, because the second element
		// leaves this block unreplaced and shows this default text.
		String settings = page.getSubTemplate("#defaultSettings#");
		assertTrue(settings.startsWith("cond=["));

		// repeated block #elementTemplate#, its nested block #defaultSettings# replaced once, left once
		Replacement r = page.createTemplateReplacement();
		Replacement e = r.registerChildReplacement("#elementTemplate#");
		e.addChildReplacement("#name#", "font");
		e.addChildReplacement("#valueType#", "NUMERIC");
		e.addChildReplacement("#defaultSettings#", "value='x'");
		e = r.registerChildReplacement("#elementTemplate#");
		e.addChildReplacement("#name#", "bg");
		e.addChildReplacement("#valueType#", "STRING");
		String html = page.generateString(r);
		// Each [^#]* gap makes sure no marker is left over, and Pattern.quote keeps the settings
		// text from being read as regex syntax.
		assertTrue(html.matches("(?s)<!--[^#]*-->\n<div class='condFormat'>[^#]*"
				+ "name='font' id='font' data-type='NUMERIC' value='x' onchange[^#]*</div>"
				+ "<div class='condFormat'>[^#]*name='bg' id='bg' data-type='STRING' "
				+ Pattern.quote(settings) + " onchange[^#]*</div>\n"), html);

		// fixed replacement of a block, then a sub-template as CondFormatElement does
		StringTemplate fixed = new StringTemplate(page, Map.of("#defaultSettings#", "value='d'"));
		// The Map constructor writes the fixed value into the template text itself, so any
		// sub-template taken from it already holds value='d'.
		assertFalse(fixed.getTemplateText().contains("#defaultSettings#"));
		StringTemplate element = new StringTemplate(fixed.getSubTemplate("#elementTemplate#"));
		e = element.createTemplateReplacement();
		e.addChildReplacement("#name#", "n");
		e.addChildReplacement("#valueType#", "STRING");
		assertTrue(element.generateString(e).contains("name='n' id='n' data-type='STRING' value='d' onchange"));
	}

	@Test
	public void rules() throws Exception {
		StringTemplate t = new StringTemplate("#a# #b# <#row#>#c#</#row#>");
		Replacement r = t.createTemplateReplacement();
		// Gives false because #c# lies only inside the row block, not at the top level of the
		// template.
		assertFalse(r.addChildReplacement("#c#", "x"));
		r.addChildReplacement("#a#", "1");
		r.addChildReplacement("#a#", "2");
		// Two values for one marker are joined as "12". The unfilled #b# is left as it is, and the
		// row block, with no copy registered, leaves just its inner #c#.
		assertEquals(t.generateString(r), "12 #b# #c#");
		r.registerChildReplacement("#row#");
		// A row copy registered without a value for #c# makes rendering throw.
		assertThrows(IncorrectInputException.class, () -> t.generateString(r));
	}
}
