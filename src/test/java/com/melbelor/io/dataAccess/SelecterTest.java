/*
 * TestNG tests that run queries through Selecter and check the returned Record values, the
 * pushBack and next handshake, and the binding of a date parameter.
 */
package com.melbelor.io.dataAccess;

import java.util.Date;

import org.testng.annotations.Test;

public class SelecterTest {
    
    @Test
    public void testSelecterSelects() {
        SQLStatement sql = SQLStatement.createStatement("select 1, 'a', melbelor_compatibility.now() from melbelor_compatibility.dual", new DADataType[0], null);
        Selecter it = Selecter.factory(sql);
        it.select();
        Record rec = it.next();
        assert 3 == rec.getNFields();
        assert 1 == rec.getInt(0);
        assert "a".equals(rec.getString(1));
        assert rec.getObject(2) instanceof Date;
        // Allowed here because next() has just cleared the buffered record.
        it.pushBack(rec);
        assert rec == it.next();
        // The query yields one row, so hasNext reads past it, finds no row and closes the result
        // set.
        assert !it.hasNext();
        it.close();
    }
    
    @Test
    public void testTimeStampDate() {
        SQLStatement timeStampSql = SQLStatement.createFromLocal(getClass(), "testTimeStamp");
        SQLStatement dateSql = SQLStatement.createFromLocal(getClass(), "testDate");
        
        Selecter it = Selecter.factory(timeStampSql);
        it.select();
        Record timeStampRec = it.next();
        it.close();
        
        it = Selecter.factory(dateSql);
        it.select();
        Record dateRec = it.next();
        it.close();
        
        // Both statements are loaded from this class's local definitions and their first columns
        // must render as the same string.
        assert dateRec.getString(0).equals(timeStampRec.getString(0));
    }
    
    @Test
    public void testDateParam() {
        SQLStatement date2Sql = SQLStatement.createFromLocal(getClass(), "testDate2");
        
        Selecter it = Selecter.factory(date2Sql);
        
        // The select(Object) overload binds the value using the statement's first parameter type.
        it.select(new Date());
        Record dateRec = it.next();
        it.close();
        
        assert dateRec.getString(0).length() > 0;
    }
}
