/*
 * Reads the name and the line and mark flags that every chart data set shares from an XML element,
 * and createDataSet picks the concrete class from the element's type attribute.
 */
package com.melbelor.reporting.chart;

import java.util.List;

import org.jdom.Element;

public abstract class AbstractDataSet implements DataSet
{
    private final String name;
    private final boolean isConnected, showMarks;

    AbstractDataSet( Element xmlEle, List<String[]> substParam )
    {
        String lName = Util.getAttributeValue( xmlEle, "name", substParam );
        String tmp = Util.getAttributeValue( xmlEle, "isConnected", substParam );
        // Only the exact lowercase string y switches a flag on; any other value, including null,
        // leaves it false.
        boolean lConnected = "y".equals( tmp );
        tmp = Util.getAttributeValue( xmlEle, "showMarks", substParam );
        boolean lShowMarks = "y".equals( tmp );

        name = lName;
        isConnected = lConnected;
        showMarks = lShowMarks;
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    public boolean showMarks()
    {
        return showMarks;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Only the types sql and txt are accepted; any other value, including a missing type, ends in
     * an Error.
     */
    static DataSet createDataSet( Element xmlEle, List<String[]> substParam )
    {
        String type = Util.getAttributeValue( xmlEle, "type", substParam );
        if ( "sql".equals( type ) )
        {
            return new SQLDataSet( xmlEle, substParam );
        }
        if ( "txt".equals( type ) )
        {
            return new TextDataSet( xmlEle, substParam );
        }

        throw new Error( "Unknown DataSet type: " + type );
    }
}
