/*
 * Renders the HTML form for editing one image column in the table designer. The static block loads
 * the template once and maps its tokens to parameter names, including the image width and height
 * format item names. toHTML then fills a fresh Replacement from the ColumnHandler with the
 * heading, current width and height, hidden fields, node, field and position, any messages and
 * three buttons.
 */
package com.melbelor.reporting.drReport.tableReport.designer.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.reporting.drReport.tableReport.designer.controller.ColumnHandler;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TDControlConstants;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

public class ImageColumnForm
{
  private static final StringTemplate FORM_TEMPLATE;
  
  private DRReportData drData;
  private ColumnHandler colHandler;
  
  static
  {
    String filename = "html/ImageColumnForm.html";
    // Read as a resource relative to the ColumnForm class, as ColumnSetForm also does.
    String templateText = IOUtil.getResource(ColumnForm.class, filename);
    
    Map<String, String> replacements = new HashMap<String, String>();
    replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
    
    String servletName = TableDesignerServlet.class.getName();
    replacements.put("#FORMActionUrl#", servletName);

    replacements.put("#_NODEId_#", "nodeId");
    replacements.put("#_FIELDId_#", "fieldId");
    
    String param = "positionIndex";
    replacements.put("#_POSIndex_#", param);
    param = "designObjectLabel";
    replacements.put("#_COLHead_#", param);
    
    // The width and height tokens become the names of the IMAGEWIDTH and IMAGEHEIGHT format items,
    // the same items whose values toHTML reads.
    param = TDModelConstants.FormatItem.IMAGEWIDTH.toString();
    replacements.put("#_IMAGEWidth_#", param);
    param = TDModelConstants.FormatItem.IMAGEHEIGHT.toString();
    replacements.put("#_IMAGEHeight_#", param);

    // Only this one template is built; no script sub-templates are split off here.
    FORM_TEMPLATE = new StringTemplate(templateText, replacements);
  }
  
  public ImageColumnForm(DRReportData data, ColumnHandler handler)
  {
    this.drData = data;
    this.colHandler = handler;
  }
  
  public String toHTML(String title) throws IncorrectInputException
  {
    // A new Replacement per call keeps each rendering's values apart on the shared template.
    Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();

    templatePR.addChildReplacement("#formTitle#", title);
    templatePR.addChildReplacement("#colHead#", this.colHandler.getColumnHeading());
    
    // Current width and height come from the column's format settings for the two format items
    // named in the template.
    String width = this.colHandler.getColumnFormatSetting(TDModelConstants.FormatItem.IMAGEWIDTH);
    templatePR.addChildReplacement("#imageWidth#", width);
    String height = this.colHandler.getColumnFormatSetting(TDModelConstants.FormatItem.IMAGEHEIGHT);
    templatePR.addChildReplacement("#imageHeight#", height);
    
    String defaultEvent = TDControlConstants.DesignAction.SUBMIT_DESIGN.toString();
    String value = TableDesignerServlet.EDITOR_FRAME.getId();
    // Hidden fields carry the report state, with SUBMIT_DESIGN as default event and the editor
    // frame id.
    ServletHiddenElement hiddenFields = new ServletHiddenElement(this.drData, defaultEvent, value);
    value = hiddenFields.toString();
    templatePR.addChildReplacement("#servletHiddenEle#", value);
    
    templatePR.addChildReplacement("#nodeId#", this.colHandler.getColumnNodeId());
    templatePR.addChildReplacement("#fieldId#", this.colHandler.getColumnFieldId());
    templatePR.addChildReplacement("#posIndex#", Integer.toString(this.colHandler.getPositionIndex()));

    // Messages go straight into #messages#, empty when there are none; no separate section marker
    // is used.
    value = "";
    if(this.drData.getMessages().size() > 0)
    {
      ServletMessageElement msgEle = new ServletMessageElement(this.drData);
      value = msgEle.toString();
    }
    templatePR.addChildReplacement("#messages#", value);
    
    compileSubmitButtons(templatePR);
    
    return FORM_TEMPLATE.generateString(templatePR);
  }
  
  private void compileSubmitButtons(Replacement templatePR)
  {
    // Three buttons: Submit sends SUBMIT_DESIGN, Cancel sends CANCEL_DESIGN and Default Format
    // sends RESET_DESIGN, all styled with the button class.
    String event = TDControlConstants.DesignAction.SUBMIT_DESIGN.toString();
    ServletSubmitElement sEle = new ServletSubmitElement(this.drData, "Submit", event);
    sEle.setCSSClass("button");
    templatePR.addChildReplacement("#submitEle#", sEle.toString());
    
    event = TDControlConstants.DesignAction.CANCEL_DESIGN.toString();
    sEle = new ServletSubmitElement(this.drData, "Cancel", event);
    sEle.setCSSClass("button");
    templatePR.addChildReplacement("#cancelEle#", sEle.toString());

    event = TDControlConstants.DesignAction.RESET_DESIGN.toString();
    sEle = new ServletSubmitElement(this.drData, "Default Format", event);
    sEle.setCSSClass("button");
    templatePR.addChildReplacement("#resetEle#", sEle.toString());
  }
}
