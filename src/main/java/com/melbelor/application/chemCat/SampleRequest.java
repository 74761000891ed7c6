/*
 * Handles sample requests from a checkbox report. A check-out reads each checked sample from the
 * database into sampleInfo as five strings. getListHTML renders that list either as the
 * interactive check-out form or, for the export event, as a downloadable spreadsheet. The form
 * needs a check-out first; with an empty list it shows a message and omits the export controls.
 * The template and SQL statement are loaded once in the static block and shared by all instances.
 */
package com.melbelor.application.chemCat;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.addOnFeature.checkboxManager.CheckboxHandler;
import com.melbelor.reporting.drReport.addOnFeature.checkboxManager.CheckboxManagerData;
import com.melbelor.reporting.drReport.addOnFeature.checkboxManager.CheckboxManagerServlet;
import com.melbelor.reporting.drReport.dataRelationship.CheckboxResource;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.utility.ExportInformation;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SampleRequest extends CheckboxHandler
{
private static final long serialVersionUID = 1L;

/**
 * Script function name substituted into the template and called by the export button's click
 * handler.
 */
private static String
   JSCRIPT_EXPORT= "exportList";

private static final StringTemplate
   CHECKOUT_TEMPLATE;

private static final SQLStatement
   SELSamples;

/**
 * Event name carried by the hidden element and export button, routed back to handleEvent.
 */
static final String
   EXP_REQUEST= "requestExport";

static
   {
   String
      filename= "SampleRequest.html";
   String
	   templateText= IOUtil.getResource(SampleRequest.class, filename);
	Map<String, String>
      replacements= new HashMap<String, String>();

	replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
	replacements.put("#FORMActionUrl#", CheckboxManagerServlet.class.getName());
	replacements.put("#EXPORT_LIST#",     JSCRIPT_EXPORT);

	CHECKOUT_TEMPLATE= new StringTemplate(templateText, replacements);
	// Loaded by name from a resource beside this class; takes one checked item ID and returns five
	// columns read by position.
	SELSamples= SQLStatement.createFromLocal(SampleRequest.class, "selSamples");
	}

// one row per checked sample: barcode, amount, location, compound name, vendor.
private List<String[]>
   sampleInfo= new ArrayList<String[]>();

public SampleRequest(CheckboxResource checkboxResource,
                     String appDataId, String frameName)
{
super(checkboxResource, appDataId, frameName);
}

public boolean handleEvent(BoxManagerData data,
                           HttpServletRequest req, HttpServletResponse res,
                           String event)
	throws IOException
{
// Events the superclass does not consume are treated as export requests; the assert runs only with
// assertions enabled.
if (super.handleEvent(data, req, res, event))
	return true;

assert EXP_REQUEST.equals(event): event + ": Unknown event request.";

outputSampleList(data, res);
return true;
}

/**
 * The download always has the file name "SampleList" and the same rows the form shows.
 */
public void outputSampleList(BoxManagerData data, HttpServletResponse res)
{
ExportInformation.Application
   application= ExportInformation.Application.EXCEL;
ExportInformation
   exportInfo= new ExportInformation(data.getServerUrl(), application);

res.setContentType(exportInfo.getMimeType());
res.addHeader("Content-Disposition", exportInfo.getContentDisposition("SampleList"));
ServletBase.setNoCache(res);

try
	{
	PrintWriter
      out= res.getWriter();
	out.println(getListHTML((CheckboxManagerData)data, true));
	out.close();
	// Messages are cleared only after a successful write; any failure is rethrown as an Error,
	// skipping this line.
	data.clearMessageList();
	}
catch (Throwable e)
	{
	throw new Error(e);
	}
}

protected String getCheckoutFormHtml(BoxManagerData data)
{
return getListHTML((CheckboxManagerData)data, false);
}

/**
 * Three outcomes: the export file, the empty form, or the filled form. The #messages# text is set
 * the same way in all three.
 */
private String getListHTML(CheckboxManagerData data, boolean excelExport)
{
Replacement
   templatePR= CHECKOUT_TEMPLATE.createTemplateReplacement();

String
   s;
if (sampleInfo.size() == 0)
   {
   s= "No in-house sample has been selected. " + "Go to the report and select.";
   templatePR.addChildReplacement("#itemSec#", "");
   }
else
   {
   // An empty message string leaves the #messages# section blank.
   s= "";
   compileItemSection(templatePR, data);
   }

templatePR.addChildReplacement("#messages#", s);

if (excelExport)
   {
   // The exported file drops the stylesheet, script, hidden element and submit section, which only
   // serve the live page.
   templatePR.addChildReplacement("#melbelorCSS#", "");
   templatePR.addChildReplacement("#exportscript#", "");
   templatePR.addChildReplacement("#servletHiddenEle#", "");
   templatePR.addChildReplacement("#submitSection#", "");
   }
else if (sampleInfo.size() == 0)
   {
   // The empty form keeps the stylesheet, but with nothing to export it gets no script or button.
   templatePR.addChildReplacement("#exportscript#", "");
   templatePR.addChildReplacement("#servletHiddenEle#", "");
   templatePR.addChildReplacement("#submitSection#", "");
   }
else
   {
   Replacement
      jsPR= templatePR.registerChildReplacement("#exportscript#");
   // The export script receives the query-string URL from createNewUrl.
   jsPR.addChildReplacement("#newUrl#", createNewUrl(data));

   String
      reqEvent= EXP_REQUEST,
      frameId= BoxManagerData.MAIN_FRAME.getId();
   ServletHiddenElement
      hiddenEle= new ServletHiddenElement(data, reqEvent, frameId);

   templatePR.addChildReplacement("#servletHiddenEle#", hiddenEle.toString());

   Replacement
      sbPR= templatePR.registerChildReplacement("#submitSection#");
   compileSubmitButton(sbPR, data);
   }

// s is reused for the generated page after its message has been placed.
s= null;
try
	{
	s= CHECKOUT_TEMPLATE.generateString(templatePR);
	}

catch (IncorrectInputException e)
	{
	throw new Error("Error replacing parameters.", e);
	}

return s;
}

private void compileItemSection(Replacement templatePR, CheckboxManagerData data)
{
// Rows are read through the handler stored in data, not through this instance, so data's handler
// must be a SampleRequest.
List<String[]>
   orderInfo= ((SampleRequest)data.getBoxHandler()).getSampleInfo();

for (String[] itemInfo: orderInfo)
   {
   Replacement
      idPR= templatePR.registerChildReplacement("#itemSec#");

   // Indexes follow the column order read in retrieveSampleInfo.
   idPR.addChildReplacement("#barcode#", itemInfo[0]);
   idPR.addChildReplacement("#amount#", itemInfo[1]);
   idPR.addChildReplacement("#location#", itemInfo[2]);
   idPR.addChildReplacement("#cmpdName#", itemInfo[3]);
   idPR.addChildReplacement("#vendor#", itemInfo[4]);
   }
}

private static void compileSubmitButton(Replacement templatePR, CheckboxManagerData data)
{
ServletSubmitElement
   sEle= new ServletSubmitElement(data, "Export to Excel", EXP_REQUEST);
// Returning false keeps the browser from submitting the form; the export goes through the script
// instead.
sEle.addToOnClickScript(JSCRIPT_EXPORT +"(); return false;");
sEle.setCSSClass("button");

templatePR.addChildReplacement("#submitEle#", sEle.toString());
}

private static String createNewUrl(CheckboxManagerData data)
{
String
	reqEvent= EXP_REQUEST,
	frameId= BoxManagerData.MAIN_FRAME.getId(),
	servletUrl= CheckboxManagerServlet.class.getName();
ServletHiddenElement
	openOP= new ServletHiddenElement(data, reqEvent, frameId);

String
   url= openOP.toURL(servletUrl, null, "");
// Only the part from '?' onward is returned for the export script's #newUrl#.
return url.substring(url.indexOf('?'));
}

public void handleCheckoutRequest(BoxManagerData data,
                                  HttpServletRequest req, HttpServletResponse res,
                                  String event)
{
// Unlike POGenerator, every check-out event reloads the list, whatever its name.
retrieveSampleInfo((CheckboxManagerData)data);
}

private void retrieveSampleInfo(CheckboxManagerData data)
{
// Cleared first so the list matches only the current checked IDs.
sampleInfo.clear();

ConnectionWrapper
   con= ConnectionFactory.getDefaultConnection();
try
   {
// One Selecter is reused for all IDs. The inner finally closes it and the outer finally closes the
// connection, even when a lookup throws.
Selecter
   selecter= Selecter.factory(con, SELSamples);
try
   {

String[]
   itemIds= getCheckedItemIDs();
for (String id: itemIds)
   {
   List<String>
      itemInfo= new ArrayList<String>();
   selecter.select(id);
   // Only the first row for each ID is used.
   Record
      rec= selecter.next();

   itemInfo.add(rec.getStrg(0));
   itemInfo.add(rec.getStrg(1));
   itemInfo.add(rec.getStrg(2));
   itemInfo.add(rec.getStrg(3));
   itemInfo.add(rec.getStrg(4));

   // Stored as a five-element array: barcode, amount, location, compound name, vendor.
   sampleInfo.add(itemInfo.toArray(new String[itemInfo.size()]));
   }

   }
finally
   {
   selecter.close();
   }
   }
finally
   {
   ConnectionFactory.closeConnection(con);
   }
}

/**
 * Returns the live list, which the next check-out clears and refills.
 */
List<String[]> getSampleInfo()
{
return sampleInfo;
}
}
