/*
 * Checks both condition parsers through CondFormatElement.createParser by feeding values on each
 * side of every threshold. The string parser compares case-insensitively, the numeric parser
 * compares parsed doubles, and empty or null input must return null. The checks use Java assert,
 * so they only fail when the JVM runs with assertions enabled.
 */
package com.melbelor.servlet.element.conditionalFormatting;

import org.testng.annotations.Test;

public class CondFormatTest {
	
	/**
	 * Three "<" conditions are paired with the first three colors. The fifth color is kept as the
	 * fall-through, so rgb(255,0,255), the fourth color, is never expected.
	 */
	private static final String STRGSettings ="cond=[\"<A\", \"<B\", \"<D\"];\ncolor=[\"rgb(255,0,0)\",\"rgb(254,255,20)\",\"rgb(100,100,100)\",\"rgb(255,0,255)\",\"rgb(0,255,0)\"];";
	private static final String NUMSettings ="cond=[\"<1\", \"<10\", \"<100\"];\ncolor=[\"rgb(255,0,0)\",\"rgb(254,255,20)\",\"rgb(100,100,100)\",\"rgb(255,0,255)\",\"rgb(0,255,0)\"];";
	
	@Test
	public void stringParserTest() {
		CondFormatParserInterface scfp = CondFormatElement.createParser(CondFormatElement.ValueType.STRING, STRGSettings );
		// "A".compareToIgnoreCase("0") is positive because 'A' sorts after '0', so the first
		// condition matches and the first color is returned.
		String c = scfp.getColor("0");
		assert( "rgb(255,0,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(255,0,0)", c );
		c = scfp.getColor("A");
		assert( "rgb(254,255,20)".equals(c) ) : String.format("expected: %s got: %s", "rgb(254,255,20)", c );
		c = scfp.getColor("B");
		assert( "rgb(100,100,100)".equals(c) ) : String.format("expected: %s got: %s", "rgb(100,100,100)", c );
		c = scfp.getColor("C");
		assert( "rgb(100,100,100)".equals(c) ) : String.format("expected: %s got: %s", "rgb(100,100,100)", c );
		// "D" is not below any of A, B or D, so the loop ends without a match and the fifth color
		// is returned.
		c = scfp.getColor("D");
		assert( "rgb(0,255,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(0,255,0)", c );
		c = scfp.getColor("E");
		assert( "rgb(0,255,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(0,255,0)", c );
		c = scfp.getColor("");
		assert( c == null ) : String.format("expected: null got: %s",  c );
		c = scfp.getColor(null);
		assert( c == null ) : String.format("expected: null got: %s",  c );
	}
	
	@Test
	public void numParserTest() {
		CondFormatParserInterface scfp = CondFormatElement.createParser(CondFormatElement.ValueType.NUMERIC, NUMSettings );
		String c = scfp.getColor("0");
		assert( "rgb(255,0,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(255,0,0)", c );
		c = scfp.getColor("0.5");
		assert( "rgb(255,0,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(255,0,0)", c );
		c = scfp.getColor("1");
		assert( "rgb(254,255,20)".equals(c) ) : String.format("expected: %s got: %s", "rgb(254,255,20)", c );
		c = scfp.getColor("1.5");
		assert( "rgb(254,255,20)".equals(c) ) : String.format("expected: %s got: %s", "rgb(254,255,20)", c );
		c = scfp.getColor("10");
		assert( "rgb(100,100,100)".equals(c) ) : String.format("expected: %s got: %s", "rgb(100,100,100)", c );
		c = scfp.getColor("20");
		assert( "rgb(100,100,100)".equals(c) ) : String.format("expected: %s got: %s", "rgb(100,100,100)", c );
		c = scfp.getColor("100");
		assert( "rgb(0,255,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(0,255,0)", c );
		c = scfp.getColor("1000");
		assert( "rgb(0,255,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(0,255,0)", c );

		//now try some weird value for NUMERIC
		c = scfp.getColor( Double.toString( Double.MAX_VALUE ));
		assert( "rgb(0,255,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(0,255,0)", c );
		c = scfp.getColor( Double.toString( Double.POSITIVE_INFINITY ));
		assert( "rgb(0,255,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(0,255,0)", c );
		// Every comparison with NaN is false, so "NaN" passes all thresholds and gets the
		// fall-through color.
		c = scfp.getColor( Double.toString( Double.NaN ));
		assert( "rgb(0,255,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(0,255,0)", c );
		// "-Infinity" parses to a value below 1, so the first condition matches.
		c = scfp.getColor( Double.toString( Double.NEGATIVE_INFINITY ));
		assert( "rgb(255,0,0)".equals(c) ) : String.format("expected: %s got: %s", "rgb(255,0,0)", c );
		
		// Empty and null input return null before any parsing, so no NumberFormatException occurs.
		c = scfp.getColor("");
		assert( c == null ) : String.format("expected: null got: %s",  c );
		c = scfp.getColor(null);
		assert( c == null ) : String.format("expected: null got: %s",  c );
	}
}
