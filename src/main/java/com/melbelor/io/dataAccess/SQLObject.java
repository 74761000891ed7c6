/*
 * Base for SQL text loaded from XML query files. It keeps a statement's parameter types and
 * usages, and it offers static helpers that find a named sql element and parse its paramTypes and
 * paramUsage attributes. Subclasses call findQuery, then pass the element's trimmed text and the
 * parsed arrays to their constructor.
 */
package com.melbelor.io.dataAccess;

import com.melbelor.utility.LogHelper;

import java.io.Serializable;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class SQLObject implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected static final String CENTRAL_QUERY_REPOSITORY = "com/melbelor/io/dataAccess/sql.xml";
	protected final DADataType[] paramTypes;
	protected final DAParameterUse [] paramUsage;

	protected SQLObject(DADataType[] paramTypes, DAParameterUse[] paramUsage)
	{
		this.paramTypes = paramTypes;
		this.paramUsage = paramUsage;
	}

	//!!!can only load from schema
	@SuppressWarnings("unchecked")
	protected static Element findQuery(URL xmlURL, String sqlName)
	{
		// Uses a validating parser: the file must satisfy sql.xsd, loaded from beside this class,
		// and external entities are disabled.
		final SAXBuilder builder = new SAXBuilder(true);
		builder.setFeature("http://apache.org/xml/features/validation/schema", true);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", SQLObject.class.getResource("sql.xsd").toString());
		try {
			Document sqlDoc = builder.build(xmlURL);
			Element root = sqlDoc.getRootElement();
			List<Element> queries = root.getChildren("sql");
			// The first sql child whose name attribute equals sqlName wins. Later duplicates are
			// ignored, and no match returns null.
			for (Element qryEl : queries) {
				if (sqlName.equals(qryEl.getAttributeValue("name"))) {
					return qryEl;
				}
			}
		} catch (Exception e) {
			// Parse or validation failures are logged with the URL and the name, then rethrown as
			// an Error.
			LogHelper.LOG.severe(xmlURL + " " + sqlName);
			throw new Error(e); // a resource file can only be missing during
								// development
		}
		return null;
	}

	protected static DAParameterUse[] getParamUsage(Element qryEl)
	{
		DAParameterUse [] pUse = null;
		String useStr = qryEl.getAttributeValue("paramUsage");
		// A missing attribute yields null and a blank one an empty array. Otherwise, each
		// whitespace-separated token is upper-cased and must name a DAParameterUse constant, or
		// valueOf throws IllegalArgumentException.
		if (useStr != null) {
			if (useStr.trim().length() == 0)
				return new DAParameterUse [0];
			String[] useStrs = useStr.trim().split("\\s+");
			pUse = new DAParameterUse [useStrs.length];
			int i=0;
			for(String pStr : useStrs){
				pUse[i++] = DAParameterUse.valueOf(pStr.toUpperCase());
			}
		}
		return pUse;
	}
	
	protected static DADataType[] getParamTypes(Element qryEl)
	{
		DADataType[] pTypes;
		String typesStr = qryEl.getAttributeValue("paramTypes");
		// An empty attribute means no parameters. Otherwise, the attribute is split on whitespace
		// and each token is upper-cased into a DADataType, one per '?' in the SQL.
		if (typesStr.length() == 0) {
			pTypes = new DADataType[0];
		} else {
			String[] typeStr = typesStr.split("\\s+");
			pTypes = new DADataType[typeStr.length];
			int i=0;
			for(String pStr : typeStr){
				pTypes[i++] = Enum.valueOf(DADataType.class, pStr.toUpperCase());
			}
		}
		return pTypes;
	}
	
	public DAParameterUse[] getParamUsage()
	{
		return paramUsage;
	}

	public DADataType[] getParamTypes()
	{
		return paramTypes;
	}
	public int getNParam()
	{
		return paramTypes.length;
	}
}
