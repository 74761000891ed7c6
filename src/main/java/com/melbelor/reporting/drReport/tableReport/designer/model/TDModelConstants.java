/*
 * Holds the enums and value lists that describe column types, format items, groupings and allowed
 * format values. Each grouping carries a label and an SQL template whose #col# placeholder is
 * replaced with a column expression. The static block builds the grouping lists for each column
 * kind from Settings, so the concatenate and median options appear only when their database
 * functions are configured.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.Settings;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The TDModelConstants class provides constants describing TDModel data like items and values.
 */
public final  class TDModelConstants {
	
	public static final String _DO_LABEL_ = "designObjectLabel";
	
	private TDModelConstants(){	}
	
	
	public enum ColumnType {
		DATE,FLOAT,MODIFIERFLOAT,INTEGER,ID,STRING,STRUCTURE,GRAPH;
		
		/**
		 * Matches names regardless of case, for example "float" gives FLOAT.
		 */
		public static ColumnType toColumnType(String typeName) {
			String upperName = typeName.toUpperCase();
			try {
				return valueOf(upperName);
			} catch (IllegalArgumentException e) {
				// unknown names map to null
				return null;
			}
		}
	}
	
	public enum FormatItem {
		TEXTBREAK,TEXTALIGNMENT,FONTSIZE,FONTCOLOR,FONTCONDCOLOR,
		BGCOLOR,BGCONDCOLOR,NUMBERFORMAT,GROUPFUNCTION,DISPLAYASLINK,
		IMAGEWIDTH,IMAGEHEIGHT;
		
		public static FormatItem toFormatItem(String itemName) {
			String upperName = itemName.toUpperCase();
			try {
				return valueOf(upperName);
			} catch (IllegalArgumentException e) {
				// unknown names map to null
				return null;
			}
		}
	}
	
	/**
	 * Paired by index with TXTBREAK_LABELS, so "nowrap" is shown as "Do not wrap text".
	 */
	public static final String[] TXTBREAK_VALUES = {"normal", "nowrap"};
	public static final String[] TXTBREAK_LABELS = {"Wrap text",  "Do not wrap text"};
	public static boolean isTextBreakValue(String value){
		return isValid(TXTBREAK_VALUES,value);
	} 
	
	public static final String[] TXTALIGN_VALUES = {"left","center","right"};
	public static boolean isTextAlignValue(String value){
		return isValid(TXTALIGN_VALUES,value);
	} 
	
	public static final String[] FONTSIZE_VALUES = {"8","9","10","11","12","14","16","18","20"};
	
	/**
	 * Paired by index with FLOATFormat_LABELS; both arrays hold 13 entries, for example "r2" is
	 * "Round to 2 Digits".
	 */
	public static final String[] FLOATFormat_VALUES = {"u","r0","r1","r2","r3","r4","r5","r6","si1","si2","si3","si4","si5",};
	public static final String[] FLOATFormat_LABELS = {"Unformated","Round to 0 Digits","Round to 1 Digits","Round to 2 Digits","Round to 3 Digits","Round to 4 Digits","Round to 5 Digits",
	"Round to 6 Digits","Round to 1 Significant Digits","Round to 2 Significant Digits","Round to 3 Significant Digits","Round to 4 Significant Digits","Round to 5 Significant Digits"};
	public static boolean isFloatFormatValue(String value){
		return isValid(FLOATFormat_VALUES,value);
	} 
	
	public enum GroupingId {
		ALL("All","#col#"),
		MIN("Min","min(#col#)"),
		MAX("Max","max(#col#)"),
		AVG("Avg","avg(#col#)"),
		/**
		 * Non-positive values become null so the logarithm is defined; averaging base-10 logs
		 * gives the geometric mean, so 1 and 100 give logs 0 and 2, average 1, result 10.
		 */
		GEO_AVG("Geo Avg", "power(10,avg(log(10,case when #col# <= 0 then null else #col# end)))"),
		/**
		 * The template comes from Settings, so its SQL depends on the configured database.
		 */
		MEDIAN("Median",Settings.DB_MEDIAN_FUNCTION),
		SUM("Sum","sum(#col#)"),
		SDTDEV("StdDev","stddev(#col#)"),
		GEO_STD("Geo StdDev","power(10,stddev(log(10,case when #col# <= 0 then null else #col# end)))"),
		COUNT("Count All","count(#col#)"),
		COUNT_DISTINCT ("Count Distinct","count( distinct #col#)"),
		CONCATENATE("Concatenate",Settings.DB_CONCATENATE_FUNCTION),
		CONCATENATE_DISTINCT("Concatenate Distinct",Settings.DB_CONCATENATE_DISTINCT_FUNCTION);

		private final String sqlTemplate;
		private final String label;
		/**
		 * Shared by all constants, since Pattern is immutable.
		 */
		private static final Pattern replaceCOL = Pattern.compile("#col#");
		
		private GroupingId(String label, String sqlTemplate) {
			this.label = label;
			this.sqlTemplate = sqlTemplate;
		}

		@Override
		public String toString(){
			// Yields the lower-case name, for example "avg", which getGrouping turns back into
			// AVG.
			return name().toLowerCase().intern();
		}

		public String getSQL(String colName){
			// Replaces every #col#; for example AVG.getSQL("PRICE") gives "avg(PRICE)" and GEO_AVG
			// inserts the column twice.
			return replaceCOL.matcher(sqlTemplate).replaceAll(colName);
		}

