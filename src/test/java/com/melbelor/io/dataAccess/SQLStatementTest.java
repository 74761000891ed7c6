/*
 * Checks selectSingleValue against named queries loaded through createFromLocal for this class.
 * The tests cover zero, one and two parameters, a query without rows and a query returning a null
 * value.
 */
package com.melbelor.io.dataAccess;

import org.testng.annotations.Test;

public class SQLStatementTest
{
	SQLStatement p0Sql = SQLStatement.createFromLocal(SQLStatementTest.class, "p0Test");
	SQLStatement p1Sql = SQLStatement.createFromLocal(SQLStatementTest.class, "p1Test");
	SQLStatement p2Sql = SQLStatement.createFromLocal(SQLStatementTest.class, "p2Test");
	SQLStatement pNSql = SQLStatement.createFromLocal(SQLStatementTest.class, "pNullTest");
	
	@Test
	public void testSingleSelectNoParam()
	{
		SingleValue o = p0Sql.selectSingleValue();
		assert "1".equals(o.getString());
	}

	@Test
	public void testSingleSelect1Param()
	{
		SingleValue o = p1Sql.selectSingleValue(1L);
		assert "1".equals(o.getString());
		assert 1L == o.getLong();
	}

	@Test
	public void testSingleSelect2Param()
	{
		SingleValue o = p2Sql.selectSingleValue(1L, 2L);
		assert "1".equals(o.getString());
		assert 1L == o.getLong();
	}

	@Test
	public void testSingleSelectNoRows()
	{
		// No row and a null value both read as an empty getStrg and a null getString; only
		// rowsFound tells them apart, as the next test shows.
		SingleValue o = p2Sql.selectSingleValue(1L, 0L);
		assert "".equals(o.getStrg());
		assert null == o.getString();
		assert o.isNullValue();
		assert !o.rowsFound();
	}

	@Test
	public void testSingleSelectNull()
	{
		SingleValue o = pNSql.selectSingleValue();
		assert "".equals(o.getStrg());
		assert o.isNullValue();
		assert o.rowsFound();
	}
}
