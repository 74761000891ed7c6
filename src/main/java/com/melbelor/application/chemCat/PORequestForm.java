/*
 * Renders the check-out form for a POGenerator's selection: one table row per item, grouped by
 * vendor. The first row of each vendor carries a vendor cell spanning the group and that vendor's
 * generate-PO button. The template file is read once at class load, and the fixed placeholders
 * (servlet context, form action, parameter names, script name) are filled then. toHtml fills the
 * per-request placeholders. When nothing is selected, it adds an error message and leaves the
 * item, button and hidden-element sections empty.
 */
package com.melbelor.application.chemCat;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.addOnFeature.textboxManager.TextboxManagerData;
import com.melbelor.reporting.drReport.addOnFeature.textboxManager.TextboxManagerServlet;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PORequestForm
{
/**
 * Name of the page-script function that the vendor buttons call; the template's #GENERATE_PO#
 * placeholder receives the same name.
 */
private static String
   JSCRIPT_GENERATE_PO= "generatePO";

private static final StringTemplate
   CHECKOUT_TEMPLATE;

/**
 * These values are substituted once and shared by every request, so a change to them needs a class
 * reload.
 */
static
   {
   String
      filename= "PORequestForm.html";
   String
	   templateText= IOUtil.getResource(PORequestForm.class, filename);

	Map<String, String>
      replacements= new HashMap<String, String>();

	replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
	replacements.put("#FORMActionUrl#", TextboxManagerServlet.class.getName());
	replacements.put("#_REQUESTOR_#", POGenerator._REQUESTOR_);
	replacements.put("#_VENDOR_#",     POGenerator._VENDOR_);
	replacements.put("#GENERATE_PO#",  JSCRIPT_GENERATE_PO);

	CHECKOUT_TEMPLATE= new StringTemplate(templateText, replacements);
	}

/**
 * The box handler in data must be a POGenerator, since the vendor list and items are read through
 * it.
 */
static String toHtml(TextboxManagerData data)
{
Replacement
   templatePR= CHECKOUT_TEMPLATE.createTemplateReplacement();

POGenerator
   generator= (POGenerator)data.getBoxHandler();
String[]
   vendors= generator.getVendorList();
if (vendors == null || vendors.length == 0)
	{
	templatePR.addChildReplacement("#servletHiddenEle#", "");
	templatePR.addChildReplacement("#genPOEle#", "");
	// This message is rendered in the #messages# section below, along with any messages already
	// queued on data.
	data.addMessage(new Message("No catalog item has been selected. Go to the report and select.", Message.Level.ERROR, null));
   // An itemCount of 0 makes compileItemSection blank the item section and return before touching
   // the null item.
   compileItemSection(templatePR, data, null, true, 0);
   }
else
   {
   String
      reqEvent= POGenerator.PO_REQUEST,
      frameId= BoxManagerData.MAIN_FRAME.getId();
   ServletHiddenElement
      hiddenEle= new ServletHiddenElement(data, reqEvent, frameId);

   templatePR.addChildReplacement("#servletHiddenEle#", hiddenEle.toString());
   // compileOpenNewWindow fills #newURL# only on this branch, not when the selection is empty.
   compileOpenNewWindow(templatePR, data);

   for (String vendor: vendors)
      {
      ProductItem[]
         items= generator.getCatalogItems(vendor);
      // Each vendor comes from the map's keys, so items is never null here. Example: a vendor with
      // 3 items makes three calls, and only the first (i == 0) gets a vendor cell, with row span
      // 3.
      for (int i=0; i < items.length; i++)
         compileItemSection(templatePR, data, items[i], i == 0, items.length);
      }
   }

List<Message>
   mList= data.getMessages();
if (mList.size() == 0)
   templatePR.addChildReplacement("#messages#", "");
else
	{
	// Capacity is a rough 200 characters per message; each message ends with "<br />".
	StringBuilder
		sb= new StringBuilder(mList.size()*200);

	for (Message m: mList)
		sb.append(m.getText()).append("<br />");
	templatePR.addChildReplacement("#messages#", sb.toString());
	}


// The requestor field is prefilled with the logged-in user's full name.
templatePR.addChildReplacement("#requestor#", data.getUser().getFullName());

String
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

/**
 * Each call registers another #itemSec# child holding one item's row.
 */
private static void compileItemSection(Replacement templatePR,
                                       TextboxManagerData data,
                                       ProductItem item,
                                       boolean firstItem,
                                       int itemCount)
{
if (itemCount == 0)
   {
   templatePR.addChildReplacement("#itemSec#", "");
   return;
   }

Replacement
   idPR= templatePR.registerChildReplacement("#itemSec#");

if (firstItem)
   {
   Replacement
      vColPR= idPR.registerChildReplacement("#vendorCol#");
   // The vendor cell spans all of the vendor's rows, so later rows set #vendorCol# to empty.
   vColPR.addChildReplacement("#vRowSpan#", String.valueOf(itemCount));
   compileSubmitButton(vColPR, data, item.getVendor());
   vColPR.addChildReplacement("#vendor#", item.getVendor());
   }
else
   idPR.addChildReplacement("#vendorCol#", "");

idPR.addChildReplacement("#quantity#", item.getQuantityText());
idPR.addChildReplacement("#productItem#", item.getCatalogNumber());
idPR.addChildReplacement("#size#", item.getUnitSizeText());
idPR.addChildReplacement("#price#", item.getUnitPriceText());
idPR.addChildReplacement("#cmpdName#", item.getItemDescription());
}

/**
 * Renders a submit element labelled with the vendor. Its click script calls the generate-PO
 * function with the vendor and the current requestor field value, then returns false so the form
 * is not submitted directly.
 */
private static void compileSubmitButton(Replacement templatePR, TextboxManagerData data, String vendor)
{
ServletSubmitElement
   sEle= new ServletSubmitElement(data, vendor, POGenerator.PO_REQUEST);
sEle.addToOnClickScript(JSCRIPT_GENERATE_PO+"(\""+ vendor +"\", this.form."+ POGenerator._REQUESTOR_ +".value ); return false;");
sEle.setCSSClass("vendor");
templatePR.addChildReplacement("#genPOEle#", sEle.toString());
}

private static void compileOpenNewWindow(Replacement templatePR, TextboxManagerData data)
{
String
	reqEvent= POGenerator.PO_REQUEST,
	frameId= BoxManagerData.MAIN_FRAME.getId(),
	servletUrl= TextboxManagerServlet.class.getName();
ServletHiddenElement
	openOP= new ServletHiddenElement(data, reqEvent, frameId);

// Only the query string is kept, from '?' onward, and passed to the template as #newURL#.
String url= openOP.toURL(servletUrl, null, "");
url= url.substring(url.indexOf('?'));
templatePR.addChildReplacement("#newURL#", url);
}

/**
 * Not instantiable; only static methods are used.
 */
private PORequestForm()
{
}
}
