/*
 * Renders the HTML form in which a user sets one text search condition for a query field. The
 * template is read once when the class loads, with fixed placeholders mapped to parameter names
 * and search type names. Each toHTML call creates a fresh replacement set, fills it from the
 * TextFieldInputHandler and the report data, and generates the page. The form posts to the table
 * designer servlet for TableDesignerData and to the query builder servlet otherwise, and only
 * STRING inputs get the list-of-values select and the case-sensitivity option.
 */
package com.melbelor.reporting.drReport.queryBuilder.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.queryBuilder.controller.TextFieldInputHandler;
import com.melbelor.reporting.drReport.queryBuilder.model.QBModelConstants;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.ElementValueContainer;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

public class FieldInputForm 
{
   /**
    * Shared by all instances; the fixed placeholders are resolved once, and per-call ones go
    * through createTemplateReplacement.
    */
   private static final StringTemplate FORM_TEMPLATE;
   
   static
   {
      // The template is a classpath resource found relative to this class. The replacements map
      // placeholders to request parameter names and to the TextSearch names that TextFieldInput
      // uses as map keys, so the form's field names line up with those keys.
      String filename = "html/FieldInputForm.html";
      String template = IOUtil.getResource(FieldInputForm.class, filename);
      Map<String,String> replacements = new HashMap<String,String>();
         replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);

         replacements.put("#_NODEId_#", "nodeId");
         replacements.put("#_FIELDId_#", "fieldId");
         replacements.put("#_POSIndex_#", "positionIndex");

         replacements.put("#_TEXT_SEARCH_#", "_searchType_");
         replacements.put("#_LOV_LIST_#", "_lovType_");

         replacements.put("#LIST#", QBModelConstants.TextSearch.LIST.toString());
         replacements.put("#GREATER_EQ#", QBModelConstants.TextSearch.GREATER_EQUAL.toString());
         replacements.put("#LESS_EQ#", QBModelConstants.TextSearch.LESS_EQUAL.toString());
         replacements.put("#BETWEEN#", QBModelConstants.TextSearch.BETWEEN.toString());
         replacements.put("#EXIST#", QBModelConstants.TextSearch.EXISTS.toString());


