/*
 * TestNG tests that fix the expected results of StringHelper's substring counting, regex
 * replacement, quote-aware splitting, CSV splitting and camel-case formatting. The test methods
 * share no state. The checks use the Java assert keyword, so they can only fail when the JVM runs
 * with assertions enabled.
 */
package com.melbelor.utility;

import java.util.regex.Pattern;

import org.testng.annotations.Test;

public class StringHelperTest {

	@Test
	public void countStringTest() {
		// An empty search string gives zero, both for an empty text and for a non-empty one.
		assert StringHelper.countString("", "") == 0;
		assert StringHelper.countString("aaa", "") == 0;
		assert StringHelper.countString("", "s") == 0;
		assert StringHelper.countString("??", "?") == 2;
		assert StringHelper.countString("aaa?aaa?aaa", "?") == 2;

		// Matches do not overlap: "aaabab" has "aa" starting at indices 0 and 1, yet the expected
		// count is 1.
		assert StringHelper.countString("aaabab", "aa") == 1;
		assert StringHelper.countString("aaabab", "ab") == 2;
	}

	@Test
	public void replaceAllTest() {
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"abc",
				"abc").equals("abc");
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"aabcc",
				"abc").equals("aabcc");
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"abcc",
				"xyz").equals("xyzc");
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"aabc",
				"xyz").equals("axyz");
		// Replacement text is inserted literally: $, backslash, newline and $1 are not read as
		// Matcher replacement syntax, where $1 against a pattern without groups would fail.
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"aabc",
				"x$yz").equals("ax$yz");
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"aabc",
				"x\\yz").equals("ax\\yz");
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"aabc",
				"xy\nz").equals("axy\nz");
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"aabc",
				"x$1yz").equals("ax$1yz");
		// When nothing matches, the input comes back unchanged, even if the replacement holds $1.
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"xxx",
				"x$1yz").equals("xxx");
		assert StringHelper.replaceAll(
				Pattern.compile("abc"),
				"aabc",
				"x$v1yz").equals("ax$v1yz");

		// The Matcher overload is expected to give the same results as the Pattern form on the
		// same inputs.
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("abc"),
				"abc").equals("abc");
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("aabcc"),
				"abc").equals("aabcc");
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("abcc"),
				"xyz").equals("xyzc");
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("aabc"),
				"xyz").equals("axyz");
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("aabc"),
				"x$yz").equals("ax$yz");
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("aabc"),
				"x$1yz").equals("ax$1yz");
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("xxx"),
				"x$1yz").equals("xxx");
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("aabc"),
				"x$v1yz").equals("ax$v1yz");
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("aabc"),
				"x\\yz").equals("ax\\yz");
		assert StringHelper.replaceAll(
				Pattern.compile("abc").matcher("aabc"),
				"xy\nz").equals("axy\nz");
	}

	@Test
	public void splitStrTest() {
        // Quoted text stays one token: this command gives three, the first word, the second word
        // and the whole single-quoted part with its spaces and parentheses.
        String[] resArr = StringHelper.splitWithQuotes("ssh $appuser@$rescomp '(source $serverType/bin/degasCalcProp.csh;$MELBELOR_DIR/bin/sdfLoadDEGASProperties.pl -in $inFile -out $outFile -q quick -errMail $eMail)</dev/null>&~appuser/$serverType/tmp/DegasProps.log&'");
        assert resArr.length == 3;
		resArr = StringHelper.splitWithQuotes("abc def 'abd deg' \"abe def\" ezf");
        assert resArr.length == 5;
		resArr = StringHelper.splitWithQuotes("'abd deg' \"abe def\" ezf");
        assert resArr.length == 3;
		resArr = StringHelper.splitWithQuotes("'abd deg' \"abe def\"");
        assert resArr.length == 2;
		// Single quotes inside a double-quoted token do not split it, so the count stays three.
		resArr = StringHelper.splitWithQuotes("'abd deg' \"ab'e d'ef\" ezf");
        assert resArr.length == 3;
		resArr = StringHelper.splitWithQuotes("a-b@/\\c def 'a-b@=\\/-_d deg' \"ab/\\=-@&e def\" ez/\\=-@&f");
        assert resArr.length == 5;
        resArr = StringHelper.splitWithQuotes("'(abd deg)' \"abe def\" ezf");
        assert resArr.length == 3;
	}

	@Test
	public void splitCSVTest() {
		String[] resArr = StringHelper.splitCSV("a,b,c");
        assert resArr.length == 3;
		// Trailing commas yield empty fields, four for "a,b,c," and five for "a,b,c,,", unlike
		// String.split, which drops trailing empties.
		resArr = StringHelper.splitCSV("a,b,c,");
        assert resArr.length == 4;
		resArr = StringHelper.splitCSV("a,b,c,,");
        assert resArr.length == 5;
		// Spaces do not separate fields, and a quoted field counts as one.
		resArr = StringHelper.splitCSV("a b c,b,c");
        assert resArr.length == 3;
		resArr = StringHelper.splitCSV("\"a b c\",b,c");
        assert resArr.length == 3;
		resArr = StringHelper.splitCSV("\"a b c\",\"b c d\",c");
        assert resArr.length == 3;
		resArr = StringHelper.splitCSV("\"a b c\",b b c,c");
        assert resArr.length == 3;
		resArr = StringHelper.splitCSV("\"a b c\",b,\"c b c\"");
        assert resArr.length == 3;
	}

	@Test
	public void cammelCaseTest() {
		assert StringHelper.cammelCaseBeautifier(null) == null;
		assert StringHelper.cammelCaseBeautifier("").equals("");
        // A single letter comes back unchanged, while longer input gets its first letter
        // upper-cased and a space before each later capital, so "aB" becomes "A B".
        assert StringHelper.cammelCaseBeautifier("a").equals("a");
        assert StringHelper.cammelCaseBeautifier("ab").equals("Ab");
        assert StringHelper.cammelCaseBeautifier("aB").equals("A B");
        assert StringHelper.cammelCaseBeautifier("cammelCaseTest").equals("Cammel Case Test");
	}
}
