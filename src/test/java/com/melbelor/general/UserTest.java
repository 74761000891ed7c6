/*
 * Checks User against the sample users: full name and privileges, the Error raised for an unknown
 * login, and storing, updating and clearing preferences. Stored values are read through fresh User
 * objects, so what was written to the database is checked, not only the in-memory copy.
 */
package com.melbelor.general;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;

/** User against the sample users of db/data.sql. */
public class UserTest
{
	@Test
	public void privileges()
	{
		User admin = new User("admin");
		assertEquals(admin.getFullName(), "Ada Admin");
		assertTrue(admin.hasPrivilege("ADMIN"));
		User demo = new User("demo");
		assertFalse(demo.hasPrivilege(User.ADMIN_PRIVILEGE));
		assertTrue(demo.hasPrivilege(User.USER_PRIVILEGE));
		assertEquals(demo.getPrivilegeNames(), new String[] { "user" });
	}

	/**
	 * The constructor throws an Error, not an Exception, and its message carries the login.
	 */
	@Test(expectedExceptions = Error.class, expectedExceptionsMessageRegExp = "Unknown User: nobody")
	public void unknownUser()
	{
		new User("nobody");
	}

	@Test
	public void storeUpdateAndClearPreferences()
	{
		User u = new User("admin");
		u.setPreference("test.a", "1");
		u.setPreference("test.b", "2");
		u.storePreferences();
		// A new User sees test.b only because storePreferences ran before.
		assertEquals(new User("admin").getPreference("test.b"), "2");
		u.setPreference("test.a", "3");
		// Only the named key is written; the value is then read through the two-argument
		// getPreference, with the login first.
		u.updatePreferences("test.a");
		assertEquals(u.getPreference("admin", "test.a"), "3");
		u.clearPreference("test.a");
		u.clearPreference("test.b");
		// The cleared keys are gone for a fresh User only after storePreferences.
		u.storePreferences();
		u = new User("admin");
		assertNull(u.getPreference("test.a"));
		assertNull(u.getPreference("test.b"));
	}
}
