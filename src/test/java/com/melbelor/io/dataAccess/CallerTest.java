/*
 * Each test loads a named statement local to this class, runs it through a Caller on the default
 * connection and checks the outputs. Records are read after close, since their values were already
 * stored in the Record before the statement was closed.
 */
package com.melbelor.io.dataAccess;

import java.util.Date;

import org.testng.annotations.Test;

public class CallerTest
{
	@Test
	public void testString()
	{
		SQLStatement sql = SQLStatement.createFromLocal(getClass(), "tests");
		Caller c = Caller.factory(sql);
		Record r = c.call("hal", 2L);
		c.close();

		assert r.getStrg(0).startsWith("hal 2") : "Expected: '^hal 2.*' got: '" + r.getStrg(0) + "'";
	}

	@Test
	public void testNumber()
	{
		SQLStatement sql = SQLStatement.createFromLocal(getClass(), "testn");
		Caller c = Caller.factory(sql);
		Record r = c.call("2.2", 2L);
		c.close();

		assert r.getDouble(0) == 4.4 : "Expected: '4.4' got: '" + r.getDouble(0) + "'";
	}

	@Test
	public void testDate()
	{
		SQLStatement sql = SQLStatement.createFromLocal(getClass(), "testd");
		Caller c = Caller.factory(sql);
		Record r = c.call("hal", 2L);
		c.close();

		// The date must fall within 1,000,000 ms, about 16.7 minutes, of the current time.
		assert Math.abs(r.getDate(0).getTime() - new Date().getTime()) < 1000000 : "Expected date close to: " + new Date().getTime() + " got: " + r.getDate(0).getTime();
	}

	@Test
	public void testOut()
	{
		SQLStatement sql = SQLStatement.createFromLocal(getClass(), "testOut");
		Caller c = Caller.factory(sql);
		Record r = c.call("a", "b", 2, 3);

		c.close();

		// Four inputs yield three outputs here.
		assert r.getNFields() == 3 : "Expected 3 output values got: " + r.getNFields();

		String out1 = r.getStrg(0);
		String out2 = r.getStrg(1);
		int out3 = r.getInt(2);

		assert out1.equals("a") && out2.equals("b") && out3 == 6;
	}
}
