package com.melbelor.servlet.element.conditionalFormatting;

import com.melbelor.utility.StringHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Parser class that assumes that the string expression for the conditions are ordered in List;
 *  the first matching condition determines the color.
 */
public class StringCondFormatParser implements CondFormatParserInterface {
	
	protected final String[] condition;
	protected final String[] color;
	
	private final int nCond;
	
	/**
	 * A fifth color is the fallback for values that match no condition, but only when exactly this
	 * many colors are given.
	 */
	protected static final int MAXColors = 5;
	protected static final String DEFAULTColor = "#FFFFFF";
	/**
	 * This is a regular expression pattern to retrieve the conditions from our configString.
	 */
	private static final Pattern CONDPat  = Pattern.compile( "cond=\\[(.*?)];\\s*($|color=)" );
	
	/**
	 * This is a regular expression pattern to retrieve the colors for the conditions from our configString.
	 */
	private static final Pattern COLORPat = Pattern.compile( "color=\\[(.*?)];\\s*($|cond=)" );
	
	/**
	 * create a new conditional format parser object
	 * 
	 * @param settings
	 */
	StringCondFormatParser( String settings ) {
		String condStr = "";
		Matcher mat = CONDPat.matcher( settings );
		if ( mat.find() )
			condStr = mat.group( 1 );
		String[] conds = StringHelper.splitCSV( condStr );
		String colorStr = "";
		mat = COLORPat.matcher( settings );
		if ( mat.find() )
			colorStr = mat.group( 1 );
		String[] clrs = StringHelper.splitCSV( colorStr );
		int newIdx = 0;
		for( int i=0; i < conds.length && i < clrs.length; ++i ) {
			conds[i] = conds[i].trim();
			// A pair is kept only if its condition has a character after the leading < and its
			// color is non-empty. Kept pairs move to the front, e.g. split items <5,<15 with
			// colors '',red leave only 15 -> red.
			if( conds[i].length() > 1 && clrs[i].length() != 0 ) {
				assert( conds[i].startsWith( "<" )) : "curently only less than is supported";
				conds[newIdx] = conds[i].substring( 1 );
				clrs[newIdx++] = clrs[i];
				
			}
		}
		nCond = newIdx;
		int nColor = newIdx;
		//do wa have 5 colors ?
		if ( clrs.length == MAXColors && clrs[MAXColors-1].length() > 0 )
			++nColor;
		condition = new String[nCond];
		color = new String[nColor];
		System.arraycopy( conds, 0, condition, 0, nCond );
		System.arraycopy( clrs, 0, color, 0, nCond );
		if ( color.length > condition.length )
			color[ condition.length ] = clrs[ MAXColors-1 ] ; 
	}
	
	/**
	 * Returns the defined color for the given value.
	 * 
	 * @param val
	 * @return
	 */
	@Override
	public String getColor( String val ) {
		// Null or empty values get no color, not the default.
		if ( val == null || val.length() == 0 )
			return null;
		for( int i=0; i < condition.length; ++i ) {
			// Matches when the condition sorts after the value, ignoring case; the first match in
			// list order wins.
			if ( condition[i].compareToIgnoreCase( val ) > 0 ) {
				if ( i < color.length && color[i].length() != 0 )
					return color[i];
				else
					return DEFAULTColor;
			}
		}
		if ( color.length > condition.length )
			return color[ condition.length ];
		return DEFAULTColor;
	}

	@Override
	public int getNConditions() {
		return( nCond );
	}
}
