/*
 * Defines what a chart renderer can ask of its data: graph type and title, each data set's name,
 * points and drawing flags, and each axis's label, scale mode, range and zero inclusion. The
 * string constants are the values GraphData returns for graph type and axis mode. AxisType
 * derives, from a one-letter prefix, the XML attribute names that configure an axis and the array
 * slot that holds its settings.
 */
package com.melbelor.reporting.chart;

import java.util.List;

public interface GraphDataInterface {

    public static final String CHART_SCATTER = "scatter";
    public static final String CHART_BOX = "box";
    public static final String CHART_BAR = "bar";

    public static final String AXIS_MODE_LINEAR = "linear";
    public static final String AXIS_MODE_LOG = "log";
    /**
     * The range modes mean getAxisRange holds an explicit [min, max]; in the plain modes no range
     * was configured.
     */
    public static final String AXIS_MODE_LINEAR_RANGE = "linearRange";
    public static final String AXIS_MODE_LOG_RANGE = "logRange";

    String getGraphType();
    String getTitle();
    String getTitle(String[] params);

    boolean isConnected(int dataSet);
    
    int getNDataSets();
    String getSetName(int i);
    String getLabel(AxisType axis);
    String getAxisMode(AxisType axis);
    double[] getAxisRange(AxisType axis);
    boolean getAxisIncludes0(AxisType axis);

    boolean showMarks(int dataSet);

    /**
     * Each point is a two-element {x, y} array, and params are the runtime values that data sets
     * select from by one-based index.
     */
    List<double[]> getData(int dataSet, String[] params);

    public static enum AxisType {
    	XAXIS("x", 0), YAXIS("y", 1);

    	private final String name;
    	private final String rangeName;
    	private final String modeName;
    	private final String zeroIncludedName;
    	private final String labelName;
    	private final String isLogName;
    	/**
    	 * Array slot for this axis in GraphData; each constant needs a distinct value below the
    	 * number of constants.
    	 */
    	private int axisNumber;

    	AxisType(String name, int axisNumber) {
    		this.name = name;
    		rangeName = name + "Range";
    		modeName = name + "Mode";
    		zeroIncludedName = name + "ZeroIncluded";
    		labelName = name + "Label";
    		// For "x" this gives "isXLog", alongside "xRange", "xMode", "xZeroIncluded" and
    		// "xLabel".
    		isLogName = "is" + name.toUpperCase() + "Log";
    		this.axisNumber = axisNumber;
    	}

    	public String getName() {
    		return name;
    	}

    	public int getAxisNumber() {
    		return axisNumber;
    	}

    	public String getLabelName() {
    		return labelName;
    	}

    	public String getModeName() {
    		return modeName;
    	}

    	public String getRangeName() {
    		return rangeName;
    	}

    	public String getIsLogName() {
    		return isLogName;
    	}

    	public String getZeroIncludedName() {
    		return zeroIncludedName;
    	}
    }
}
