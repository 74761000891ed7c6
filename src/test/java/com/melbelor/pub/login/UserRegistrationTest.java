/*
 * Registers a new user over HTTP: a post with an empty last name comes back as the form with an
 * error, then a complete post sends the activation mail. The test reads the link from the captured
 * mail, activates the account, logs in, and checks that the link is refused a second time. The
 * login is unique per run and deleted in finally.
 */
package com.melbelor.pub.login;

import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import com.melbelor.MailTestHelper;
import com.melbelor.WebTestHelper;

import org.testng.annotations.Test;

/** Registration with the activation mail, activation and the first log in, over HTTP. */
public class UserRegistrationTest
{
	private static final String REG = WebTestHelper.s(UserRegistrationServlet.class);

	@Test
	public void registerActivateAndLogIn() throws Exception
	{
		// The mail capture must run before the servlet sends the activation mail.
		MailTestHelper.start();
		String login = "reg" + System.nanoTime(), address = login + "@localhost";
		try {
			WebTestHelper web = new WebTestHelper();
			String page = web.post(REG, "_e", "reg", "userName", login, "password", "pw", "firstName", "Rita", "lastName", "", "eMail", address);
			// The refused form shows the values already entered.
			assertTrue(page.contains("Input required") && page.contains("value=\"Rita\""), page);
			page = web.post(REG, "_e", "reg", "userName", login, "password", "pw", "firstName", "Rita", "lastName", "Reg", "eMail", address);
			assertTrue(page.contains("Please open the activation link"), page);
			// Before activation the login fails, and WebTestHelper.login throws
			// IllegalStateException.
			assertThrows(IllegalStateException.class, () -> WebTestHelper.login(login, "pw"));

			// The greedy (?s).* keeps the last matching link. The path is taken from /s/ on,
			// skipping host and first path segment, and &amp; is unescaped so the query string
			// works.
			String link = MailTestHelper.lastMail(address).replaceAll("(?s).*href=\"http://[^/]+/[^/]+(/s/[^\"]+)\".*", "$1").replace("&amp;", "&");
			assertTrue(new WebTestHelper().get(link).contains("Your account has been activated."), link);
			// Activated accounts log in; a failure throws and ends the test.
			WebTestHelper.login(login, "pw");
			assertTrue(new WebTestHelper().get(link).contains("could not be activated"));
		} finally {
			WebTestHelper.sql("delete from users where login = ?", login);
		}
	}
}
