/*
 * Renders the HTML editor form for a column set in the table designer. A static block loads the
 * form template once, maps its placeholder tokens to parameter names and splits off two script
 * snippets. toHTML then fills a fresh Replacement from the ColumnSetHandler's state: hidden
 * fields, action URLs, the display and aggregation choices, optional restriction and message
 * sections, one summary row per column and the submit buttons. compileSummary writes a
 * moveToPosIdx value into the shared DRReportData for each row before building that row's select,
 * so rendering also changes the data object.
 */
package com.melbelor.reporting.drReport.tableReport.designer.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.reporting.drReport.tableReport.designer.controller.ColumnSetHandler;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TDControlConstants;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.utility.StringHelper;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

public class ColumnSetForm
{
  /**
   * Shared form template with both script snippet markers blanked out; each toHTML call fills it
   * through its own Replacement.
   */
  private static final StringTemplate FORM_TEMPLATE; 
  /**
   * Text of the #SBOnClick# sub-template; compileSummary fills its nodeId, cBoxFieldId,
   * cBoxPosIndex and event tokens per column to make the edit button's click script.
   */
  private static final String ONClickAddOn;
  /**
   * Text of the #SELOnChange# sub-template; its fromPosIdx token is replaced with the row index to
   * make each move select's change script.
   */
  private static final String SELOnChange;
  /**
   * Image folder under the servlet context; for example, a context of reports gives /reports/img.
   */
  private static final String IMGSrc = '/' + Settings.SERVLET_CONTEXT + "/img";
  
  static
  {
    String filename = "html/ColumnSetForm.html";
    // The html path is resolved as a resource relative to the ColumnForm class, not this one.
    String templateText = IOUtil.getResource(ColumnForm.class, filename);
    
    Map<String, String> replacements = new HashMap<String, String>();
    replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
    
    String servletName = TableDesignerServlet.class.getName();
    replacements.put("#FORMActionUrl#", servletName);
    String frameId = TableDesignerServlet.EDITOR_FRAME.getName();
    replacements.put("#EDITFrameName#", frameId);

    // Each #_..._# token is swapped for a fixed parameter name when the template is built.
    String param = "moveFromPosIdx";
    replacements.put("#_MOVEFromPosIdx_#", param);
    param = "moveToPosIdx";
    replacements.put("#_MOVEToPosIdx_#", param);
    replacements.put("#_NODEId_#", "nodeId");
    replacements.put("#_FIELDId_#", "fieldId");
    
    param = "positionIndex";
    replacements.put("#_POSIndex_#", param);
    param = "designObjectLabel";
    replacements.put("#_SETLabel_#", param);

    param = "colDisplay";
    replacements.put("#_COLDisplay_#", param);
    param = "aggregateValue";
    replacements.put("#_AGGREGATEValues_#", param);
    param = "includeInput";
    replacements.put("#_CBOXPosIndex_#", param);
    // Length of the include-column parameter name
    param = String.valueOf(param.length());
    // includeInput has 12 characters, so #CBOXPosIndexLEN# becomes "12"; renaming the parameter
    // above changes this value with it.
    replacements.put("#CBOXPosIndexLEN#", param);
    replacements.put("#_BOXId_#", "boxId");
    replacements.put("#_BOXChecked_#", "boxChecked");
    
    StringTemplate template = new StringTemplate(templateText, replacements);
    // The sub-templates are read from the token-resolved template, so the snippets already carry
    // the parameter names mapped above.
    ONClickAddOn = template.getSubTemplate("#SBOnClick#");
    SELOnChange = template.getSubTemplate("#SELOnChange#");

    // The map is reused: it is cleared, then the two snippet markers are blanked so the final
    // template renders the form without the raw snippets.
    replacements.clear();
    replacements.put("#SBOnClick#", "");
    replacements.put("#SELOnChange#", "");
    FORM_TEMPLATE = new StringTemplate(template, replacements);
  }
  
  private DRReportData drData;
  private ColumnSetHandler csHandler;
  
  public ColumnSetForm(DRReportData data, ColumnSetHandler handler)
  {
    this.drData = data;
    this.csHandler = handler;
  }

