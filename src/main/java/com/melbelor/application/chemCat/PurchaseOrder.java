/*
 * Renders the purchase order for one vendor as HTML. The requestor and vendor come from the
 * request parameters and are HTML-escaped; the line items come from the POGenerator stored as the
 * box handler. The delivery date, special instruction and vendor address placeholders are always
 * filled empty.
 */
package com.melbelor.application.chemCat;

import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.addOnFeature.textboxManager.TextboxManagerData;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PurchaseOrder
{
private static final StringTemplate
   PO_TEMPLATE;

static
   {
   String
      filename= "PurchaseOrder.html";
   String
      templateText= IOUtil.getResource(PurchaseOrder.class, filename);

   Map<String, String>
      replacements= new HashMap<String, String>();
   // The year is fixed when the class loads, not taken per request.
   replacements.put("#YEAR#", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

   PO_TEMPLATE= new StringTemplate(templateText, replacements);
   }

public static String toHtml(TextboxManagerData data, HttpServletRequest req)
{
Replacement
   templatePR= PO_TEMPLATE.createTemplateReplacement();

templatePR.addChildReplacement("#serverURL#", data.getServerUrl());

String
   requestor= req.getParameter(POGenerator._REQUESTOR_);
templatePR.addChildReplacement("#Requestor#", escapeHtml(requestor));

templatePR.addChildReplacement("#DeliveryDate#", "");

templatePR.addChildReplacement("#SpecialInstruction#", "");

String
   vendor= req.getParameter(POGenerator._VENDOR_);
// The escaped vendor name is shown, but compileItems looks up items with the raw parameter value.
templatePR.addChildReplacement("#VendorName#", escapeHtml(vendor));
templatePR.addChildReplacement("#VendorStreet#", "");
templatePR.addChildReplacement("#VendorCity#", "");

compileItems(templatePR, data, vendor);

String
   s= null;
try
  	{
	s= PO_TEMPLATE.generateString(templatePR);
	}
catch (IncorrectInputException e)
	{
	throw new Error("Error replacing parameters.", e);
	}

return s;
}

/**
 * Rows are numbered from 1 in the vendor's list order. A vendor with no items in the map gets an
 * empty item section.
 */
private static void compileItems(Replacement templatePR, TextboxManagerData data, String vendor)
{
POGenerator
   pog= (POGenerator)data.getBoxHandler();
ProductItem[]
   items= pog.getCatalogItems(vendor);
if (items == null)
	templatePR.addChildReplacement("#itemSec#", "");

else for (int i=0; i < items.length; i++)
   {
   // Each registration adds one more #itemSec# child, giving one row per item.
   Replacement
      itemPR= templatePR.registerChildReplacement("#itemSec#");
   ProductItem
      item= items[i];

   itemPR.addChildReplacement("#no#", String.valueOf(i+1));
   itemPR.addChildReplacement("#qty#", item.getQuantityText());
   itemPR.addChildReplacement("#unit#", item.getUnitSizeText());
   itemPR.addChildReplacement("#catNo#", item.getCatalogNumber());
   itemPR.addChildReplacement("#description#", item.getItemDescription());
   itemPR.addChildReplacement("#uprice#", item.getUnitPriceText());
   itemPR.addChildReplacement("#eprice#", item.getTotalPriceText());
   }
}

/**
 * Replaces the five HTML-special characters and passes null through unchanged. Example: "A&B <x>"
 * becomes "A&amp;B &lt;x&gt;".
 */
private static String escapeHtml(String text)
{
if (text == null)
   return null;

StringBuilder
   sb= new StringBuilder(text.length() + 16);
for (int i=0; i < text.length(); i++)
   {
   char
      c= text.charAt(i);
   switch (c)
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

/**
 * Not instantiable; only static methods are used.
 */
private PurchaseOrder()
{
}
}
