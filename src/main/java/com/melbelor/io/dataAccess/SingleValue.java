package com.melbelor.io.dataAccess;

import java.math.BigDecimal;
import java.util.Date;

/**
 * See TestCompatDual_Values
 *
 */
public interface SingleValue{
	
    /**
     * Shared instance representing a SQL NULL value.
     */
    SingleValue NULLSingleValue = com.melbelor.io.dataAccess.NullSingleValue.NULLSingleValue; 
    
    /**
     * Shared instance returned when no row was found. Its rowsFound() is false.
     */
    SingleValue NORowSingleValue = com.melbelor.io.dataAccess.NoRowSingleValue.NORowSingleValueInstance;
    
	/**
	 * Zero with scale 0.
	 */
	BigDecimal ZEROBigDecimal = new BigDecimal("0");

	public String getString();

	public String getStrg();

	public int getInt();

	public long getLong();
	
	public double getDouble();
	
	public BigDecimal getBigDecimal();
	
	public float getFloat();
	
	public Date getDate();
	
	public Object getObject();

	@Override
	public String toString();

	/**
	 * A null value and a missing row are different cases; use rowsFound() to tell them apart.
	 */
	public boolean isNullValue();
	
	/**
	 * As the name suggests. If true the Iterator passed to the SingleValueFactory contained a row. 
	 * @return True if there were rows to be retrieved. False for NORowSingleValue objects.
	 */
	public boolean rowsFound();
}
