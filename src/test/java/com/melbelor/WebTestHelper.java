package com.melbelor;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jetty.security.JDBCLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web app (src/main/webapp, its web.xml, the JDBC login service of config/jdbcRealm.properties)
 * in an embedded Jetty on a free port, once per JVM, and talks to it as one browser (keeps the session cookie).
 */
public class WebTestHelper
{
	/**
	 * Set only by start() and shared by every instance in the JVM; non-null means the server runs.
	 */
	private static String base;

	/**
	 * Each instance has its own cookie manager, so each is a separate session. Redirects are
	 * followed, so a login post ends on the final page.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
		.followRedirects(HttpClient.Redirect.NORMAL).build();

	/** The last response (status, headers, raw body). */
	public HttpResponse<byte[]> last;

	/** A browser that is not logged in. */
	public WebTestHelper() throws Exception
	{
		start();
	}

	/** A browser logged in through j_security_check. */
	public static WebTestHelper login(String login, String password) throws Exception
	{
		WebTestHelper web = new WebTestHelper();
		// A failed form login returns the login form, so a page that still has a j_password field
		// means failure.
		String page = web.post("/j_security_check", "j_username", login, "j_password", password);
		if (page.contains("j_password"))
			throw new IllegalStateException("login failed: " + login);
		return web;
	}

	/** @return the path of a servlet class: /s/FQCN */
	public static String s(Class<?> servlet)
	{
		return "/s/" + servlet.getName();
	}

	/** GET of a path below the context, e.g. /s/com.melbelor.servlet.UserPreferenceServlet?_e=x */
	public String get(String path) throws Exception
	{
		return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
	}

	/** POST of form fields given as name, value, name, value... */
	public String post(String path, String... nameValues) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// nameValues must have an even length, or i + 1 runs past the end. Names and values are
		// URL-encoded as UTF-8.
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(base + path))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(sb.toString())));
	}

	/** Multipart POST of one file (field fileField, named fileName) and form fields given as name, value... */
	public String postFile(String path, String fileField, String fileName, String content, String... nameValues) throws Exception
	{
		// Names and values go in unescaped, so none may contain the boundary line. Each part ends
		// with CRLF, and the body ends with the boundary plus "--".
		String b = "----melbelorTest", sb = "";
		for (int i = 0; i < nameValues.length; i += 2)
			sb += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + nameValues[i] + "\"\r\n\r\n" + nameValues[i + 1] + "\r\n";
		sb += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
			+ "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=" + b)
			.POST(HttpRequest.BodyPublishers.ofString(sb, StandardCharsets.UTF_8)));
	}

	/** @return the first column of the first row of a query, or the update count */
	public static int sql(String sql, Object... params) throws Exception
	{
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			// execute() returns false when there is an update count and no result set.
			if (!stmt.execute())
				return stmt.getUpdateCount();
			ResultSet rs = stmt.getResultSet();
			// The query must return a row, because getInt fails on an empty result.
			rs.next();
			return rs.getInt(1);
		} finally {
			ConnectionFactory.closeConnection(con, true);
		}
	}

	private String send(HttpRequest.Builder req) throws Exception
	{
		// The body is kept as bytes so image tests can decode the raw PNG.
		last = client.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
		return new String(last.body(), StandardCharsets.UTF_8);
	}

	private static synchronized void start() throws Exception
	{
		// This check runs under the class lock, so only one server starts per JVM.
		if (base != null)
			return;
		String dir = System.getProperty("MELBELOR_DIR", ".");
		// Port 0 lets Jetty pick a free port; the real port is read after start.
		Server server = new Server(0);
		server.addBean(new JDBCLoginService("melbelor", dir + "/config/jdbcRealm.properties"));
		WebAppContext ctx = new WebAppContext(dir + "/src/main/webapp", "/" + Settings.SERVLET_CONTEXT);
		// Classes come from the test classpath first, so the servlets are the same classes the
		// tests name.
		ctx.setParentLoaderPriority(true);
		ctx.setDefaultsDescriptor(null); // Jetty's webdefault.xml names the JSP servlet, which is not here
		// Serves the static files of the web app, since no defaults descriptor supplies a default
		// servlet.
		ctx.addServlet(DefaultServlet.class, "/");
		server.setHandler(ctx);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + ctx.getContextPath();
	}
}
