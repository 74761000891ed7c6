/*
 * Holds SQL text with named placeholders that are substituted before it becomes an executable
 * SQLStatement. Templates are looked up like statements, database-specific XML first and generic
 * XML second. The central and class-local lookups use the global Settings.DB_TYPE, while
 * createFromFile uses the given data source's type. Each replacement call builds a new
 * SQLStatement and leaves the template unchanged, so one template can serve many substitutions.
 */
package com.melbelor.io.dataAccess;

import com.melbelor.Settings;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.StringHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.jdom.Element;

public class SQLTemplate extends SQLObject
{
	private static final long serialVersionUID = 1L;
	private final String sqlTemplate;

	private SQLTemplate(String sqlTemplate, DADataType[] dataTypes, DAParameterUse[] pUsage)
	{
		super(dataTypes, pUsage);
		this.sqlTemplate = sqlTemplate;
		// The '?' markers are counted on the template. Placeholders and their replacements must
		// therefore not add or remove markers, or the statement built later fails the same
		// assertion.
		assert StringHelper.countString(sqlTemplate, "?") == dataTypes.length : "Number of ? does not match number of parameter (" + dataTypes.length
				+ "):\n" + sqlTemplate;
		assert pUsage == null || pUsage.length == dataTypes.length : "legth must be equal for dataTypes and pUsage.\n" + sqlTemplate;
	}

	// !!!can only load from schema
	public static SQLTemplate createFromCentral(String sqlName)
	{
		return createFromResource(CENTRAL_QUERY_REPOSITORY, sqlName);
	}

	// !!!can only load from schema
	public static SQLTemplate createFromLocal(Class<?> cls, String sqlName)
	{
		URL url = cls.getResource("sql." + Settings.DB_TYPE + ".xml");
		if (url != null) {
			SQLTemplate sql = createFromURL(url, sqlName);
			if (sql != null)
				return sql;
		}
		url = cls.getResource("sql.xml");
		// A name absent from sql.xml returns null here rather than throwing, unlike
		// SQLStatement.createFromLocal.
		return createFromURL(url, sqlName);
	}

	private static SQLTemplate createFromResource(String resourcePathName, String sqlName)
	{
		if (!resourcePathName.endsWith(".xml"))
			throw new DAError("SQL resource must end with '.xml'!");

		// Uses the same path derivation as SQLStatement: .../sql.xml becomes
		// .../sql.<DB_TYPE>.xml.
		String path = resourcePathName.substring(0, resourcePathName.length() - 3) + Settings.DB_TYPE + ".xml";

		URL xmlURL = Settings.BASE_CLASSLOADER.getResource(path);
		if (xmlURL != null) {
			SQLTemplate sql = createFromURL(xmlURL, sqlName);
			if (sql != null)
				return sql;
		}
		xmlURL = Settings.BASE_CLASSLOADER.getResource(resourcePathName);
		if (xmlURL == null)
			throw new DAError("Resource not found: " + resourcePathName);
		SQLTemplate sql = createFromURL(xmlURL, sqlName);
		if (sql == null)
			throw new DAError("sql command " + sqlName + " not found in: " + resourcePathName);
		return sql;
	}

	private static SQLTemplate createFromURL(URL xmlURL, String sqlName)
	{
		Element qryElement = findQuery(xmlURL, sqlName);
		if (qryElement == null)
			return null;
		return new SQLTemplate(qryElement.getTextTrim(), getParamTypes(qryElement), getParamUsage(qryElement));
	}

	public static SQLTemplate createFromFile(File file, String sqlName)
	{
		return createFromFile(Settings.DB_DEFAULTDataSourceName, file, sqlName);
	}

	public static SQLTemplate createFromFile(String dataSourceName, File file, String sqlName)
	{
		try {
			String fName = file.getPath();
			if (fName.lastIndexOf(".") > 0) {
				// For example, with an Oracle source, templates.xml is first tried as
				// templates.oracle.xml.
				fName = fName.substring(0, fName.lastIndexOf('.')) + '.' + Settings.getDBType(dataSourceName) + '.' + fName.substring(fName.lastIndexOf('.')+1);
				File dbFile = new File(fName);
				if (dbFile.canRead()) {
					URL url = dbFile.toURI().toURL();
					SQLTemplate sql = createFromURL(url, sqlName);
					if (sql != null)
						return sql;
				}
			}
			if (file.canRead()) {
				URL url = file.toURI().toURL();
				SQLTemplate sql = createFromURL(url, sqlName);
				if (sql == null)
					throw new DAError("sql command " + sqlName + " not found in " + file);
				return sql;
			} else {
				throw new DAError("File " + file + "can not be read!");
			}
		} catch (MalformedURLException e) {
			throw new DAError("Should not happen.", e);
		}
	}

	public SQLStatement applyReplacements(List<NameValuePair<String, String>> replacements)
	{
		String sqlStr = sqlTemplate;
		// Replacements apply in list order, each on the previous result, so a later name can also
		// match text inserted by an earlier value. Names are regular expressions, while values are
		// quoted so that $ and backslash stay literal.
		for (NameValuePair<String, String> replacement : replacements) {
			String name = replacement.getName();
			String val = replacement.getValue();
			sqlStr = sqlStr.replaceAll(name, Matcher.quoteReplacement(val));
		}
		// Parameter types and usages pass through unchanged from the template.
		return SQLStatement.createStatement(sqlStr, getParamTypes(), getParamUsage());
	}

	public static List<NameValuePair<String, String>> createEmptyReplaceMentList(int initSize)
	{
		// Returns a new empty list; initSize only sets its initial capacity.
		return new ArrayList<>(initSize);
	}

	public SQLStatement applyReplacement(String name, String replacement)
	{
		// The assertion searches for name literally, but replaceAll treats it as a regular
		// expression, so a name with regex metacharacters must be escaped.
		assert sqlTemplate.indexOf(name) > -1 : name + " not found in:\n" + sqlTemplate;
		String sqlString = sqlTemplate.replaceAll(name, Matcher.quoteReplacement(replacement));
		return SQLStatement.createStatement(sqlString, getParamTypes(), getParamUsage());
	}
}