  public String toHTML(String title) throws IncorrectInputException
  {
    // A new Replacement per call keeps each rendering's values apart while the static template is
    // shared.
    Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();
    
    templatePR.addChildReplacement("#formTitle#", title);
    templatePR.addChildReplacement("#setLabel#", csHandler.getColumnSetLabel());

    String defaultEvent = TDControlConstants.DesignAction.SUBMIT_DESIGN.toString();
    String value = TableDesignerServlet.EDITOR_FRAME.getId();
    // Hidden fields carry the report state, SUBMIT_DESIGN as default event and the editor frame
    // id; the same object then builds every action URL below.
    ServletHiddenElement hiddenFields = new ServletHiddenElement(this.drData, defaultEvent, value);
    value = hiddenFields.toString();
    templatePR.addChildReplacement("#servletHiddenEle#", value);
    
    value = hiddenFields.toURL(TableDesignerServlet.class.getName(), 
        TDControlConstants.DesignAction.SWITCH_COL_DISPLAY.toString(), "");
    templatePR.addChildReplacement("#colDisplayChangeUrl#", value);
    
    // The event here is the literal text #event# rather than a design action.
    value = hiddenFields.toURL(TableDesignerServlet.class.getName(), "#event#", "");
    templatePR.addChildReplacement("#editObjectUrl#", value);
    
    // Exactly one display option is marked selected: vertical when the handler reports vertical
    // display, horizontal otherwise.
    if(this.csHandler.displayVertical())
    {
      templatePR.addChildReplacement("#colDisplayHD#", "");
      templatePR.addChildReplacement("#colDisplayVD#", "selected");
    }
    else
    {
      templatePR.addChildReplacement("#colDisplayHD#", "selected");
      templatePR.addChildReplacement("#colDisplayVD#", "");
    }
    
    value = hiddenFields.toURL(TableDesignerServlet.class.getName(), 
        TDControlConstants.DesignAction.SWITCH_AGGREGATION.toString(), "");
    templatePR.addChildReplacement("#aggregateClickUrl#", value);
    value = "aggregateValue";
    templatePR.addChildReplacement("#aggregateValue#", value);
    
    value = "";
    if(this.csHandler.isAggregateAll())
    {
      value = "checked";
    }
    templatePR.addChildReplacement("#aggregateCheck#", value);

    // The checkbox click URL targets the query builder servlet, named by string, with its
    // CHECK_BOX action instead of a designer action.
    value = hiddenFields.toURL("com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet", 
        QBControlConstants.InputAction.CHECK_BOX.toString(), "");
    templatePR.addChildReplacement("#boxClickUrl#", value);

    value = hiddenFields.toURL(TableDesignerServlet.class.getName(), 
        TDControlConstants.DesignAction.MOVETO_POSIDX.toString(), "");
    templatePR.addChildReplacement("#moveToURLParam#", value);
    templatePR.addChildReplacement("#nodeId#", this.csHandler.getColumnSetNodeId());
    // A null field id becomes an empty string; the node id and position index are inserted as
    // given.
    templatePR.addChildReplacement("#fieldId#", StringHelper.nullToEmptyString(this.csHandler.getColumnSetFieldId()));
    templatePR.addChildReplacement("#posIndex#", Integer.toString(this.csHandler.getPositionIndex()));

    compileRestrictionText(templatePR);
    
    // With messages, the message section is registered and filled; with none, the whole section
    // marker is blanked.
    if(this.drData.getMessages().size() > 0)
    {
      ServletMessageElement msgEle = new ServletMessageElement(this.drData);
      Replacement msgSec = templatePR.registerChildReplacement("#messageSec#");
      msgSec.addChildReplacement("#messages#", msgEle.toString());
    }
    else
    {
      templatePR.addChildReplacement("#messageSec#", "");
    }

    compileSummary(templatePR);
    compileSubmitElements(templatePR);
    
    return FORM_TEMPLATE.generateString(templatePR);
  }

  private void compileRestrictionText(Replacement templatePR)
  {
    // An empty restriction text blanks the section; otherwise the section and its nested
    // restricTxt part are registered and given the text.
    String text = this.csHandler.getRestrictionText();
    if(text.length() == 0)
    {
      templatePR.addChildReplacement("#restrictSec#", "");
      return;
    }
    
    Replacement sec = templatePR.registerChildReplacement("#restrictSec#");
    Replacement tPR = sec.registerChildReplacement("#restricTxt#");
    tPR.addChildReplacement("#restriction#", text);
  }

