/*
 * Serves PNG charts and tabular data downloads built from named GraphData configurations held in a
 * per-servlet map. init loads configurations from an XML file into chartConfigs, and addGraphData
 * can add or replace entries later, either directly or through the single static default servlet.
 * Each request splits its path into an id, a mode, a size and trailing parameters. The mode sends
 * it either to printData, for an HTML table sent as an Excel attachment, or to writeChart, which
 * picks a scatter, box or bar builder by the configuration's graph type. The builders pull each
 * data set's points, reorder or group them, and then configure axes through setNumAxisParam and
 * setCatAxisParam according to each axis mode.
 */
package com.melbelor.reporting.chart;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.XMLUtil;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.jdom.Element;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StatisticalBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ChartServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    public static final String COM_GETDATA = "getData";
    /**
     * Shorthands for the two axis types passed to the GraphDataInterface label, mode, range and
     * zero-inclusion getters.
     */
    public static final GraphDataInterface.AxisType XAXIS = GraphDataInterface.AxisType.XAXIS, YAXIS = GraphDataInterface.AxisType.YAXIS;

    /**
     * Maps a graph id to its configuration. It is written by init and addGraphData and read by
     * every request thread, so it is a concurrent map sized for about 50 entries with an estimated
     * five concurrent writers.
     */
    private final Map<String, GraphData> chartConfigs = new ConcurrentHashMap<String, GraphData>( 50, 0.75f, 5 );

    /**
     * The one instance that addDefaultGraphData forwards to. It is set at most once, either by
     * init when the isDefault init parameter is given or by setDefaultChartServlet.
     */
    private static ChartServlet DEFAULTChartServlet = null;

    /**
     * Matches a dot followed by a non-digit and then word characters, so "q1.png" loses ".png";
     * replaceFirst removes only the first such match in the segment.
     */
    private static final Pattern MATCHExtPat = Pattern.compile( "\\.\\D\\w+" );  // excludes coords like 2.3

    /**
     * Expects path info like /sales/true/400/300/east/q1.png. Splitting gives an empty first
     * element, then id "sales", mode "true", width 400 and height 300, and after the extension
     * strip the trailing parameters {"east","q1"}. Fewer than five segments or a non-numeric size
     * makes this throw.
     */
    public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {

        String[] params = req.getPathInfo().split( "/" );
        String id = params[1];
        String mode = params[2];
        // The extension is stripped before the sizes are parsed because, with no trailing
        // parameters, the last segment is the height, e.g. "300.png" becomes "300".
        params[params.length - 1] = MATCHExtPat.matcher( params[params.length - 1] ).replaceFirst( "" );
        int width = Integer.parseInt( params[3] );
        int height = Integer.parseInt( params[4] );
        // Only the segments after the height remain; with none the array is empty.
        params = copyOfRange( params, 5, params.length );


        GraphDataInterface gData = chartConfigs.get( id );
        // This check runs only when the JVM has assertions enabled.
        assert ( gData != null ) : "Unknown graph Data id=" + id;

        if ( COM_GETDATA.equals( mode ) )
        {
            // The table is written as HTML but labeled as an Excel attachment named after the
            // current time in milliseconds, so a browser offers it as a download.
            res.addHeader( "Content-Disposition", "attachment; filename=" + System.currentTimeMillis() + ".xls" );
            res.setContentType( "application/vnd.ms-excel" );
            printData( res.getWriter(), gData, params );
            return;
        }

        // Any mode other than getData selects the image path; only "true", in any case, turns on
        // the title, axis labels, legend and larger marker shapes.
        final boolean hasLegend = "true".equalsIgnoreCase( mode );
        res.setContentType( "image/png" );
        // These three headers tell browsers and proxies not to reuse an earlier image.
        res.addHeader( "Cache-Control", "no-cache" );
        res.addHeader( "Pragma", "no-cache" );
        res.addDateHeader( "Expires", 0 );

        OutputStream out = res.getOutputStream();

        writeChart( out, gData, width, height, params, hasLegend );
    }

    /**
     * Copies elements from index from (inclusive) to index to (exclusive) and requires from <= to,
     * e.g. from 5 of a 7-element array yields 2 elements.
     */
    private String[] copyOfRange( String[] params, int from, int to )
    {
        String[] res = new String[to - from];
        for ( int i = from; i < to; i++ )
        {
            res[i - from] = params[i];
        }
        return res;
    }


    /**
     * Dispatches on the configuration's graph type; an unknown type throws an Error before
     * anything is written. The stream is closed once the PNG is written, so callers must not write
     * to it afterwards.
     */
    public static void writeChart( OutputStream out, GraphDataInterface gData, int width, int height, String[] params, boolean hasLegend ) throws IOException
    {

        JFreeChart cmp;
        if ( "scatter".equals( gData.getGraphType() ) )
        {
            cmp = createScaterPlot( gData, params, hasLegend );
        }
        else if ( "box".equals( gData.getGraphType() ) )
        {
            cmp = createBoxPlot( gData, params, hasLegend );
        }
        else if ( "bar".equals( gData.getGraphType() ) )
        {
            cmp = createBarPlot( gData, params, hasLegend );
        }
        else
        {
            throw new Error( "Unknown Graph Type" + gData.getGraphType() );
        }

        ChartUtilities.writeChartAsPNG( out, cmp, width, height );

        out.close();
    }

    /**
     * Builds an HTML table with two columns, x then y, per data set: a title row spanning all
     * columns, a row of set names, a row of axis labels, then one row per point index. All sets
     * are fetched first to find the longest. For example, sets of 3 and 5 points give 5 rows, and
     * the shorter set gets empty cell pairs in rows 4 and 5.
     */
    private static void printData( PrintWriter out, GraphDataInterface gData, String[] params )
    {
        String title = Util.replaceParams( gData.getTitle( params ), params );
        List<double[]>[] dataSets = new List[gData.getNDataSets()];
        int nRows = 0;

        for ( int dataSet = 0; dataSet < gData.getNDataSets(); dataSet++ )
        {
            dataSets[dataSet] = gData.getData( dataSet, params );
            if ( nRows < dataSets[dataSet].size() ) nRows = dataSets[dataSet].size();
        }

        out.println( "<html><head><title>" );
        out.println( title );
        out.println( "</title></head><body>" );

        out.println( "<table border='1'><tr><th colspan='" + gData.getNDataSets() * 2 + "'>" );
        out.println( title );
        out.println( "</th></tr>" );


        out.println( "<tr>" );
        for ( int dataSet = 0; dataSet < gData.getNDataSets(); dataSet++ )
        {
            out.print( "<th colspan='2'>" );
            out.print( Util.replaceParams( gData.getSetName( dataSet ), params ) );
            out.print( "</th>" );
        }
        out.println( "</tr>" );

        out.println( "<tr>" );
        for ( int dataSet = 0; dataSet < gData.getNDataSets(); dataSet++ )
        {
            out.print( "<th>" );
            out.print( Util.replaceParams( gData.getLabel( XAXIS ), params ) );
            out.print( "</th><th>" );
            out.print( Util.replaceParams( gData.getLabel( YAXIS ), params ) );
            out.print( "</th>" );
        }
        out.println( "</tr>" );

        for ( int row = 0; row < nRows; row++ )
        {
            out.println( "<tr>" );
            for ( int dataSet = 0; dataSet < gData.getNDataSets(); dataSet++ )
            {
                out.print( "<td>" );
                List<double[]> set = dataSets[dataSet];
                if ( row < set.size() )
                {
                    double[] vals = set.get( row );
                    out.print( vals[0] );
                    out.print( "</td><td>" );
                    out.print( vals[1] );

                }
                else
                {
                    // Emits an empty x cell and an empty y cell so the following columns stay
                    // aligned.
                    out.print( "</td><td>" );
                }
                out.print( "</td>" );
            }
            out.println( "</tr>" );
        }


        out.println( "</table></body></html>" );
    }

    /**
     * Builds an XY line chart with one series per data set. For a log axis, zero and negative
     * values on that axis are replaced by convert0ToSmallNumber, which also sorts the list in
     * place by that axis. Sets drawn with connecting lines on a linear x axis are sorted by x.
     */
    private static JFreeChart createScaterPlot( GraphDataInterface gData, String[] params, boolean hasLegend )
    {
        String title = null;
        boolean isXLog = "log".equals( gData.getAxisMode( XAXIS ) ) || "logRange".equals( gData.getAxisMode( XAXIS ) );
        boolean isYLog = "log".equals( gData.getAxisMode( YAXIS ) ) || "logRange".equals( gData.getAxisMode( YAXIS ) );

        if ( hasLegend )
        {
            title = Util.replaceParams( gData.getTitle( params ), params );
        }

        XYSeriesCollection series = new XYSeriesCollection();

        for ( int dataSet = 0; dataSet < gData.getNDataSets(); dataSet++ )
        {
            List<double[]> vals = gData.getData( dataSet, params );
            // Y is converted first, so when x is also log the x conversion runs last and the list
            // ends up sorted by x.
            if ( isYLog )
            {
                convert0ToSmallNumber( vals, 1 );
            }
            if ( isXLog )
            {
                convert0ToSmallNumber( vals, 0 );
            }
            else
            {
                if ( gData.isConnected( dataSet ) )
                {
                    sortValues( vals, 0 );
                }
            }

            XYSeries set = new XYSeries( Util.replaceParams( gData.getSetName( dataSet ), params ) );
            for ( int i = 0; i < vals.size(); i++ )
            {
                double[] val = vals.get( i );
                set.add( val[0], val[1] );
            }

            series.addSeries( set );
        }


        // The title and legend appear only with hasLegend. Axis labels are null here and are set
        // later by setNumAxisParam.
        JFreeChart chart = ChartFactory.createXYLineChart( title, null, null, series, PlotOrientation.VERTICAL, hasLegend, false, false );

        chart.setBackgroundPaint( Color.white );
        XYPlot plot = (XYPlot) chart.getPlot();
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        plot.setRenderer( renderer );

        setNumAxisParam( gData, plot, hasLegend, XAXIS, params );
        setNumAxisParam( gData, plot, hasLegend, YAXIS, params );

        // Series n takes color and shape n modulo the palette sizes, so palettes repeat when there
        // are more data sets than entries. hasLegend switches to the larger shapes.
        Paint[] colors = SizedDrawingSupplierFactory.DEFAULT_COLORS;
        Shape[] shapes = SizedDrawingSupplierFactory.SMALL_SHAPE_LIST;
        if ( hasLegend ) shapes = SizedDrawingSupplierFactory.LARGE_SHAPE_LIST;

        for ( int dataSet = 0; dataSet < gData.getNDataSets(); dataSet++ )
        {
            Paint p = colors[dataSet % colors.length];
            Shape s = shapes[dataSet % shapes.length];
            renderer.setSeriesPaint( dataSet, p, false );
            renderer.setSeriesShape( dataSet, s, false );
            // Lines and marker shapes are toggled per series from the configuration, so a set can
            // show lines only, markers only, both or neither.
            if ( gData.isConnected( dataSet ) )
            {
                renderer.setSeriesLinesVisible( dataSet, true );
            }
            else
            {
                renderer.setSeriesLinesVisible( dataSet, false );
            }

            if ( gData.showMarks( dataSet ) )
            {
                renderer.setSeriesShapesVisible( dataSet, true );
            }
            else
            {
                renderer.setSeriesShapesVisible( dataSet, false );
            }
        }

        return chart;
    }

    /**
     * Builds a box-and-whisker chart in which each distinct x value of a data set is one category
     * holding all y values at that x. Points are sorted by x and grouped by runs of equal x, e.g.
     * (1,5),(1,7),(2,3) gives a box for x=1 from {5,7} and one for x=2 from {3}. The set name is
     * the row key, so each set gets its own box per category.
     */
    private static JFreeChart createBoxPlot( GraphDataInterface gData, String[] params, boolean hasLegend )
    {
        String title = null;

        if ( hasLegend )
        {
            title = Util.replaceParams( gData.getTitle( params ), params );
        }

        DefaultBoxAndWhiskerCategoryDataset dataSet = new DefaultBoxAndWhiskerCategoryDataset();

        for ( int dataSetIndx = 0; dataSetIndx < gData.getNDataSets(); dataSetIndx++ )
        {
            List<double[]> vals = gData.getData( dataSetIndx, params );
            // Empty sets are skipped because the grouping reads the first point to seed lastX.
            if ( vals.size() == 0 )
            {
                continue;
            }
            sortValues( vals, 0 );

            List<Double> categoryValues = new ArrayList<Double>( 5 );
            Double lastX = vals.get( 0 )[0];

            for ( int i = 0; i < vals.size(); i++ )
            {
                // lastX is unboxed here, so this compares numeric values. The list holding the
                // finished group is handed to the dataset and a fresh list is started.
                if ( lastX != vals.get( i )[0] )
                {
                    dataSet.add( categoryValues, Util.replaceParams( gData.getSetName( dataSetIndx ), params ), lastX );
                    categoryValues = new ArrayList<Double>( categoryValues.size() + 2 );
                    lastX = vals.get( i )[0];
                }
                categoryValues.add( new Double( vals.get( i )[1] ) );
            }

            // Adds the last group, which the loop never flushes.
            dataSet.add( categoryValues, Util.replaceParams( gData.getSetName( dataSetIndx ), params ), lastX );

        }

        CategoryItemRenderer renderer = new BoxAndWhiskerRenderer();
        // The plot is built with no axes, so the axis setters below find null axes and create new
        // ones.
        CategoryPlot plot = new CategoryPlot( dataSet, null, null, renderer );

        setCatAxisParam( gData, plot, hasLegend, XAXIS, params );
        setNumAxisParam( gData, plot, hasLegend, YAXIS, params );

        JFreeChart chart = new JFreeChart( title, null, plot, hasLegend );
        chart.setBackgroundPaint( Color.white );
        Paint[] colors = SizedDrawingSupplierFactory.DEFAULT_COLORS;

        for ( int dataSetIndx = 0; dataSetIndx < gData.getNDataSets(); dataSetIndx++ )
        {
            // Colors follow the configured set index.
            renderer.setSeriesPaint( dataSetIndx, colors[dataSetIndx % colors.length] );
        }

        return chart;
    }

    /**
     * Builds a bar chart with error bars. Like createBoxPlot, it groups points by equal x after
     * sorting, but each group becomes a mean and a standard deviation from SummaryStatistics. For
     * y values 2 and 4 at one x the bar is 3 with a deviation of about 1.414; a single value gives
     * a deviation of 0.
     */
    private static JFreeChart createBarPlot( GraphDataInterface gData, String[] params, boolean hasLegend )
    {
        String title = null;

        if ( hasLegend )
        {
            title = Util.replaceParams( gData.getTitle( params ), params );
        }

        DefaultStatisticalCategoryDataset dataSet = new DefaultStatisticalCategoryDataset();

        for ( int dataSetIndx = 0; dataSetIndx < gData.getNDataSets(); dataSetIndx++ )
        {
            List<double[]> vals = gData.getData( dataSetIndx, params );
            if ( vals.size() == 0 )
            {
                continue;
            }
            sortValues( vals, 0 );

            Double lastX = vals.get( 0 )[0];
            SummaryStatistics stats = new SummaryStatistics();

            for ( int i = 0; i < vals.size(); i++ )
            {
                if ( lastX != vals.get( i )[0] )
                {
                    dataSet.add( stats.getMean(), stats.getStandardDeviation(), Util.replaceParams( gData.getSetName( dataSetIndx ), params ), lastX );
                    // Clearing resets the count and sums so the next x group starts fresh.
                    stats.clear();
                    lastX = vals.get( i )[0];
                }
                stats.addValue( vals.get( i )[1] );
            }

            dataSet.add( stats.getMean(), stats.getStandardDeviation(), Util.replaceParams( gData.getSetName( dataSetIndx ), params ), lastX );
        }

        JFreeChart chart = ChartFactory.createBarChart( title, null, null, dataSet, PlotOrientation.VERTICAL, hasLegend, false, false );

        Paint[] colors = SizedDrawingSupplierFactory.DEFAULT_COLORS;

        StatisticalBarRenderer renderer = new StatisticalBarRenderer();


        renderer.setDrawBarOutline( false );
        // Colors are assigned by dataset row, and rows exist only for non-empty sets.
        for ( int i = 0; i < dataSet.getRowCount(); i++ )
        {
            renderer.setSeriesPaint( i, colors[i % colors.length] );
            renderer.setSeriesOutlinePaint( i, Color.BLACK );
        }

        // Replacing the factory's default renderer makes the deviation values appear as error
        // bars.
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setRenderer( renderer );


        setCatAxisParam( gData, plot, hasLegend, XAXIS, params );
        setNumAxisParam( gData, plot, hasLegend, YAXIS, params );

        chart.setBackgroundPaint( Color.white );

        return chart;
    }

    /**
     * Rebuilds one axis of an XY plot from the axis mode. "log" and "logRange" replace it with a
     * new LogarithmicAxis, while "linear" and "linearRange" keep the existing axis or create one
     * if there is none. The range modes fix the range from the first two values of getAxisRange,
     * lower then upper. Any other mode leaves the axis as it was, without a label, and the axis is
     * always set back on the plot.
     */
    private static void setNumAxisParam( GraphDataInterface gData, XYPlot plot, boolean hasLegend, GraphDataInterface.AxisType axisType, String[] params )
    {
        String mode = gData.getAxisMode( axisType );
        String label = null;
        if ( hasLegend ) label = Util.replaceParams( gData.getLabel( axisType ), params );
        NumberAxis axis;
        if ( axisType == XAXIS )
        {
            axis = (NumberAxis) plot.getDomainAxis();
        }
        else
        {
            axis = (NumberAxis) plot.getRangeAxis();
        }

        if ( mode.equals( "log" ) )
        {
            axis = new LogarithmicAxis( label );
        }
        else if ( mode.equals( "linear" ) )
        {
            if ( axis == null )
            {
                axis = new NumberAxis( label );
            }
            else
            {
                axis.setLabel( label );
            }
            // Only the plain linear mode applies the include-zero flag; setRange in the range
            // modes turns auto range off.
            axis.setAutoRangeIncludesZero( gData.getAxisIncludes0( axisType ) );
        }
        else if ( mode.equals( "linearRange" ) )
        {
            if ( axis == null )
            {
                axis = new NumberAxis( label );
            }
            else
            {
                axis.setLabel( label );
            }
            axis.setRange( gData.getAxisRange( axisType )[0], gData.getAxisRange( axisType )[1] );
        }
        else if ( mode.equals( "logRange" ) )
        {
            axis = new LogarithmicAxis( label );
            axis.setRange( gData.getAxisRange( axisType )[0], gData.getAxisRange( axisType )[1] );
        }

        if ( axisType == XAXIS )
        {
            plot.setDomainAxis( axis );
        }
        else
        {
            plot.setRangeAxis( axis );
        }
    }

    /**
     * Uses the same mode handling as the XY overload, but for the range axis of a category plot.
     * An x axis here throws an Error, though only after the mode and label have been read.
     */
    private static void setNumAxisParam( GraphDataInterface gData, CategoryPlot plot, boolean hasLegend, GraphDataInterface.AxisType axisType, String[] params )
    {
        String mode = gData.getAxisMode( axisType );
        String label = null;
        if ( hasLegend ) label = Util.replaceParams( gData.getLabel( axisType ), params );
        if ( axisType == XAXIS ) throw new Error( "Category Plot does not have numeric x axis" );

        // This is null for the box plot, whose plot is built without axes, and the factory's axis
        // for the bar plot.
        NumberAxis axis = (NumberAxis) plot.getRangeAxis();

        if ( mode.equals( "log" ) )
        {
            axis = new LogarithmicAxis( label );
        }
        else if ( mode.equals( "linear" ) )
        {
            if ( axis == null )
            {
                axis = new NumberAxis( label );
            }
            else
            {
                axis.setLabel( label );
            }
            axis.setAutoRangeIncludesZero( gData.getAxisIncludes0( axisType ) );
        }
        else if ( mode.equals( "linearRange" ) )
        {
            if ( axis == null )
            {
                axis = new NumberAxis( label );
            }
            else
            {
                axis.setLabel( label );
            }
            axis.setRange( gData.getAxisRange( axisType )[0], gData.getAxisRange( axisType )[1] );
        }
        else if ( mode.equals( "logRange" ) )
        {
            axis = new LogarithmicAxis( label );
            axis.setRange( gData.getAxisRange( axisType )[0], gData.getAxisRange( axisType )[1] );
        }

        plot.setRangeAxis( axis );
    }

    /**
     * Category plots accept only the "linear" mode on x, which labels the domain axis or creates
     * it when none exists. Log and range modes, and any y axis, throw an Error. An unrecognized
     * mode passes the current axis back unchanged.
     */
    private static void setCatAxisParam( GraphDataInterface gData, CategoryPlot plot, boolean hasLegend, GraphDataInterface.AxisType axisType, String[] params )
    {
        String mode = gData.getAxisMode( axisType );

        String label = null;
        if ( hasLegend ) label = Util.replaceParams( gData.getLabel( axisType ), params );

        if ( axisType == XAXIS )
        {
            CategoryAxis axis = plot.getDomainAxis();

            if ( mode.equals( "log" ) )
            {
                throw new Error( "Category Plot with log X axis?" );
            }
            else if ( mode.equals( "linear" ) )
            {
                if ( axis == null )
                {
                    axis = new CategoryAxis( label );
                }
                else
                {
                    axis.setLabel( label );
                }
            }
            else if ( mode.equals( "linearRange" ) )
            {
                throw new Error( "Category Plot with range?" );
            }
            else if ( mode.equals( "logRange" ) )
            {
                throw new Error( "Category Plot with log X axis?" );
            }
            if ( axisType == XAXIS ) plot.setDomainAxis( axis );

        }
        else
        {
            throw new Error( "Category Axis on Y?" );
        }
    }

    /**
     * Replaces every value <= 0 in column xy (0 for x, 1 for y) with a positive number so it can
     * be drawn on a log axis. After sorting by that column, it finds the smallest positive value
     * and the next larger distinct one, skipping values equal to the smallest. With values 0, 2,
     * 2, 4 that gives 2 and 4, and 0 becomes 2*2/4 = 1, so 1, 2 and 4 are evenly spaced on a log
     * scale.
     */
    private static void convert0ToSmallNumber( List<double[]> vals, final int xy )
    {
        sortValues( vals, xy );

        double smallestPositive = 0;
        double nextSmallestPositive = 0;
        for ( int i = 0; i < vals.size(); i++ )
        {
            double[] val = vals.get( i );
            if ( val[xy] > smallestPositive )
            {
                if ( smallestPositive > 0 )
                {
                    nextSmallestPositive = val[xy];
                    break;
                }
                else
                {
                    smallestPositive = val[xy];
                }
            }
        }

        // With no positive values at all, 1e-10 is used as the smallest, which gives a replacement
        // of 5e-11.
        if ( smallestPositive == 0 )
        {
            smallestPositive = 0.0000000001;
        }
        // With a single distinct positive value, e.g. 5, the next one is taken as 10, so the
        // replacement is 2.5.
        if ( nextSmallestPositive == 0 )
        {
            nextSmallestPositive = 2 * smallestPositive;
        }

        // On a log scale, place the replacement below smallestPositive at the same distance
        // as nextSmallestPositive lies above it.
        smallestPositive = smallestPositive * smallestPositive / nextSmallestPositive;

        for ( int i = 0; i < vals.size(); i++ )
        {
            double[] val = vals.get( i );
            if ( val[xy] <= 0 )
            {
                val[xy] = smallestPositive;
            }
        }
    }

    /**
     * Sorts the list in place by column xy in ascending order. Collections.sort is stable, so
     * points with equal keys keep their previous order.
     */
    private static void sortValues( List<double[]> vals, final int xy )
    {
        Collections.sort( vals, new Comparator<double[]>()
        {
            public int compare( double[] o1, double[] o2 )
            {
                return Double.compare( o1[xy], o2[xy] );
            }

            public boolean equals( Object o )
            {
                return false;
            }

        } );
    }

    /**
     * Loads each graphData element of the configuration file into chartConfigs, keyed by its
     * GraphData id; a later element with the same id replaces the earlier one. The file name comes
     * from the configFile init parameter, defaulting to ChartConfigs.xml, and is resolved by
     * IOUtil.getConfigUrl with the install config directory and a classpath directory.
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );

        String cFile = config.getInitParameter( "configFile" );
        if ( cFile == null || cFile.length() == 0 )
        {
            cFile = "ChartConfigs.xml";
        }

        // Derives the classpath directory from this class's package: com.melbelor.reporting.chart
        // gives /com/melbelor/reporting/chart/xml.
        String sysDir = ChartServlet.class.getName().replace( '.', '/' );
        sysDir = sysDir.substring( 0, sysDir.lastIndexOf( '/' ) );
        sysDir = '/' + sysDir + "/" + "xml";

        URL confUrl = null;
        try
        {
            confUrl = IOUtil.getConfigUrl( cFile, Settings.MELBELOR_INSTALL_PATH + "/config", sysDir, false );
            Element root = XMLUtil.getRootElement( confUrl, false );
            List<String[]> params = new ArrayList<String[]>( 0 );

            List<Element> graphConfs = root.getChildren( "graphData" );
            for ( Element conf : graphConfs )
            {
                GraphData gd = new GraphData( conf, params );
                chartConfigs.put( gd.getId(), gd );

            }

            // The parameter must match y, true, Y or TRUE exactly. A second default instance
            // throws an Error, which is not an Exception and so passes the catch below without
            // being wrapped.
            if ( config.getInitParameter( "isDefault" ) != null && config.getInitParameter( "isDefault" ).matches( "y|true|Y|TRUE" ) )
            {
                if ( DEFAULTChartServlet != null )
                {
                    throw new Error( "There are two default ChartServlets!" );
                }
                DEFAULTChartServlet = this;
            }
        }
        catch ( Exception e )
        {
            // Any failure while loading is logged with the resolved URL, which is null if the
            // lookup itself failed, and rethrown so the container does not put the servlet into
            // service.
            System.err.println( "FileName: " + confUrl );
            e.printStackTrace();
            throw new ServletException( e );
        }
    }


    /**
     * GET requests get exactly the same handling as POST.
     */
    @Override
    /**
     * Path info should be in the form /{GraphId}/{showLegend}/{width}/{height}/{params}
     */
    public void doGet( final HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        doPost( request, response );
    }

    /**
     * Shared empty parameter list given to each GraphData built by addGraphData.
     */
    private static final List<String[]> emptyStringList = new ArrayList<String[]>( 0 );

    /**
     * This can succeed only once in all; it also fails when init has already registered a default.
     */
    public static final void setDefaultChartServlet( ChartServlet cs )
    {
        if ( DEFAULTChartServlet != null )
        {
            throw new Error( "DEFAULTChartServlet may not be set twice." );
        }

        DEFAULTChartServlet = cs;
    }

    /**
     * Forwards to the default servlet's addGraphData. With no default registered, the graph is
     * dropped and only a message is printed.
     */
    public static void addDefaultGraphData( String id, Element xml )
    {
        if ( DEFAULTChartServlet == null )
        {
            System.err.println( "no ChartServlet has isDefault='y' parameter in web.xml" );
            return;
        }
        DEFAULTChartServlet.addGraphData( id, xml );
    }

    /**
     * Builds the GraphData from the XML under the given id and stores it, replacing any entry with
     * that id. The containsKey check only decides whether to log, and concurrent readers see
     * either the old entry or the new one.
     */
    public void addGraphData( String id, Element xml )
    {
        final GraphData gd = new GraphData( xml, id, emptyStringList );
        if ( chartConfigs.containsKey( id ) )
        {
            System.err.printf( "Reloading known GraphData %s\n", id );
        }

        chartConfigs.put( id, gd );

    }
}
