package com.melbelor.servlet.element.conditionalFormatting;

/**
 * Implementation of a ConditionalFormatting parser that compares the values numerically.
 * 
 */
public class NumCondFormatParser extends StringCondFormatParser {
	
	private final double[] dCondition;
		
	NumCondFormatParser( String settings ) {
		super( settings );
		dCondition = new double[condition.length ];
		for( int i=0; i < condition.length; ++i ) {
			// An empty condition becomes negative infinity, which no parsed value is below, so it
			// never matches.
			double val = Double.NEGATIVE_INFINITY;
			if ( condition[i].length() != 0 )
				val = Double.parseDouble( condition[i] );
			dCondition[i] = val;
		}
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
		for( int i=0; i < dCondition.length; ++i ) {
			// A non-numeric value makes Double.parseDouble throw NumberFormatException.
			if ( Double.parseDouble( val ) < dCondition[i]) {
				if ( i < color.length && color[i].length() != 0 )
					return color[i];
				else
					return DEFAULTColor;
			}
		}
		if ( color.length > dCondition.length )
			return color[ dCondition.length ];
		return DEFAULTColor;
	}
}
