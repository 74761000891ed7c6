/*
 * A data set supplies named points for given parameters, plus line and mark flags.
 */
package com.melbelor.reporting.chart;

import java.util.List;

interface DataSet
{
    List<double[]> getData( String[] params );

    boolean isConnected();

    boolean showMarks();

    String getName();
}
