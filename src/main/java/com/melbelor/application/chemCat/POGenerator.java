/*
 * Builds purchase orders from items chosen in a text-box report. A check-out event takes each box
 * entry (key is a product primary key, value is the quantity text), looks the product up in the
 * database, wraps the row in a ProductItem and files it under its vendor in orderInformation.
 * PORequestForm reads that map through getVendorList and getCatalogItems to draw the check-out
 * form. A later requestPO event writes one vendor's order, built by PurchaseOrder from the same
 * map, as a spreadsheet download. A PO request therefore finds items only after a check-out has
 * filled the map, and each check-out clears it first.
 */
package com.melbelor.application.chemCat;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.addOnFeature.textboxManager.TextboxHandler;
import com.melbelor.reporting.drReport.addOnFeature.textboxManager.TextboxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.TextboxResource;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.utility.ExportInformation;
import com.melbelor.utility.DataFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class POGenerator extends TextboxHandler
{
private static final long serialVersionUID = 1L;

/**
 * Loaded by name from a resource beside this class; it is run with one product key, and its
 * columns are read by position 0 to 6 in retrieveProductInfo.
 */
private static final SQLStatement
   SELProdInfo= SQLStatement.createFromLocal(POGenerator.class, "selProdInfo");

/**
 * The event name is also written into the form's hidden element and vendor buttons by
 * PORequestForm, which is how the PO request comes back here.
 */
static final String
   PO_REQUEST= "requestPO";

/**
 * Request parameter names shared with PORequestForm's template placeholders and with
 * PurchaseOrder, which reads the same parameters.
 */
static String
   _VENDOR_= "vendor",
   _REQUESTOR_= "requestor",
   _DELIVERY_DATE_= "deliverDate",
   _INSTRUCTION_= "instruction";

/**
 * Maps vendor name to its items in box-entry order; rebuilt on each check-out and read by
 * PORequestForm and PurchaseOrder through this handler.
 */
private Map<String, List<ProductItem>>
   orderInformation= new HashMap<String, List<ProductItem>>();

public POGenerator(TextboxResource textboxResource,
                   String appDataId, String frameName)
{
super(textboxResource, appDataId, frameName);
}

public boolean handleEvent(BoxManagerData data,
                           HttpServletRequest req, HttpServletResponse res,
                           String event)
   throws IOException
{
// The superclass gets the first chance at the event; any event it does not consume is handled as a
// PO request.
if (super.handleEvent(data, req, res, event))
   return true;

// The assert runs only when assertions are enabled; otherwise any leftover event produces a PO.
assert PO_REQUEST.equals(event): event + ": Unknown event request.";

outputPurchaseRequest(data, req, res);

return true;
}

private void outputPurchaseRequest(BoxManagerData data,
                                   HttpServletRequest req,
                                   HttpServletResponse res)
{
ExportInformation.Application
   application= ExportInformation.Application.EXCEL;
ExportInformation
   exportInfo= new ExportInformation(data.getServerUrl(), application);

res.setContentType(exportInfo.getMimeType());

// set up filename for the file from the vendor and today's date.
String
   vendor= req.getParameter(_VENDOR_).replaceAll("[\\s\\p{Cntrl}\"\\\\]", "");
// The vendor parameter above has whitespace, control characters, double quotes and backslashes
// removed, so "A B" becomes "AB". Slashes in the date become hyphens here, and the name is then
// "PO_" + vendor + "_" + date.
String
   date= DataFormat.dateToString(DataFormat.getToday()).replaceAll("/", "-");
res.addHeader("Content-Disposition",
              exportInfo.getContentDisposition("PO_"+ vendor +"_"+ date));

ServletBase.setNoCache(res);

try
	{
	PrintWriter
      out= res.getWriter();

	// The cast requires the box data to be a TextboxManagerData.
	out.println(PurchaseOrder.toHtml((TextboxManagerData)data, req));

	out.close();
	// Messages are cleared only after the file has been written; any failure is rethrown as an
	// Error, so this line is skipped.
	data.clearMessageList();
	}
catch (Throwable e)
	{
	throw new Error(e);
	}
}

protected String getCheckoutFormHtml(BoxManagerData data)
{
// The form renders whatever orderInformation holds from the latest check-out.
return PORequestForm.toHtml((TextboxManagerData)data);
}

public void handleCheckoutRequest(BoxManagerData data,
                                  HttpServletRequest req, HttpServletResponse res,
                                  String event)
{
// Only CHECK_OUT reloads the products; other events leave the previous map in place.
if (event.equals(BoxManagerData.BOXEvent.CHECK_OUT.toString()))
   retrieveProductInfo((TextboxManagerData)data);
}

private void retrieveProductInfo(TextboxManagerData data)
{
// Cleared first, so items from an earlier check-out never mix with the new selection.
orderInformation.clear();

ConnectionWrapper
   con= ConnectionFactory.getDefaultConnection();
try
   {
// One Selecter is reused for every entry. The inner finally closes it before the outer finally
// closes the connection, including when a lookup throws.
Selecter
   selecter= Selecter.factory(con, SELProdInfo);
try
   {

Iterator<Map.Entry<String, String>>
   i= data.getBoxEntries().iterator();
while (i.hasNext())
   {
   Map.Entry<String, String>
      entry= i.next();
   String
      quantity= entry.getValue();
   String
      primaryKey= entry.getKey();

   selecter.select(primaryKey);
   // Only the first row returned for the key is used.
   Record
      rec= selecter.next();
   String
      catalogNumber= rec.getStrg(0),
      unitSizeTxt= rec.getStrg(1),
      unitPriceTxt= rec.getStrg(2),
      unitPriceVal= rec.getStrg(3),
      priceUnit= rec.getStrg(4),
      vendor= rec.getStrg(5),
      description= rec.getStrg(6);

   // The argument order differs from the column order: description is column 6 and vendor column
   // 5. The unit price value (column 3) is used only to compute the total.
   ProductItem
      itemInfo= new ProductItem(description, vendor, catalogNumber,
                                quantity, unitSizeTxt, unitPriceTxt, unitPriceVal, priceUnit);
   addToOrderInformation(vendor, itemInfo);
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
 * Creates the vendor's list on first use. Items keep the order in which the box entries were
 * iterated.
 */
private void addToOrderInformation(String vendor, ProductItem itemInfo)
{
List<ProductItem>
   list= orderInformation.get(vendor);

if (list == null)
   {
   list= new ArrayList<ProductItem>();
   orderInformation.put(vendor, list);
   }

list.add(itemInfo);
}

String[] getVendorList()
{
int
   len= orderInformation.size();
// Returns null, not an empty array, when nothing was checked out; PORequestForm tests for both.
if (len == 0)
   return null;

String[]
   vendors= orderInformation.keySet().toArray(new String[len]);

// Natural String order, so the sort is case-sensitive: "Zeta" comes before "alpha".
Arrays.sort(vendors);
return vendors;
}

ProductItem[] getCatalogItems(String vendor)
{
List<ProductItem>
   items= orderInformation.get(vendor);
// Null for a vendor absent from the map; otherwise a new array holding the vendor's items.
if (items == null)
   return null;

return items.toArray(new ProductItem[items.size()]);
}
}
