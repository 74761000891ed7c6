package com.melbelor.pub.login;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.WebTestHelper;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.service.utility.LoggerServlet;
import com.melbelor.servlet.UserPreferenceServlet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.testng.annotations.Test;

/** Log in, preferences page and task log over HTTP (sample users of db/data.sql). */
public class LoginTest
{
	private static final String PREF = WebTestHelper.s(UserPreferenceServlet.class);

	@Test
	public void loginOpensTheAskedPageAndIsLogged() throws Exception
	{
		int logins = sql("select count(*) from task_log where task = 'login' and user_name = ?", "demo");
		WebTestHelper web = new WebTestHelper();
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
		String task = "test" + System.nanoTime();
		WebTestHelper.login("demo", "demo").post(WebTestHelper.s(LoggerServlet.class), "userName", "demo",
			"application", "LoginTest", "task", task, "timeUsedms", "5");
		assertEquals(sql("select count(*) from task_log where time_ms = 5 and task = ?", task), 1);
	}

	/** @return the first column of the first row of a query, or the update count */
	static int sql(String sql, String param) throws Exception
	{
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, param);
			if (!stmt.execute())
				return stmt.getUpdateCount();
			ResultSet rs = stmt.getResultSet();
			rs.next();
			return rs.getInt(1);
		} finally {
			ConnectionFactory.closeConnection(con, true);
		}
	}
}