  private void compileSubmitElements(Replacement templatePR)
  {
    // One Submit element is rendered twice, first with the hiddenButton class and then with
    // button, so the two strings differ only in class.
    String event = TDControlConstants.DesignAction.SUBMIT_DESIGN.toString();
    ServletSubmitElement sEle = new ServletSubmitElement(this.drData, "Submit", event);
    sEle.setCSSClass("hiddenButton");
    templatePR.addChildReplacement("#hiddenSubmitEle#", sEle.toString());
    
    sEle.setCSSClass("button");
    templatePR.addChildReplacement("#submitEle#", sEle.toString());

    event = TDControlConstants.DesignAction.CANCEL_DESIGN.toString();
    sEle = new ServletSubmitElement(this.drData, "Cancel", event);
    sEle.setCSSClass("button");
    templatePR.addChildReplacement("#cancelEle#", sEle.toString());
  }
  
  private void compileSummary(Replacement templatePR)
  {
    // One #summary# child is registered per column; with zero columns none is registered.
    int colCount = this.csHandler.getColumnCount();

    for(int i = 0; i < colCount; i++)
    {
      Replacement summaryPR = templatePR.registerChildReplacement("#summary#");
      
      // The row index is stored under moveToPosIdx in the shared drData before the select of that
      // name is built from it, overwriting the previous row's value.
      this.drData.setElementValue("moveToPosIdx", Integer.toString(i));
      SelectElement selEle = new SelectElement(this.drData, "moveToPosIdx");
      selEle.setStyleSheetClass("moveTo");
      
      OptionGroupElement optGrp = new OptionGroupElement(null);
      // The row's own position shows only its number, the next position is left out, the others
      // show number and heading, and append (value colCount) comes last. For example, colCount 3,
      // row 0 gives 1 (0), "3 - heading" (2), append (3); row 2 gives "1 - heading" (0), "2 -
      // heading" (1), 3 (2), append (3).
      for(int j = 0; j < colCount; j++)
      {
        String idx = String.valueOf(j);
        String pos = String.valueOf(j + 1);
        String label = this.csHandler.getColumnHeading(j);
        if(j == i)
        {
          optGrp.addOption(new OptionElement(pos, idx));
        }
        else if(j != i + 1)
        {
          optGrp.addOption(new OptionElement(pos + " - " + label, idx));
        }
      }
      String idx = String.valueOf(colCount);
      optGrp.addOption(new OptionElement("append", idx));
      
      selEle.addOptionGroup(optGrp);
      
      // replaceFirst swaps only the first fromPosIdx match, so the row index lands in that one
      // place.
      String onChange = SELOnChange.replaceFirst("fromPosIdx", String.valueOf(i));
      selEle.setOnChangeScript(onChange);
      summaryPR.addChildReplacement("#moveToPosEle#", selEle.toString());
      
      // The click script gets the URL-encoded node id and column field id, the row index and
      // finally the OPEN_DESIGN event, each by first match only.
      String onClick = ONClickAddOn.replaceFirst("nodeId", 
          StringHelper.urlEncode(this.csHandler.getColumnSetNodeId()));
      onClick = onClick.replaceFirst("cBoxFieldId", 
          StringHelper.urlEncode(this.csHandler.getColumnFieldId(i)));
      onClick = onClick.replaceFirst("cBoxPosIndex", Integer.toString(i));
      String event = TDControlConstants.DesignAction.OPEN_DESIGN.toString();
      // The button itself has an empty event; the OPEN_DESIGN event is carried only in its click
      // script.
      ServletSubmitElement sEle = new ServletSubmitElement(this.drData, "Edit", "");
      sEle.setCSSClass("img");
      sEle.setImageSource(IMGSrc + "/pen.png");
      sEle.addToOnClickScript(onClick.replaceFirst("event", event));
      summaryPR.addChildReplacement("#editAttrEle#", sEle.toString());

      // Each row's checkbox is tied to its index and checked when the handler includes that
      // column.
      summaryPR.addChildReplacement("#cBoxPosIndex#", Integer.toString(i));
      String value = "";
      if(this.csHandler.columnIsIncluded(i))
      {
        value = "checked";
      }
      summaryPR.addChildReplacement("#cBoxCheck#", value);
      
      summaryPR.addChildReplacement("#formatSummary#", this.csHandler.getColumnSummary(i));
    }
  }
}
