/*
 * Drives user administration as admin and the password update as a freshly inserted user, checking
 * page texts, user_privileges rows and the mail sent. The admin flow needs this order: read _d,
 * open REGISTRATION to learn the privilege ids, insert, choose UPDATE on the query form, fetch the
 * input form, then post UPDATE_DATA. Users created here are deleted in finally.
 */
package com.melbelor.registration.user;

import static com.melbelor.WebTestHelper.sql;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.MailTestHelper;
import com.melbelor.WebTestHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.Test;

/** User administration and password update over HTTP. */
public class UserAdminTest
{
	private static final String ADMIN = WebTestHelper.s(UserAdminServlet.class), PW = WebTestHelper.s(PasswordUpdateServlet.class);

	@Test
	public void createUserWithTwoPrivilegesThenRenameIt() throws Exception
	{
		MailTestHelper.start();
		String login = "adm" + System.nanoTime(), address = login + "@localhost";
		try {
			WebTestHelper web = WebTestHelper.login("admin", "admin");
			// The first page carries the _d handle in a link.
			String d = find(web.get(ADMIN), "_d=([\\w.]+)");
			String page = web.post(ADMIN, "_d", d, "_f", "uaip", "_e", "REGISTRATION");
			// The privilege option values are database ids, so they are read from the form rather
			// than fixed.
			String p1 = find(page, "value='(\\d+)'>admin<"), p2 = find(page, "value='(\\d+)'>user<");

			page = web.post(ADMIN, "_d", d, "_f", "uaip", "_e", "INSERT_DATA", "_USERNAME_", "admin", "_FIRST_NAME_", "Max",
				"_LAST_NAME_", "Made", "_EMAIL_", address, "_PASSWORD_", "pw", "_PRIVILEGE_", p1, "_PRIVILEGE_", p2);
			// A taken name is refused and the form shows it again with a red message.
			assertTrue(page.contains("value=\"admin\"> <tt><font color=red>The user name admin is taken already."), page);
			// Sending _PRIVILEGE_ twice gives two privilege rows, as the count checks.
			page = web.post(ADMIN, "_d", d, "_f", "uaip", "_e", "INSERT_DATA", "_USERNAME_", login, "_FIRST_NAME_", "Max",
				"_LAST_NAME_", "Made", "_EMAIL_", address, "_PASSWORD_", "pw", "_PRIVILEGE_", p1, "_PRIVILEGE_", p2);
			assertTrue(page.contains("Sucessfully registered the user Max Made"), page);
			assertEquals(sql("select count(*) from user_privileges join users using (user_id) where login = ?", login), 2);
			assertTrue(MailTestHelper.lastMail(address).contains("Your user name is " + login + ", your password pw."));

			String id = Integer.toString(sql("select user_id from users where login = ?", login));
			// UPDATE on the query form answers with a link to the input form in UPDATE mode; the
			// GET then shows the stored first name.
			assertTrue(web.post(ADMIN, "_d", d, "_f", "uaqp", "_e", "UPDATE", "_USER_DBID_", id).contains("&_f=uaip&_e=UPDATE"));
			assertTrue(web.get(ADMIN + "?_d=" + d + "&_f=uaip&_e=UPDATE").contains("value=\"Max\""));
			// An empty password keeps the stored one, and only p2 is sent.
			page = web.post(ADMIN, "_d", d, "_f", "uaip", "_e", "UPDATE_DATA", "_USER_DBID_", id, "_USERNAME_", login,
				"_FIRST_NAME_", "Moritz", "_LAST_NAME_", "Made", "_EMAIL_", address, "_PASSWORD_", "", "_PRIVILEGE_", p2);
			assertTrue(page.contains("Sucessfully updated the record of the user Moritz Made"), page);
			// One row means the privileges went from two to one while the password stayed pw.
			assertEquals(sql("select count(*) from users join user_privileges using (user_id) where first_name = 'Moritz' and password = 'pw' and login = ?", login), 1);
		} finally {
			sql("delete from users where login = ?", login);
		}
	}

	@Test
	public void onlyAdminsAdministerUsers() throws Exception
	{
		WebTestHelper web = WebTestHelper.login("demo", "demo");
		web.get(ADMIN);
		// demo has no admin privilege, so the servlet answers 403.
		assertEquals(web.last.statusCode(), 403);
	}

	@Test
	public void changePassword() throws Exception
	{
		String login = "pw" + System.nanoTime();
		// The account is inserted straight into users and can log in with the password as stored.
		sql("insert into users (login, password) values (?, 'old')", login);
		try {
			WebTestHelper web = WebTestHelper.login(login, "old");
			String page = web.get(PW + "?_e=init");
			assertTrue(page.contains("value=\"" + login + "\""), page);
			String d = find(page, "name='_d' value='([\\w.]+)'");
			// Only the last of the three posts changes anything: a wrong old password and
			// differing new passwords are refused first.
			page = web.post(PW, "_d", d, "_e", "update", "USERNAME", login, "PASSWORD", "wrong", "NEW_PASSWORD", "new", "NEW_PASSWORD2", "new");
			assertTrue(page.contains("The old password is wrong."), page);
			page = web.post(PW, "_d", d, "_e", "update", "USERNAME", login, "PASSWORD", "old", "NEW_PASSWORD", "new", "NEW_PASSWORD2", "neu");
			assertTrue(page.contains("The two new passwords differ."), page);
			page = web.post(PW, "_d", d, "_e", "update", "USERNAME", login, "PASSWORD", "old", "NEW_PASSWORD", "new", "NEW_PASSWORD2", "new");
			assertTrue(page.contains("Successfully updated the password."), page);
			// Logging in with the new password must succeed, or login throws.
			WebTestHelper.login(login, "new");
		} finally {
			sql("delete from users where login = ?", login);
		}
	}

	/**
	 * Returns group 1 of the first match; fails the test, showing the page, if there is none.
	 */
	private static String find(String page, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}
}
