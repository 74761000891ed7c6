/*
 * One catalog line of a purchase order, built from a database row and the quantity text the user
 * entered. The line total is computed once in the constructor as a display string, and the rest is
 * read back through getters.
 */
package com.melbelor.application.chemCat;

import com.melbelor.utility.DataFormat;

import java.math.BigDecimal;

class ProductItem
{
static ProductItem createDummyItem()
{
// Blank text and a zero quantity; the null price value gives a total of "na".
return new ProductItem(" ", " ", " ", "0", null, null, null, null);
}

private String
   description,
   vendor;
private String
   catNo;
private int
   quantity;
private String
   unitSizeText,
   unitPriceText,
   totalPriceText;

ProductItem(String itemDescription, String vendor, String catalogNumber,
            String quantity, String unitSizeText, String unitPriceText,
            String unitPriceValue, String priceUnit)
{
// These asserts run only when assertions are enabled.
assert itemDescription != null && itemDescription.length() > 0 : "itemDescription: Missing input.";
assert vendor != null && vendor.length() > 0 : "vendor: Missing input.";
assert DataFormat.isInteger(quantity) : "quantity: Missing input.";
// other arguments can be empty.

description= itemDescription;
this.vendor= vendor;
this.catNo= catalogNumber;
// parseInt throws NumberFormatException on text that is not an integer.
this.quantity= Integer.parseInt(quantity);
this.unitSizeText= unitSizeText;
this.unitPriceText= unitPriceText;

// The total is the unit price times the quantity, rounded half-up to two places, with the price
// unit appended. new BigDecimal(quantity) reads the String parameter, which shadows the int field.
// Example: "2.345" times "3" gives 7.035, shown as "7.04 " followed by priceUnit.
if (unitPriceValue != null && DataFormat.isNumeric(unitPriceValue))
   {
   BigDecimal
      uPrice= new BigDecimal(unitPriceValue),
      price= uPrice.multiply(new BigDecimal(quantity));
   totalPriceText= price.setScale(2, BigDecimal.ROUND_HALF_UP).toString() +' '+ priceUnit;
   }
else
	totalPriceText= "na";
}


String getItemDescription()
{
return description;
}

String getVendor()
{
return vendor;
}

String getCatalogNumber()
{
return catNo;
}

int getQuantity()
{
return quantity;
}

String getQuantityText()
{
return String.valueOf(quantity);
}

String getUnitSizeText()
{
return unitSizeText;
}

String getUnitPriceText()
{
return unitPriceText;
}

String getTotalPriceText()
{
return totalPriceText;
}
}
