package com.melbelor.reporting.chart;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.melbelor.WebTestHelper;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.navigator.ReportServlet;
import com.melbelor.utility.MessageList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jdom.input.SAXBuilder;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** The charts of config/ChartConfigs.xml and of the sample model over the sample rows of db/data.sql. */
public class ChartServletTest {

	/** Another test of this JVM (the web app shares its classes) may have loaded the model before the default ChartServlet started. */
	@BeforeClass
	public void reloadModel() throws Exception {
		WebTestHelper.login("demo", "demo");
		DRTreeKeeper.reload(new MessageList());
	}

	/** Each chart type, and the model's graph field, as a PNG of the asked size. */
	@Test
	public void chartImage() throws Exception {
		WebTestHelper web = WebTestHelper.login("demo", "demo");
		for (String id : new String[] { "pInhScatter", "pInhBox", "resultBar", "DRGraph.compound.activity" }) {
			web.get("/s/ChartServlet/" + id + "/true/300/200/1.png");
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(web.last.body()));
			assertEquals(img.getWidth() + "x" + img.getHeight(), "300x200", id);
		}
		String noParams = "<graphData id='line' type='scatter' title='Line'><dataSet type='txt' name='n'>0 1\n2 3</dataSet></graphData>";
		ChartServlet.addDefaultGraphData("line", new SAXBuilder().build(new StringReader(noParams)).getRootElement());
		web.get("/s/ChartServlet/line/true/300/200.png"); // no parameters: the extension ends the height
		assertEquals(ImageIO.read(new ByteArrayInputStream(web.last.body())).getHeight(), 200);
	}

	/** getData: compound 3's pInh result beside the two rows of the text data set; the shorter set keeps its two cells. */
	@Test
	public void chartData() throws Exception {
		WebTestHelper web = WebTestHelper.login("demo", "demo");
		String xls = web.get("/s/ChartServlet/pInhScatter/getData/0/0/3.xls");
		assertTrue(web.last.headers().firstValue("Content-Disposition").get().endsWith(".xls"));
		assertTrue(xls.contains("<td>10.0</td><td>55.0</td><td>0.0</td><td>50.0</td>"), xls);
		assertTrue(xls.contains("<td></td><td></td><td>10.0</td><td>50.0</td>"), xls);
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " not in:\n" + text);
		return m.group(1);
	}

	/** A report of Aspirin and Paracetamol in the default format: the graph field shows a chart per hit, the XLS export carries them. */
	@Test
	public void graphColumn() throws Exception {
		WebTestHelper web = WebTestHelper.login("demo", "demo");
		String qb = WebTestHelper.s(QueryBuilderServlet.class), rs = WebTestHelper.s(ReportServlet.class);
		String qbId = find("name=\"qbEitorFrame\" src=\"\\?[^\"]*_d=([^&\"]+)", web.get(qb + "?_tree=sample&_e=init"));
		String f = "_d=" + qbId + "&_t=0&_f=qbEitorFrame&nodeId=compound&fieldId=name&_e=";
		web.get(qb + "?" + f + "OPEN_FORM");
		web.post(qb + "?" + f + "SUBMIT_INPUT", "positionIndex", "-1", "_searchType_", "LIST", "LIST", "Aspirin\nParacetamol",
			"GREATER_EQUAL", "", "LESS_EQUAL", "", "BETWEEN", "", "BETWEEN", "");
		String page = web.post(qb + "?" + f + "OPEN_REPORT", "searchDomain", "Database", "hitLevelIndex", "0", "reportId", "drtbl/-1");
		String frame = rs + "?_t=0&_d=" + find("window.open\\('/melbelor/s/[.\\w]+\\?[^']*_d=([^&']+)", page) + "&_f=";
		web.get(frame + "hf");
		String report = web.get(frame + "rf");
		for (String id : new String[] { "1", "3" })
			assertTrue(report.contains("<img src='/melbelor/s/ChartServlet/DRGraph.compound.activity/false/250/180/" + id + ".png'/>"), report);
		String xls = web.get(rs + find("window.open\\('([^']+)', 'testarptHidden'\\)", web.get(frame + "tf&_e=ck&icn=ex")));
		assertTrue(xls.contains("<v:image src=\"1\"") && xls.contains("Content-Type: image/png; name=2"), xls);
	}
}
