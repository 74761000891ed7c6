/*
 * Base for columns that show images, such as GraphColumn. Its defaults put a width, a height and
 * an ALL group function in formatInputs, and keep a separate defaultAggregation. validate checks
 * the label and that both sizes are integers. Images are never sortable, aggregation cannot be
 * turned on, and every database column name of the field is returned whether or not grouping
 * applies.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;

public abstract class  ImageColumn extends Column{
    private static final long serialVersionUID = 1L;

    protected ImageColumn(DBField treeField, TDModelConstants.ColumnType columnType){
        super(treeField, columnType);
        // Subclass constructors call setDefaultFormat afterwards, which may replace this value.
        this.defaultAggregation = TDModelConstants.GroupingId.MIN;
    }
    protected ImageColumn(ImageColumn source){
        super(source);
        this.defaultAggregation = TDModelConstants.GroupingId.MIN;

        //recalculating the default aggregation - in case value set to other than MIN when cloning
        TDModelConstants.GroupingId aggregation = TDModelConstants.GroupingId.getGrouping(formatInputs.get(TDModelConstants.FormatItem.GROUPFUNCTION));
        if (TDModelConstants.GroupingId.ALL == aggregation)
            return;
        this.defaultAggregation = aggregation;
    }

    @Override
    public void setDefaultFormat(){
        // Clears every format entry first, so no earlier setting survives a reset.
        formatInputs.clear();
        formatInputs.put(TDModelConstants.FormatItem.IMAGEWIDTH, "180");
        formatInputs.put(TDModelConstants.FormatItem.IMAGEHEIGHT, "180");
        formatInputs.put(TDModelConstants.FormatItem.GROUPFUNCTION, TDModelConstants.GroupingId.ALL.toString());
        this.defaultAggregation = TDModelConstants.GroupingId.MIN;
        // DISPLAYASLINK is added only for fields with a link resource; otherwise it stays absent
        // after the clear.
        if (this.field.hasLinkResource())
        formatInputs.put(TDModelConstants.FormatItem.DISPLAYASLINK,"y");
    }
    @Override
    public boolean validate() throws IncorrectInputException{
        // All problems are collected before throwing, so one exception can report a missing
        // heading and both size errors together; the method never returns false.
        List<Message> mList = new ArrayList<Message>();
        String val = this.getLabel();
        if (val == null || val.length() == 0) {
            String s = "Missing column heading.";
            mList.add(new Message(s, Message.Level.ERROR, "designObjectLabel"));
        }
        val = this.getFormatSetting(TDModelConstants.FormatItem.IMAGEWIDTH);
        if (val == null || val.length() == 0){
            String s = "No image width entered.";
            mList.add(new Message(s, Message.Level.ERROR, TDModelConstants.FormatItem.IMAGEWIDTH));
        }else if (!DataFormat.isInteger(val)){
            String s = val + " is not an integer.";
            mList.add(new Message(s, Message.Level.ERROR, TDModelConstants.FormatItem.IMAGEWIDTH.toString()));
        }
        val = this.getFormatSetting(TDModelConstants.FormatItem.IMAGEHEIGHT);
        if (val == null || val.length() == 0){
            String s = "No image height entered.";
            mList.add(new Message(s, Message.Level.ERROR, TDModelConstants.FormatItem.IMAGEHEIGHT));
        }else if (!DataFormat.isInteger(val)){
            String s = val + " is not an integer.";
            mList.add(new Message(s, Message.Level.ERROR, TDModelConstants.FormatItem.IMAGEHEIGHT.toString()));
        }

        if (mList.size() == 0){
            return true;           
        }
        throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
    }

    @Override
    public String[] getDBTableColumnNames(boolean applyGrouping) {
        // applyGrouping is ignored; every database column name of the field is returned, and
        // callers that read index 0 get the first one.
        return getField().getDBTableColumnNames();
    }   
    @Override
    public String getSortColumn(){
        // An empty string rather than null stands for no sort column.
        return "";      //image cannot be sorted
    }
    @Override
    public String getRemoveHitsColumn(){
        return this.getDBTableColumnNames(false)[0];
    }
    @Override
    public boolean isSortable(){
        return false;   //images cannot be sorted
    }
    @Override
    public TDModelConstants.GroupingId[] getValidAggregations(){
        // link resources with multiple database column names use their own grouping set
        if (this.getField().getLinkResources() != null && this.getField().getDBTableColumnNames().length > 1){
            return TDModelConstants.LINKRESORUCE_MULTICOLOMN_GROUPING;
        }
        return TDModelConstants.ALPHANUMERICAL_GROUPING;
    }
    @Override
    public boolean enabledAggregation(){
        return false;   //aggregation cannot be turned on
    }

    @Override
    public String getSummaryText(boolean forDesignForm){
        // The result is HTML: label "Img" on field "Image" gives "<b>Img</b>   {Image}", prefixed
        // by the node name and "::" for the design form; the braces part is dropped when label and
        // field name are equal.
        StringBuilder sb = new StringBuilder(100);
        if (forDesignForm){
            sb.append(this.getNodeName()).append("::");
        }
        sb.append("<b>").append(this.getLabel()).append("</b>");
        if (!this.getFieldName().equals(this.getLabel())){
            sb.append("   {").append(this.getFieldName()).append("}");
        }
        return sb.toString();
    }
}
