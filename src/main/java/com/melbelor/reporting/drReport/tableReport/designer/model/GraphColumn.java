/*
 * Image column for GRAPH fields with a wider default image and a MAX default aggregation.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;

public class GraphColumn extends ImageColumn{
    private static final long serialVersionUID = 1L;

    protected GraphColumn(DBField treeField){
        super(treeField, TDModelConstants.ColumnType.GRAPH);
        // The ImageColumn constructor sets MIN first; this call replaces it with MAX along with
        // the graph format entries.
        this.setDefaultFormat();
    }
    private GraphColumn(GraphColumn source){
        super(source);
        // Assigned after super(source), which recomputes the aggregation from GROUPFUNCTION, so
        // the clone keeps the source's value instead.
        this.defaultAggregation = source.defaultAggregation;
    }
    @Override
    public GraphColumn getClone(User user){
        return new GraphColumn(this);
    }   
    /** Sets the default values for the graph column */
    @Override
    public void setDefaultFormat(){
        // Does not call the inherited version: width 250 instead of 180, height 180, GROUPFUNCTION
        // ALL, aggregation MAX, and DISPLAYASLINK "y" only for fields with a link resource.
        formatInputs.clear();
        formatInputs.put(TDModelConstants.FormatItem.IMAGEWIDTH, "250");
        formatInputs.put(TDModelConstants.FormatItem.IMAGEHEIGHT, "180");
        formatInputs.put(TDModelConstants.FormatItem.GROUPFUNCTION, TDModelConstants.GroupingId.ALL.toString());
        this.defaultAggregation = TDModelConstants.GroupingId.MAX;
        if (this.field.hasLinkResource())
            formatInputs.put(TDModelConstants.FormatItem.DISPLAYASLINK,"y");
    }

    
}
