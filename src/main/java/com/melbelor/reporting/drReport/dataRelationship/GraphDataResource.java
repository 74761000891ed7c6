/*
 * Stores one XML element as a string under an id built from its enclosing node and field.
 * replaceParameters substitutes values into both the XML and the id. initialize parses the stored
 * XML and registers it with ChartServlet as default graph data.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.reporting.chart.ChartServlet;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.StringReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class GraphDataResource extends Resource {

	private final String id;
	private final String xmlStr;

	/**
	 * The element must sit four levels below the node element. Two parents up is the field and two
	 * more is the node. For example, node id "n1" and field id "f2" give "DRGraph.n1.f2".
	 */
	protected GraphDataResource(Element xml){
		super(XMLConstants.ResourceType.GRAPHDATA);
		Element field = xml.getParentElement().getParentElement();
		Element node = field.getParentElement().getParentElement();
		id = "DRGraph." + node.getAttributeValue("id") + '.' + field.getAttributeValue("id");
		XMLOutputter xmlOut = new XMLOutputter();
		xmlStr = xmlOut.outputString(xml);
	}

	/**
	 * Used only by replaceParameters, to carry the substituted XML and id.
	 */
	private GraphDataResource(String newXmlStr, String newId) {
		super(XMLConstants.ResourceType.GRAPHDATA);
		id = newId;
		xmlStr = newXmlStr;
	}

	public String getId() {
		return id;
	}

	@Override
	public GraphDataResource replaceParameters(final Pattern[] paramPatterns, final Map<String, String> nameValueMap) throws IncorrectInputException {
		String newXmlStr = xmlStr;
		String newId = this.id;

		Matcher matcher;
		boolean hasParam = false;
		for(int i=0; i<paramPatterns.length; ++i){
			// A pattern with no value in the map is skipped, so its placeholder stays in the text.
			String val = nameValueMap.get(paramPatterns[i].pattern());
			if(val == null)
				continue;
			val = Matcher.quoteReplacement(val);

			matcher = paramPatterns[i].matcher(newXmlStr);
			if(matcher.find()){
				newXmlStr = matcher.replaceAll(val);
				hasParam = true;
			}
			matcher = paramPatterns[i].matcher(newId);
			if(matcher.find()){
				newId = matcher.replaceAll(val);
				hasParam = true;
			}
		}
		// When no pattern matched either string, the same instance is returned instead of a copy.
		if(!hasParam)
			return this;
		return new GraphDataResource(newXmlStr, newId);
	}

	public void initialize(){
		// If the ChartServlet class file cannot be found through this class's loader, nothing is
		// registered.
		if(null == getClass().getClassLoader().getResource("com/melbelor/reporting/chart/ChartServlet.class"))
			return;
		SAXBuilder builder = new SAXBuilder(false);
		// the resource is a plain element, so no DTD or external entity is needed
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document xmlDoc;
		// A parse failure is wrapped in an Error that carries the resource id.
		try {
			xmlDoc = builder.build(new StringReader(xmlStr));
		} catch (Exception e) {
			throw new Error("invalid Graph resource: " + id, e);
		}
		Element root = xmlDoc.getRootElement();
		ChartServlet.addDefaultGraphData(id, root);
	}
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("ListResource id=%smx\n", id));
		sb.append(xmlStr.toString().trim().replaceAll("^", "\t"));
		return sb.toString();
	}
}
