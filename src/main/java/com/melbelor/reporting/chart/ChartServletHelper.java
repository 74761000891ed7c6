/*
 * Builds the chart URLs that ChartServlet parses and wraps them in HTML img or VML image markup,
 * carrying the session id as a jsessionid path parameter.
 */
package com.melbelor.reporting.chart;

import com.melbelor.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ChartServletHelper
{

    private ChartServletHelper()
    {

    }

    /**
     * For id g1, 400 by 300, legend on and parameter a b, the result is SERVLET_BASE followed by
     * /ChartServlet/g1/true/400/300/a+b.png. Each parameter is URL-encoded as UTF-8, and the
     * trailing .png is what the servlet strips from the last segment.
     */
    public static String getChartUrl( String graphDId, int w, int h, boolean showLegend, String... params )
    {
        StringBuilder sb = new StringBuilder( 40 + 10 * params.length );

        sb.append( Settings.SERVLET_BASE ).append( "/ChartServlet/" )
                .append( graphDId ).append( '/' )
                .append( showLegend ).append( '/' ).append( w ).append( '/' ).append( h );

        try
        {
            for ( String param : params )
            {
                sb.append( '/' ).append( URLEncoder.encode( param, "UTF-8" ) );
            }
        }
        catch ( UnsupportedEncodingException e )
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new Error( "Should not happen", e );
        }

        sb.append( ".png" );

        return sb.toString();
    }

    public static String getChartImgElement( String sessionId, String graphId, int w, int h, boolean showLegend, String... params )
    {
        String url = getChartUrl( graphId, w, h, showLegend, params );

        StringBuilder sb = new StringBuilder( url.length() * 2 + 80 );

        sb.append( "<img src='" ).append( url );

        // The session id goes after the .png suffix and is added only when it is non-empty.
        if ( sessionId != null && sessionId.length() > 0 )
        {
            sb.append( ";jsessionid=" ).append( sessionId );
        }

        sb.append( "'/>" );

        return sb.toString();
    }

    public static String getExcelChartElement( String baseUrl, String sessionId, String graphDId, int w, int h, boolean showLegend, String... params )
    {
        String url = getChartUrl( graphDId, w, h, showLegend, params );

        StringBuilder sb = new StringBuilder( url.length() * 2 + 80 );

        // Unlike the img variant, this one always appends the session id.
        sb.append( "<v:image src=\"" ).append( url ).append( ";jsessionid=" ).append( sessionId ).append( "\"" )
                .append( " style=\"margin-left:1;margin-top:1;" )
                .append( "width:" ).append( w ).append( ";height:" ).append( h ).append( "\"" )
                .append( " o:title=\"\">" )
                .append( "<o:lock position=\"true\"/>" ).append( "</v:image>" );

        return sb.toString();
    }
}
