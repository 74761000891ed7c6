/*
 * Pairs a field with a numeric sort key so that fields sort in ascending order of that key.
 */
package com.melbelor.reporting.drReport.dataRelationship;

class FieldOrder implements Comparable<FieldOrder>{

	final FieldInterface fld;
	final double order;
	
	FieldOrder(FieldInterface field, double fieldOrder){
		fld = field;
		order = fieldOrder;
	}
	
	@Override
	public int compareTo(FieldOrder o) {
		return Double.compare(order, o.order);
	}
}
