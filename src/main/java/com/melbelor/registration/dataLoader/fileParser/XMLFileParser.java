/*
 * Builds DataRecords from an XML data file, driven by an XML data loader configuration that is
 * validated against the schema from DLConfiguration. The constructor reads from the configuration
 * the xPath that selects data nodes, the namespace prefixes, and one xPath per userInput
 * externalTag. It then parses the whole data file into memory and selects the data nodes once.
 * hasNext and next walk that node list: next serialises each node as the record's original text
 * and fills one input per tag from what that tag's xPath selects inside the node. write puts any
 * error messages in an XML comment ahead of the original element.
 */
package com.melbelor.registration.dataLoader.fileParser;

import com.melbelor.registration.dataLoader.DLConfiguration;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class XMLFileParser implements FileParserInterface {

	/* The iterator points to each matching node of the dataElementXPath. */
	private final Iterator<Element> xmlIterator;

	/*
	 * Maps each userInput external tag (an xPath expression) to its compiled
	 * xPath
	 */
	private final Map<String, XPath> tagToxPaths;

	/**
	 * Configuration problems are gathered and thrown together as one IncorrectInputException; a
	 * failure to parse either file is wrapped and thrown at once.
	 */
	protected XMLFileParser(final String dataLoaderConfigName,
			BufferedReader inputReader) throws IncorrectInputException {

		/* locate the data loader configuration file */
		final URL configFile = DLConfiguration.getConfigUrl(dataLoaderConfigName);

		// Validating builder; together with the schema properties below, it requires the
		// configuration to conform to the schema at DLConfiguration.getSchemaUrl.
		SAXBuilder builder = new SAXBuilder(true);
		/*
		 * The following lines are necessary to validate the XML file using
		 * XMLSchema.
		 */
		builder.setProperty(
				"http://java.sun.com/xml/jaxp/properties/schemaLanguage",
				"http://www.w3.org/2001/XMLSchema");
		builder.setFeature("http://apache.org/xml/features/validation/schema",
				true);
		builder.setProperty(
				"http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
				DLConfiguration.getSchemaUrl().toString());

		/* error messages accumulator */
		List<Message> msgs = new ArrayList<Message>();

		/* initialize the xpath containers */
		tagToxPaths = new HashMap<String, XPath>();

		/* first parse the configuration file to extract xPaths */
		XPath xpath = null;
		Document xmlDoc = null;
		ArrayList<Namespace> namespaces = new ArrayList<Namespace>();
		try {
			xmlDoc = builder.build(configFile);

			Element root = xmlDoc.getRootElement();
			/* Extract config information */
			Element ele = root.getChild("parserConfiguration");
			// Thrown inside the try, so the catch below merges its message with any others
			// collected.
			if (ele == null)
				throw new IncorrectInputException(new Message(
						"XMLFileParser needs parserConfiguration element in config file.",
						Message.Level.ERROR, null));

			Element configEle = ele.getChild("xmlParserConfig");
			String dataElementXPath;
			if (configEle != null) {
				ele = configEle.getChild("xmlDataNode");
			} else {
				ele = null;
			}
			if (ele == null)
				throw new IncorrectInputException(new Message(
						"XMLFileParser needs xmlDataNode element in config file.",
						Message.Level.ERROR, null));
			else {
				dataElementXPath = ele.getAttributeValue("xpath");
			}

			// get all the namespace
			for (Element nsp : (List<Element>) configEle
					.getChildren("namespace")) {
				namespaces.add(Namespace.getNamespace(nsp
						.getAttributeValue("prefix"), nsp
						.getAttributeValue("uri")));
			}
			/* compile the xPath of each user input */
			List<Element> eleList = root.getChild("userInputs").getChildren(
					"userInput");
			// A bad expression is recorded and skipped, so every invalid externalTag is reported
			// in one exception; the externalTag string is the map key and becomes the record's
			// input tag.
			for (Element ui : eleList) {
				String xPathStr = ui.getAttributeValue("externalTag");
				try {
					XPath xp = XPath.newInstance(xPathStr);
					for (Namespace nsp : namespaces) {
						xp.addNamespace(nsp);
					}
					tagToxPaths.put(xPathStr, xp);
				} catch (JDOMException e) {
					msgs.add(new Message("Invalid xPath: " + xPathStr,
							Message.Level.ERROR, xPathStr));
				}
			}

			ele = null;
			root = null;
			xmlDoc = null;

			// The data file is parsed without validation, and the two features below turn off
			// resolving external general and parameter entities.
			builder = new SAXBuilder(false);
			// keep external entities of the data file from being resolved
			builder.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			builder.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			builder.setXMLFilter(new WhiteSpaceFilter());
			// The whole data file is built into one in-memory document before the reader is
			// closed; later calls only walk that document.
			xmlDoc = builder.build(inputReader);
			builder = null;
			inputReader.close();
			inputReader = null;

			xpath = XPath.newInstance(dataElementXPath);
			for (Namespace nsp : namespaces) {
				xpath.addNamespace(nsp);
			}

		} catch (Exception e) {
			// Any other exception, such as an I/O error, stops construction at once with the cause
			// attached.
			if (!(e instanceof IncorrectInputException)) {
				throw new IncorrectInputException(new Message(
						"Could not parse XML file:" + e.getMessage(),
						Message.Level.ERROR, null), e);
			}
			msgs.addAll(Arrays.asList(((IncorrectInputException) e)
					.getMessages()));
		}
		if (msgs.size() > 0) {
			throw new IncorrectInputException(msgs.toArray(new Message[msgs
					.size()]));
		}
		/* This finishes the parsing of the configuration file (XML) */

		/* Create the iterator on the data nodes */
		try {
			// A path that matches nothing only logs a warning; the parser then has no records and
			// hasNext returns false from the start.
			List<?> dataNodes = ((xpath.selectNodes(xmlDoc)));
			if (dataNodes.size() == 0) {
				LogHelper.LOG
						.warning("XMLParser: xmlDataNode xpath does not match any nodes."
								+ xpath.getXPath());
			}
			// The nodes are taken as Elements because next reads each one as such, so the data
			// node path must select elements.
			xmlIterator = (Iterator<Element>) (dataNodes.iterator());
		} catch (JDOMException e) {
			throw new IncorrectInputException(new Message(
					"xPath for xmlDataNode is invalid.", Message.Level.ERROR,
					null), e);
		}
	}

	public void writeHeaderLines(BufferedWriter out, String[] prependHeaders,
			String[] appendHeaders) throws IOException {

		// Do nothing
	}

	public String getConfigFilename() {
		return null;
	}

	public boolean hasNext() throws IOException {
		return xmlIterator.hasNext();
	}

	/**
	 * Advances the shared iterator; with no node left, the iterator throws NoSuchElementException.
	 */
	public DataRecord[] next() throws IOException, IncorrectInputException {

		Element dataElement = xmlIterator.next();

		/*
		 * The only way we can really print the element in a string so far in
		 * Jdom is by using the outputter class
		 */
		XMLOutputter xmlOut = new XMLOutputter();
		String eleStr = xmlOut.outputString(dataElement);

		DataRecord record = new DataRecord(eleStr);
		StringBuilder sb = new StringBuilder();
		/* fill the inputs from each configured xPath */
		for (Map.Entry<String, XPath> tagXPath : tagToxPaths.entrySet()) {
			String tag = tagXPath.getKey();
			XPath xPath = tagXPath.getValue();

			List<?> vals;
			try {
				// The path is evaluated with the data element as context node, so relative paths
				// look inside the current record.
				vals = xPath.selectNodes(dataElement);
			} catch (JDOMException e) {
				// skip tags whose xPath fails on this element
				continue;
			}
			// A tag whose path selects nothing is left unset rather than set to an empty string.
			if (vals.size() == 0) {
				continue;
			}
			sb.setLength(0);

			// Values of all matched nodes are joined with newlines and the result is trimmed, so
			// two matched elements with text "A" and " B " give "A\nB"; the String and Double
			// branches cover string and number results of an expression.
			for (Object val : vals) {
				if (val instanceof Element) {
					sb.append(((Element) val).getTextTrim());
				} else if (val instanceof Attribute) {
					sb.append(((Attribute) val).getValue().trim());
				} else if (val instanceof Text) {
					sb.append(((Text) val).getTextTrim());
				} else if (val instanceof String) {
					sb.append((String) val);
				} else if (val instanceof Double) {
					sb.append(((Double) val).toString());
				} else if (val instanceof CDATA) {
					sb.append(((CDATA) val).getTextTrim());
				} else if (val instanceof Comment) {
					sb.append(((Comment) val).getText());
				} else if (val instanceof ProcessingInstruction) {
					sb.append(((ProcessingInstruction) val).getValue());
				} else {
					assert false : "node of unexpected type found: " + val;
				}
				sb.append("\n");
			}
			record.setInput(tag, sb.toString().trim());
		}
		return new DataRecord[] { record };
	}

	public void write(BufferedWriter out, DataRecord[] records)
			throws IOException {
		DataRecord record = records[0];
		Message[] msgs = record.getMessages();
		/* write the error messages */
		if (msgs != null && msgs.length > 0) {
			// Messages go one per line inside the comment, each prefixed by its reference when
			// present; with no messages, only the element is written.
			out.write("<!-- Error loading the following record:\n");
			for (int i = 0; i < msgs.length; i++) {
				if (msgs[i].getReference() != null) {
					out.write(msgs[i].getReference() + ": ");
				}
				out.write(msgs[i].getText());
				out.newLine();
			}
			out.write("-->\n");
		}

		/* write the original record */
		out.write(record.getOrignalText() + "\n\n");
	}

	public void printFieldList(BufferedWriter out) throws IOException {
	}

	public FieldSet extractContent() throws IOException {
		return null;
	}
}
