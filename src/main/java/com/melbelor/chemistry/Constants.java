package com.melbelor.chemistry;

import java.util.regex.Pattern;

final public class Constants {
	/**
	 * Matches the counts line of EMPTY_MOLFILE: thirty zero or space characters, then "999 V2000".
	 */
	final public static Pattern EMPTY_MOLFILE_PATTERN = Pattern.compile("[0 ]{30}999 V2000");
	/**Empty simple mol file.
	 * Attention: needs three preceding new lines and exactly 3 characters per zero */
	final  public static String EMPTY_MOLFILE = "\n\n\n"+
			"  0  0  0  0  0  0  0  0  0  0999 V2000\n"+
			"M  END";
}
