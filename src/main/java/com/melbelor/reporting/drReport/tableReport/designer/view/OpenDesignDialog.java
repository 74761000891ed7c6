/*
 * Builds the HTML dialog for opening a saved table design. All members are static: the template is
 * loaded once, and toHTML fills it with hidden fields defaulting to the OPEN save event, a confirm
 * box, a designId select, an append-to-current checkbox and Open and Cancel buttons. The confirm
 * box's visibility and messages depend on the confirmOpen element. The select collects up to three
 * sources in order: official designs in one unlabelled group, the user's own designs under My
 * Reports, and public designs grouped by owner name; a source that yields nothing is left out.
 */
package com.melbelor.reporting.drReport.tableReport.designer.view;

import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignSavingHandler;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.CheckInputElement;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenDesignDialog
{
  private static final StringTemplate TEMPLATE;
  
  static
  {
    String filename = "html/OpenDesignDialog.html";
    // Loaded as a resource relative to the SaveDesignDialog class.
    String template = IOUtil.getResource(SaveDesignDialog.class, filename);
    
    Map<String, String> replacements = new HashMap<String, String>();
    String servletName = TableDesignerServlet.class.getName();
    replacements.put("#FORMActionUrl#", servletName);
    TEMPLATE = new StringTemplate(template, replacements);
  }

  /**
   * Private constructor, so the class is used only through its static methods.
   */
  private OpenDesignDialog()
  {}
  
  public static String toHTML(TableDesignerData tdData) throws IncorrectInputException
  {
    Replacement templatePR = TEMPLATE.createTemplateReplacement();

    String defaultEvent = TableDesignSavingHandler.TDSaveEvent.OPEN.toString();
    String value = TableDesignerServlet.EDITOR_FRAME.getId();
    ServletHiddenElement hEle = new ServletHiddenElement(tdData, defaultEvent, value);
    
    templatePR.addChildReplacement("#servletHiddenEle#", hEle.toString());

    // A non-null, non-empty confirmOpen value makes the confirm box visible and shows the pending
    // messages.
    String confirmOpen = tdData.getElementValue("confirmOpen");
    if(confirmOpen != null && confirmOpen.length() > 0)
    {
      templatePR.addChildReplacement("#visibility#", "visible");
    }
    else
    {
      templatePR.addChildReplacement("#visibility#", "hidden");
    }
    // Show the pending messages in the confirm box, then clear them
    if(confirmOpen != null && confirmOpen.length() > 0)
    {
      ServletMessageElement msgEle = new ServletMessageElement(tdData);
      templatePR.addChildReplacement("#message#", msgEle.toString());
      // Clearing after rendering keeps these messages out of the next rendering from tdData.
      tdData.clearMessageList();
    }
    else
    {
      templatePR.addChildReplacement("#message#", "");
    }
    
    compileReportDesignMenu(templatePR, tdData);
    // The stored addToCurrent value is removed before the checkbox is built from tdData, so it
    // starts without a stored value.
    tdData.removeElementValue("addToCurrent");
    CheckInputElement ci = new CheckInputElement(tdData);
    ci.addCheckBox("addToCurrent", 
        "Append to current design");
    // Index 0 is the single check box just added.
    templatePR.addChildReplacement("#addToCurrent#", ci.getCheckInputString(0));
    
    // Open and Cancel buttons are joined with three non-breaking spaces and a newline.
    StringBuilder sb = new StringBuilder(500);
    String event = TableDesignSavingHandler.TDSaveEvent.OPEN.toString();
    ServletSubmitElement sEle = new ServletSubmitElement(tdData, "Open", event);
    sEle.setCSSClass("button");
    sb.append(sEle.toString()).append("&nbsp;&nbsp;&nbsp;\n");
    event = TableDesignSavingHandler.TDSaveEvent.CANCEL.toString();
    sEle = new ServletSubmitElement(tdData, "Cancel", event);
    sEle.setCSSClass("button");
    sb.append(sEle.toString()).append('\n');
    templatePR.addChildReplacement("#submitElements#", sb.toString());
    
    return TEMPLATE.generateString(templatePR);
  }

  private static void compileReportDesignMenu(Replacement templatePR, TableDesignerData tdData)
  {
    // Groups are added in a fixed order, official, private, then public, each sorted first; a null
    // group is skipped.
    SelectElement selEle = new SelectElement(tdData, "designId");
    
    OptionGroupElement optGrp = getOfficialDesignOptions(tdData);
    if(optGrp != null)
    {
      optGrp.sortOptionElement();
      selEle.addOptionGroup(optGrp);
    }
    
    optGrp = getPrivateDesignOptions(tdData);
    if(optGrp != null)
    {
      optGrp.sortOptionElement();
      selEle.addOptionGroup(optGrp);
    }
    
    OptionGroupElement[] optGrps = getPublicDesignOptions(tdData);
    if(optGrps != null)
    {
      for(OptionGroupElement og : optGrps)
      {
        og.sortOptionElement();
      }
      selEle.addOptionGroup(optGrps);
    }
    
    templatePR.addChildReplacement("#dbDesignList#", selEle.toString());
  }

  private static OptionGroupElement getOfficialDesignOptions(DRReportData data)
  {
    // A null record array means no official group; column 0 is the design name and column 1 its
    // id, under a group with no label.
    Record[] recs = TableDesignSavingHandler.getOfficialDesignRecords(data);
    if(recs == null)
    {
      return null;
    }
    
    OptionGroupElement opts = new OptionGroupElement(null);
    for(Record rec : recs)
    {
      String designName = rec.getString(0);
      String designID = rec.getString(1);
      opts.addOption(new OptionElement(designName, designID));
    }

    return opts;
  }

  private static OptionGroupElement getPrivateDesignOptions(DRReportData data)
  {
    // The private list comes from the SELTDMenuPri query run with the user's database id and the
    // tree id; when addQuery returns false the group is dropped.
    long userId = data.getUser().getUserDBId();
    String treeId = data.getTree().getTreeId();
    Object[] params = {userId, treeId};
    
    OptionGroupElement opts = new OptionGroupElement("My Reports");
    if(!opts.addQuery(TableDesignSavingHandler.SELTDMenuPri, params))
    {
      return null;
    }
    
    return opts;
  }
  
  private static OptionGroupElement[] getPublicDesignOptions(DRReportData data)
  {
    Record[] recs = TableDesignSavingHandler.getPublicDesignRecords(data);
    if(recs == null)
    {
      return null;
    }
    
    List<OptionGroupElement> optList = new ArrayList<OptionGroupElement>();
    OptionGroupElement opts = new OptionGroupElement(null);
    optList.add(opts);
    
    // Records are grouped by owner name in column 3 in runs of equal names, so a name whose
    // records are not adjacent gets more than one group. upCnt counts the current group's records
    // and is zero at the top of the loop only for the first record, when the initial unlabelled
    // group is relabelled instead of a new one being made. For example, owners A, A, B give groups
    // A with 2 options and B with 1.
    String lastUserName = "";
    int upCnt = 0;
    for(Record rec : recs)
    {
      String designName = rec.getString(0);
      String designID = rec.getString(1);

      String userName = rec.getString(3);
      if(!lastUserName.equals(userName))
      {
        if(upCnt == 0)
        {
          // Handle the default Option Group
          opts.setLabel(userName);
        }
        else
        {
          opts = new OptionGroupElement(userName);
          optList.add(opts);
          upCnt = 0;
        }
      }
      opts.addOption(new OptionElement(designName, designID));

      lastUserName = userName;
      upCnt++;
    }
    
    // upCnt is still zero here only when the array was empty, so the unused initial group is
    // removed and null is returned.
    if(upCnt == 0)
    {
      optList.remove(optList.size() - 1);
    }
    
    if(optList.size() == 0)
    {
      return null;
    }
    
    return optList.toArray(new OptionGroupElement[optList.size()]);
  }
}
