/*
 * Fetches structure images and molfiles over HTTP and checks status, content type, size and
 * content. Images go through png(), which requires a PNG with enough drawn pixels. The molfile
 * tests compare the V2000 counts line of compound 1. The demo mode test turns the mode on with a
 * preference row and removes that row in finally.
 */
package com.melbelor.chemistry.depict;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static com.melbelor.WebTestHelper.sql;

import com.melbelor.WebTestHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.testng.annotations.Test;

/** Structure images and molfiles over HTTP, drawn by the depiction program's stand-in (sample compound 1: aspirin). */
public class DepictServletTest
{
	/**
	 * Counts pixels whose colour differs from the top-left one, which is taken as the background;
	 * a 240 × 160 image means 38400 pixels checked, and 300 or fewer differing pixels fails as
	 * blank.
	 */
	private static BufferedImage png(WebTestHelper web, String path) throws Exception
	{
		web.get(path);
		assertEquals(web.last.statusCode(), 200);
		assertEquals(web.last.headers().firstValue("Content-Type").orElse(""), "image/png");
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(web.last.body()));
		int drawn = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				drawn += img.getRGB(x, y) != img.getRGB(0, 0) ? 1 : 0;
		assertTrue(drawn > 300, "nothing drawn");
		return img;
	}

	@Test
	public void imageById() throws Exception
	{
		// The path gives the kind, width, height and id: compound_240_160_1 asks for compound 1 at
		// 240 by 160, which the size checks confirm.
		BufferedImage img = png(WebTestHelper.login("admin", "admin"), "/sImg/compound_240_160_1.png");
		assertEquals(img.getWidth(), 240);
		assertEquals(img.getHeight(), 160);
	}

	@Test
	public void imageBySmilesWithoutLogin() throws Exception
	{
		// URL-encoding keeps brackets, plus signs and ^ intact in the path; the /public path is
		// fetched by a new helper that has not logged in.
		String smi = URLEncoder.encode("C[N+](C)(C)CC^C=C^Cl", StandardCharsets.UTF_8);
		BufferedImage img = png(new WebTestHelper(), "/public/sImg/smi_200_100_" + smi + ".png");
		assertEquals(img.getWidth(), 200);
		assertEquals(img.getHeight(), 100);
	}

	@Test
	public void molfileDownload() throws Exception
	{
		WebTestHelper web = WebTestHelper.login("admin", "admin");
		String mol = web.get("/sImg/compound_1.mol");
		// The download file name starts with the compound id and an underscore.
		assertTrue(web.last.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment; filename=1_"));
		// V2000 counts line with 13 atoms and 13 bonds; M  END closes the molfile.
		assertTrue(mol.contains(" 13 13  0  0  0  0  0  0  0  0999 V2000") && mol.contains("M  END"), mol);
	}

	/** In demo mode the molfile is that of a stand-in structure. */
	@Test
	public void molfileInDemoMode() throws Exception
	{
		// Demo mode is on while the demo user has this preference row; the finally block deletes
		// it so other tests get real molfiles.
		sql("insert into user_preferences select user_id, 'Demo Mode', 'on' from users where login = 'demo'");
		try {
			WebTestHelper web = WebTestHelper.login("demo", "demo");
			String mol = web.get("/sImg/compound_1.mol");
			assertEquals(web.last.statusCode(), 200);
			assertTrue(mol.contains("M  END") && !mol.contains(" 13 13  0  0  0  0  0  0  0  0999 V2000"), mol);
		} finally {
			sql("delete from user_preferences where name = 'Demo Mode' and user_id = (select user_id from users where login = 'demo')");
		}
	}
}
