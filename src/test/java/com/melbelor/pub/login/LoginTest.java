/*
 * Logs in through the /j_security_check form with the sample users and checks page texts and
 * task_log rows. The successful login counts its task_log rows before and after, so earlier logins
 * do not matter. Accounts added for a test are deleted in finally. Servlets reached after login
 * are checked by their reply text or by the rows they write.
 */
package com.melbelor.pub.login;

import static com.melbelor.WebTestHelper.sql;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.WebTestHelper;
import com.melbelor.registration.service.utility.LoggerServlet;
import com.melbelor.servlet.UserPreferenceServlet;

import org.testng.annotations.Test;

/** Log in, preferences page and task log over HTTP (sample users of db/data.sql). */
public class LoginTest
{
	private static final String PREF = WebTestHelper.s(UserPreferenceServlet.class);

	@Test
	public void loginOpensTheAskedPageAndIsLogged() throws Exception
	{
		// Counting first lets the check expect one more row instead of a fixed total.
		int logins = sql("select count(*) from task_log where task = 'login' and user_name = ?", "demo");
		WebTestHelper web = new WebTestHelper();
		// Without a session the preferences page answers with the login form; the credentials
		// posted next lead on to the page first asked for.
		assertTrue(web.get(PREF).contains("j_password"));
		String page = web.post("/j_security_check", "j_username", "demo", "j_password", "demo");
		assertTrue(page.contains("Save Preference"), page);
		assertEquals(sql("select count(*) from task_log where task = 'login' and user_name = ?", "demo"), logins + 1);
	}

	@Test
	public void wrongPassword() throws Exception
	{
		String page = new WebTestHelper().post("/j_security_check", "j_username", "demo", "j_password", "wrong");
		assertTrue(page.contains("Login failed, please make sure your username and password are correct."), page);
	}

	@Test
	public void accountNotActivated() throws Exception
	{
		// On conflict do nothing keeps a row left from an earlier run from failing the insert; the
		// account has an activation id and is refused.
		sql("insert into users (login, password, activation_id) values (?, 'pw', 'a1') on conflict do nothing", "newcomer");
		try {
			String page = new WebTestHelper().post("/j_security_check", "j_username", "newcomer", "j_password", "pw");
			assertTrue(page.contains("Your password was not activated or has expired."), page);
		} finally {
			sql("delete from users where login = ?", "newcomer");
		}
	}

	@Test
	public void savePreference() throws Exception
	{
		String page = WebTestHelper.login("demo", "demo").post(PREF, "_e", "savePreference", "pName", "Colour", "pVal", "blue");
		assertTrue(page.contains("Preference set Colour=blue"), page);
	}

	@Test
	public void loggerServletWritesTheTaskLog() throws Exception
	{
		// nanoTime makes the task name unique, so the count of exactly one is not disturbed by
		// earlier rows.
		String task = "test" + System.nanoTime();
		// timeUsedms is stored as time_ms, which the count below matches.
		WebTestHelper.login("demo", "demo").post(WebTestHelper.s(LoggerServlet.class), "userName", "demo",
			"application", "LoginTest", "task", task, "timeUsedms", "5");
		assertEquals(sql("select count(*) from task_log where time_ms = 5 and task = ?", task), 1);
	}
}