         replacements.put("#_CASESensitive_#", QBControlConstants.PNAM_CASE_SENSITIVE);
      FORM_TEMPLATE = new StringTemplate(template, replacements);
   }
   
   private DRReportData drData;
   private TextFieldInputHandler fiHandler;
   /**
    * The position index and format instruction are read from the handler once, at construction;
    * later changes in the handler do not show up in the rendered form.
    */
   private int posIndex;
   private String instruction;
   
   public FieldInputForm(DRReportData data, TextFieldInputHandler handler)
   {
      this.drData = data;
      this.fiHandler = handler;
      this.posIndex = fiHandler.getPositionIndex();
      this.instruction = fiHandler.getFieldFormatInstruction();
   }
   
   public String toHTML() throws IncorrectInputException
   {
      // Uses the handler's extended field name as the form title.
      return toHTML(fiHandler.getInputExtendedFieldName());
   }
   
   public String toHTML(String title) throws IncorrectInputException
   {
      // A new replacement set for each call keeps renders independent while the template itself is
      // shared.
      Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();
      templatePR.addChildReplacement("#formTitle#", title);
      
      String value;
      // The data type decides both the form action and the editor frame id passed to the hidden
      // fields.
      if(drData instanceof TableDesignerData)
      {
         templatePR.addChildReplacement("#formActionUrl#", "com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet");
         value = TableDesignerServlet.EDITOR_FRAME.getId();
      }
      else
      {
         templatePR.addChildReplacement("#formActionUrl#", "com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet");
         value = QueryBuilderServlet.EDITOR_FRAME.getId();
      }
      String defaultEvent = QBControlConstants.InputAction.SUBMIT_INPUT.toString();
      // The hidden fields carry SUBMIT_INPUT as the default event, together with the chosen frame
      // id.
      ServletHiddenElement hiddenFields = new ServletHiddenElement(drData, defaultEvent, value);
            
      value = hiddenFields.toString();
      templatePR.addChildReplacement("#servletHiddenEle#", value);

      templatePR.addChildReplacement("#nodeId#", fiHandler.getInputNodeId());
      templatePR.addChildReplacement("#fieldId#", fiHandler.getInputFieldId());
      templatePR.addChildReplacement("#posIndex#", Integer.toString(posIndex));


      value = "";
      // The messages block is rendered only when the report data holds messages; otherwise the
      // slot is emptied.
      if(drData.getMessages().size() > 0)
      {
         ServletMessageElement msgEle = new ServletMessageElement(drData);
         value = msgEle.toString();
      }

      templatePR.addChildReplacement("#messages#", value);

      // A non-null instruction fills a nested section; null blanks the whole section.
      if(instruction != null)
      {
         Replacement instrucEle = templatePR.registerChildReplacement("#instructionEle#");
         instrucEle.addChildReplacement("#instructionTxt#", instruction);
      }
      else
         templatePR.addChildReplacement("#instructionEle#", "");
      
      // selectSec
      if(fiHandler.getFieldInputType() == QBModelConstants.InputType.STRING)
      {
         // An empty list of values blanks the select section instead of rendering an empty select
         // element.
         String lov = getListOfValuesHTML();
         if(lov.length() == 0)
            templatePR.addChildReplacement("#selectSec#", "");
         else
         {
            Replacement childPR = templatePR.registerChildReplacement("#selectSec#");
            childPR.addChildReplacement("#selectEle#", lov);
         }
         
         Replacement caseOptElePR = templatePR.registerChildReplacement("#caseOptEle#");
         // The case option is checked when the handler reports case sensitivity, and disabled when
         // the handler says the option is disabled.
         String status = getCheckTxt(fiHandler.inputFieldIsCaseSensitive());
         caseOptElePR.addChildReplacement("#case_check#", status);
         
         status = "";
         if(fiHandler.inputFieldCaseOptionDisabled())
            status = "disabled";
         
         caseOptElePR.addChildReplacement("#case_disabled#", status);
         caseOptElePR.addChildReplacement("#caseOptLabel#", "Case Sensitive");
         
      }
      else
      {
         // Non-STRING inputs get neither the select nor the case option.
         templatePR.addChildReplacement("#selectSec#", "");
         templatePR.addChildReplacement("#caseOptEle#", "");
      }
      
      // LIST
      boolean selected = fiHandler.isSelectedSearchType(QBModelConstants.TextSearch.LIST);
      // Each search type's choice is marked checked from the handler's current selection.
      templatePR.addChildReplacement("#list_check#", getCheckTxt(selected)); 
      
      value = getInputLabel(fiHandler.getFieldInputType(),QBModelConstants.TextSearch.LIST);
      templatePR.addChildReplacement("#list_label#", value);
      
      value = fiHandler.getInputSearchValues(QBModelConstants.TextSearch.LIST)[0];
      // Values the user typed are echoed back into the page, so they pass through escapeHtml; a
      // quote or angle bracket in the text could otherwise break the surrounding markup.
      templatePR.addChildReplacement("#list_userInput#", escapeHtml(value));
      
      // GREATER_EQUAL
      selected = fiHandler.isSelectedSearchType(QBModelConstants.TextSearch.GREATER_EQUAL);
      templatePR.addChildReplacement("#greaterEqual_check#", getCheckTxt(selected));
      
      value = getInputLabel(fiHandler.getFieldInputType(),QBModelConstants.TextSearch.GREATER_EQUAL);
      templatePR.addChildReplacement("#greaterEqual_label#", value);
      
      value = fiHandler.getInputSearchValues(QBModelConstants.TextSearch.GREATER_EQUAL)[0];
      templatePR.addChildReplacement("#greaterEqual_userInput#", escapeHtml(value));
      
      // LESS_EQUAL
      selected = fiHandler.isSelectedSearchType(QBModelConstants.TextSearch.LESS_EQUAL);
      templatePR.addChildReplacement("#lessEqual_check#", getCheckTxt(selected));

      value = getInputLabel(fiHandler.getFieldInputType(),QBModelConstants.TextSearch.LESS_EQUAL);
      templatePR.addChildReplacement("#lessEqual_label#", value);

      value = fiHandler.getInputSearchValues(QBModelConstants.TextSearch.LESS_EQUAL)[0];      
      templatePR.addChildReplacement("#lessEqual_userInput#", escapeHtml(value));
      
      // BETWEEN
      selected = fiHandler.isSelectedSearchType(QBModelConstants.TextSearch.BETWEEN);
      templatePR.addChildReplacement("#between_check#", getCheckTxt(selected));
      
      // BETWEEN fills two inputs, from slots 0 and 1 of its values.
      value = fiHandler.getInputSearchValues(QBModelConstants.TextSearch.BETWEEN)[0];
      templatePR.addChildReplacement("#between_userInput_1#", escapeHtml(value));
      value = fiHandler.getInputSearchValues(QBModelConstants.TextSearch.BETWEEN)[1];
      templatePR.addChildReplacement("#between_userInput_2#", escapeHtml(value));
      
      // EXISTS
      selected = fiHandler.isSelectedSearchType(QBModelConstants.TextSearch.EXISTS);
      // EXISTS has no text input, so only its check state is set.
      templatePR.addChildReplacement("#exists_check#", getCheckTxt(selected));

      value = QBControlConstants.InputAction.SUBMIT_INPUT.toString();
      // Both buttons submit the form, carrying SUBMIT_INPUT or CANCEL_INPUT as the event.
      ServletSubmitElement submit = new ServletSubmitElement(drData, "Add Filter", value);
      submit.setCSSClass("button");
      templatePR.addChildReplacement("#addEle#", submit.toString());
      
      value = QBControlConstants.InputAction.CANCEL_INPUT.toString();
      submit = new ServletSubmitElement(drData, "Cancel", value);
      submit.setCSSClass("button");
      templatePR.addChildReplacement("#cancelEle#", submit.toString());
      
      return FORM_TEMPLATE.generateString(templatePR);
   }
   
   private String getListOfValuesHTML()
   {
      // Rows are [id, label] or [id, label, group]; null or empty input returns an empty string,
      // which toHTML treats as having no select section.
      String[][] lov = fiHandler.getListOfValues(); 
      if(lov == null || lov.length == 0)
         return "";
      
      SelectElement sEle = new SelectElement(ElementValueContainer.EMPTYElementValContainer, "_lovType_");
      sEle.setStyleSheetClass("in");
      OptionGroupElement optionGroup = new OptionGroupElement();
      String lastGroupName = null;
      int addedOpts = 0;
      for(String[] val: lov)
      {
         assert val.length==2 || val.length==3;
         String id = val[0];
         String label = val[1]; 
         String grpName = null;
         if(val.length == 3)
            grpName = val[2];
            
         // A group change is any difference between the row's group and the last one, including
         // null versus a name. The current optgroup is closed only if it holds options, and the
         // new one is labeled with the row's group, or null for ungrouped rows. For example, rows
         // (1,A,g1), (2,B,g1), (3,C,g2) give optgroup g1 with A and B, then, after the loop, g2
         // with C.
         if((lastGroupName != null && lastGroupName.equals(grpName) == false)
               || (grpName != null && grpName.equals(lastGroupName) == false))
         {
            if(addedOpts > 0)
            {
               sEle.addOptionGroup(optionGroup);
               optionGroup = new OptionGroupElement();
               lastGroupName = grpName;
               addedOpts = 0;
            }

            lastGroupName = grpName;
            optionGroup.setLabel(grpName);
         }
         optionGroup.addOption(new OptionElement(label, id));
         addedOpts++;
      }
      
      // The last group is added only if it received at least one option.
      if(addedOpts > 0)
         sEle.addOptionGroup(optionGroup);
      
      return sEle.toString();
   }
   
   /**
    * EXISTS and BETWEEN have fixed labels; the others depend on the input type, and combinations
    * that match nothing return null. The labels contain markup and are inserted unescaped.
    */
   private static String getInputLabel(QBModelConstants.InputType inputType, QBModelConstants.TextSearch searchType)
   {
      if(searchType == QBModelConstants.TextSearch.EXISTS)
         return "Exists";
      if(searchType == QBModelConstants.TextSearch.BETWEEN)
         return "Between";
      
      if(inputType == QBModelConstants.InputType.DATE)
      {
         if(searchType == QBModelConstants.TextSearch.LIST)
            return "On<br>(One per line)";
         if(searchType == QBModelConstants.TextSearch.LESS_EQUAL)
            return "On or before";
         if(searchType == QBModelConstants.TextSearch.GREATER_EQUAL)
            return "On or after";
      }
      if(inputType == QBModelConstants.InputType.NUMBER)
      {
         if(searchType == QBModelConstants.TextSearch.LIST)
            return "=<br>(One per line)";
         if(searchType == QBModelConstants.TextSearch.LESS_EQUAL)
            return "&le;";
         if(searchType == QBModelConstants.TextSearch.GREATER_EQUAL)
            return "&ge;";
      }
      if(inputType == QBModelConstants.InputType.STRING)
      {
         if(searchType == QBModelConstants.TextSearch.LIST)
            return "=<br>(One per line<br /> Wildcard '?' and '*' allowed)";
         if(searchType == QBModelConstants.TextSearch.LESS_EQUAL)
            return "Less or Equal";
         if(searchType == QBModelConstants.TextSearch.GREATER_EQUAL)
            return "Greater or Equal";
      }
      
      return null;
   }
   
   private static String escapeHtml(String text)
   {
      // Replaces the five HTML-special characters with entities; for example, a<b"c becomes
      // a&lt;b&quot;c, and null passes through as null.
      if(text == null)
         return null;
      
      StringBuilder sb = new StringBuilder(text.length());
      for(int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         switch(c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
   
   private static String getCheckTxt(boolean checkStatus)
   {
      // Gives the template either the checked attribute text or nothing.
      if(checkStatus)
         return "checked";
      return "";
   }
}
