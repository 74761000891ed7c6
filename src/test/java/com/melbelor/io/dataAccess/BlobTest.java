/*
 * Example-only round trip of a long text value. It is read as a single value and again through a
 * Selecter, each time expected to be 6714 characters long, then passed to the calls loaded as
 * tblob_i and tblob_u.
 */
package com.melbelor.io.dataAccess;

import org.testng.annotations.Test;

public class BlobTest
{
	SQLStatement sTest = SQLStatement.createFromLocal(BlobTest.class, "tblob");

	SQLStatement uTest = SQLStatement.createFromLocal(BlobTest.class, "tblob_u");

	SQLStatement iTest = SQLStatement.createFromLocal(BlobTest.class, "tblob_i");

	@Test(groups = "exampleOnly")
	public void test()
	{
		SingleValue o = sTest.selectSingleValue();
		assert o.getString().length() == 6714;

		Selecter sel = Selecter.factory(sTest);
		sel.select();
		while (sel.hasNext())
		{

			assert sel.next().getStrg(0).length() == 6714;
		}
		sel.close();

		Caller cal = Caller.factory(iTest);
		cal.call(o.getStrg(), 1);
		cal.close();

		cal = Caller.factory(uTest);
		cal.call(o.getStrg());
		cal.close();
	}

}