		public String getLabel(){
			return label;
		}
		
		public static GroupingId getGrouping(String groupingName){
			// Unlike toColumnType, an unknown name throws IllegalArgumentException from valueOf
			// instead of returning null.
			return GroupingId.valueOf(groupingName.toUpperCase());
		}
	}

	public static final GroupingId[] ALPHANUMERICAL_GROUPING;
	public static final GroupingId[] LINKRESORUCE_MULTICOLOMN_GROUPING;
	public static final GroupingId[] NUMERICAL_GROUPING;
	public static final GroupingId[] MODIFIER_NUMERICAL_GROUPING;
	static{
		// The order of adding sets the order of each array; ALL always comes first.
		ArrayList<GroupingId> alphanumerical = new ArrayList<GroupingId>();
		alphanumerical.add(GroupingId.ALL);
		// The concatenate groupings are listed only when their Settings function is non-empty,
		// because their SQL templates come from those settings.
		if(Settings.DB_CONCATENATE_FUNCTION!=null && Settings.DB_CONCATENATE_FUNCTION.length()>0)
			alphanumerical.add(GroupingId.CONCATENATE);
		if(Settings.DB_CONCATENATE_DISTINCT_FUNCTION!=null && Settings.DB_CONCATENATE_DISTINCT_FUNCTION.length()>0)
			alphanumerical.add(GroupingId.CONCATENATE_DISTINCT);
		alphanumerical.add(GroupingId.MIN);
		alphanumerical.add(GroupingId.MAX);
		alphanumerical.add(GroupingId.COUNT);
		alphanumerical.add(GroupingId.COUNT_DISTINCT);
		ALPHANUMERICAL_GROUPING = alphanumerical.toArray(new GroupingId[alphanumerical.size()]);
	
		ArrayList<GroupingId> linkResource = new ArrayList<GroupingId>();
		linkResource.add(GroupingId.ALL);
		if(Settings.DB_CONCATENATE_FUNCTION!=null && Settings.DB_CONCATENATE_FUNCTION.length()>0)
			linkResource.add(GroupingId.CONCATENATE);
		LINKRESORUCE_MULTICOLOMN_GROUPING = linkResource.toArray(new GroupingId[linkResource.size()]);
		
		
		ArrayList<GroupingId> numerical = new ArrayList<GroupingId>();
		numerical.add(GroupingId.ALL);
		if(Settings.DB_CONCATENATE_FUNCTION!=null && Settings.DB_CONCATENATE_FUNCTION.length()>0)
			numerical.add(GroupingId.CONCATENATE);
		if(Settings.DB_CONCATENATE_DISTINCT_FUNCTION!=null && Settings.DB_CONCATENATE_DISTINCT_FUNCTION.length()>0)
			numerical.add(GroupingId.CONCATENATE_DISTINCT);
		numerical.add(GroupingId.MIN);
		numerical.add(GroupingId.MAX);
		numerical.add(GroupingId.AVG);
		numerical.add(GroupingId.GEO_AVG);
		// Median is offered only when a median function is configured.
		if(Settings.DB_MEDIAN_FUNCTION!=null && Settings.DB_MEDIAN_FUNCTION.length()>0)
			numerical.add(GroupingId.MEDIAN);
		numerical.add(GroupingId.SUM);
		numerical.add(GroupingId.SDTDEV);
		numerical.add(GroupingId.GEO_STD);
		numerical.add(GroupingId.COUNT);
		numerical.add(GroupingId.COUNT_DISTINCT);
		NUMERICAL_GROUPING = numerical.toArray(new GroupingId[numerical.size()]);
	
		
		// Same as the numerical list but without SUM, GEO_STD, COUNT and COUNT_DISTINCT.
		ArrayList<GroupingId> modifierNumerical = new ArrayList<GroupingId>();
		modifierNumerical.add(GroupingId.ALL);
		if(Settings.DB_CONCATENATE_FUNCTION!=null && Settings.DB_CONCATENATE_FUNCTION.length()>0)
			modifierNumerical.add(GroupingId.CONCATENATE);
		if(Settings.DB_CONCATENATE_DISTINCT_FUNCTION!=null && Settings.DB_CONCATENATE_DISTINCT_FUNCTION.length()>0)
			modifierNumerical.add(GroupingId.CONCATENATE_DISTINCT);
		modifierNumerical.add(GroupingId.MIN);
		modifierNumerical.add(GroupingId.MAX);
		modifierNumerical.add(GroupingId.AVG);
		modifierNumerical.add(GroupingId.GEO_AVG);
		if(Settings.DB_MEDIAN_FUNCTION!=null && Settings.DB_MEDIAN_FUNCTION.length()>0)
			modifierNumerical.add(GroupingId.MEDIAN);
		modifierNumerical.add(GroupingId.SDTDEV);
		MODIFIER_NUMERICAL_GROUPING = modifierNumerical.toArray(new GroupingId[modifierNumerical.size()]);
	}
	
	/**
	 * Compares exactly and case-sensitively; a null value matches nothing and returns false.
	 */
	private static final boolean isValid(String[] validValues, String value){
		for(int i=0;i<validValues.length;i++)
			if(validValues[i].equals(value))
				return true;
		return false;
	}
	
	
	
	/**
	 * Parameter names for the source and target positions of a move.
	 */
	public static final String _MOVE_FROM_POSIDX_ = "moveFromPosIdx";
	public static final String _MOVE_TO_POSIDX_ = "moveToPosIdx";
}
