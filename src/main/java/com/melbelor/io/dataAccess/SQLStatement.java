/*
 * Represents one executable SQL statement with its parameter types and usages, loaded by name from
 * XML query files or built from a string. The factory methods search database-specific files
 * before generic ones, and files in the install config directory before packaged resources. Each
 * lookup ends in createFromURL, which parses the element through SQLObject. selectSingleValue runs
 * the statement through a Selecter and folds the result into a SingleValue that tells no row, a
 * null value and a real value apart.
 */
package com.melbelor.io.dataAccess;

import com.melbelor.Settings;
import com.melbelor.utility.StringHelper;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.jdom.Element;

public class SQLStatement extends SQLObject implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String sqlString;

	private SQLStatement(String sqlString, DADataType[] dataTypes, DAParameterUse[] pUsage)
	{
		super(dataTypes, pUsage);
		this.sqlString = sqlString;
		// These checks run only with assertions enabled. The '?' count from
		// StringHelper.countString must equal the number of types, and usages, when given, need
		// one entry per type.
		assert StringHelper.countString(sqlString, "?") == dataTypes.length : "Number of ? does not match number of parameter ("
				+ dataTypes.length + "):\n" + sqlString;
		assert pUsage == null || pUsage.length == dataTypes.length : "length must be equal for dataTypes and pUsage.\n" + sqlString;
	}
	
	private static final DADataType[] EMPTYDataTypes = new DADataType[0]; 
	
	public static SQLStatement createStatement(String sqlStr, DADataType[] dataTypes, DAParameterUse[] pUsage)
	{
		// A null type array is treated as a statement without parameters.
		if(dataTypes == null)
			dataTypes = EMPTYDataTypes;
		return new SQLStatement(sqlStr, dataTypes, pUsage);
	}
	
	public static SQLStatement createStatment(Element qryElement)
	{
		// A null element, such as a findQuery result with no match, gives null instead of an
		// exception.
		if (qryElement == null)
			return null;
		return new SQLStatement(qryElement.getTextTrim(), getParamTypes(qryElement), getParamUsage(qryElement));
	}

	// !!!can only load from schema
	public static SQLStatement createFromCentral(String sqlName)
	{
		return createFromResource(Settings.DB_DEFAULTDataSourceName, CENTRAL_QUERY_REPOSITORY, sqlName);
	}

	// !!!can only load from schema
	public static SQLStatement createFromCentral(String dataSourceName, String sqlName)
	{
		return createFromResource(dataSourceName, CENTRAL_QUERY_REPOSITORY, sqlName);
	}

	// !!!can only load from schema
	public static SQLStatement createFromLocal(final Class<?> cls, String sqlName)
	{
		return createFromLocal(Settings.DB_DEFAULTDataSourceName, cls, sqlName);
	}

	public static SQLStatement createFromLocal(String dataSourceName, final Class<?> cls, String sqlName)
	{
		// Lookup order is config-directory files first, then the class's sql.<dbType>.xml
		// resource, then its sql.xml. Only a name missing from that last file is an error.
		SQLStatement sql = tryCreateFromFile(dataSourceName, cls, sqlName);
		if (sql != null)
			return sql;
		URL url = cls.getResource("sql." + Settings.getDBType(dataSourceName) + ".xml");
		if (url != null) {
			sql = createFromURL(url, sqlName);
			if (sql != null)
				return sql;
		}
		url = cls.getResource("sql.xml");
		assert url != null : "sql.xml for " + cls + " not found!";
		sql = createFromURL(url, sqlName);
		if (sql == null)
			throw new DAError("sql command " + sqlName + " not found in sql.xml");
		return sql;
	}

private static SQLStatement tryCreateFromFile(String dataSourceName, final Class<?> cls, String sqlName)
{
	// sql files in the install config directory override the packaged ones
	String fNameStart = Settings.MELBELOR_INSTALL_PATH + File.separator + "config" + File.separatorChar + "sql" + File.separator + cls.getName().replaceFirst("[^\\.]+$", "").replace('.', File.separatorChar);

	try {
		// fNameStart ends in the class's package as a path. For
		// com.melbelor.io.dataAccess.SQLStatementTest, the regex strips SQLStatementTest and the
		// dots become separators, giving <install>/config/sql/com/melbelor/io/dataAccess/ before
		// sql.<dbType>.xml is appended.
		File f = new File(fNameStart + "sql." + Settings.getDBType(dataSourceName) + ".xml");
		if (f.canRead()) {
			URL url = f.toURI().toURL();
			SQLStatement sql = createFromURL(url, sqlName);
			if (sql != null)
				return sql;
		}
		
		f = new File(fNameStart + "sql.xml");
		// A missing or unreadable generic file returns null, so the caller can fall back to
		// packaged resources.
		if(!f.canRead())
			return null;
		
		URL url = f.toURI().toURL();
		return createFromURL(url, sqlName);
	} catch (MalformedURLException e) {
		throw new DAError("This should not a infalid url for sql file");
	}
}

	public static SQLStatement createFromFile(File file, String sqlName)
	{
		return createFromFile(Settings.DB_DEFAULTDataSourceName, file, sqlName);
	}

	private static SQLStatement createFromFile(String dataSourceName, File file, String sqlName)
	{
		try {
			String fName = file.getPath();
			if (fName.lastIndexOf(".") > 0) {
				// Inserts the database type before the extension, so queries.xml becomes
				// queries.oracle.xml for an Oracle source. A path whose last dot is missing or at
				// index 0 skips this variant.
				fName = fName.substring(0, fName.lastIndexOf('.')) + '.' + Settings.getDBType(dataSourceName) + '.' + fName.substring(fName.lastIndexOf('.')+1);
				File dbFile = new File(fName);
				if (dbFile.canRead()) {
					URL url = dbFile.toURI().toURL();
					SQLStatement sql = createFromURL(url, sqlName);
					if (sql != null)
						return sql;
				}
			}
			if (file.canRead()) {
				URL url = file.toURI().toURL();
				SQLStatement sql = createFromURL(url, sqlName);
				if (sql == null)
					throw new DAError("sql command " + sqlName + " not found in " + file);
				return sql;
			} else {
				throw new DAError("File " + file + " can not be read!");
			}
		} catch (MalformedURLException e) {
			throw new DAError("Should not happen.", e);
		}
	}

	private static SQLStatement createFromResource(String dataSourceName, String resourcePathName, String sqlName)
	{
		if (!resourcePathName.endsWith(".xml"))
			throw new DAError("SQL resource must end with '.xml'!");
		// Cuts the trailing xml but keeps the dot, so com/melbelor/io/dataAccess/sql.xml becomes
		// com/melbelor/io/dataAccess/sql.postgres.xml for a Postgres source.
		String path = resourcePathName.substring(0, resourcePathName.length() - 3) + Settings.getDBType(dataSourceName) + ".xml";

		URL xmlURL = Settings.BASE_CLASSLOADER.getResource(path);
		if (xmlURL != null) {
			SQLStatement sql = createFromURL(xmlURL, sqlName);
			if (sql != null)
				return sql;
		}
		// A statement found in the typed variant wins. Otherwise, the generic resource must exist
		// and contain sqlName.
		xmlURL = Settings.BASE_CLASSLOADER.getResource(resourcePathName);
		if (xmlURL == null)
			throw new DAError("Resource not found: " + resourcePathName);
		SQLStatement sql = createFromURL(xmlURL, sqlName);
		if (sql == null)
			throw new DAError("sql command " + sqlName + " not found in: " + resourcePathName);
		return sql;
	}

	private static SQLStatement createFromURL(URL xmlURL, String sqlName)
	{
		Element qryElement = findQuery(xmlURL, sqlName);
		if (qryElement == null)
			return null;
		return new SQLStatement(qryElement.getTextTrim(), getParamTypes(qryElement), getParamUsage(qryElement));
	}

	public SingleValue selectSingleValue(ConnectionWrapper con) throws DAError
	{
		assert paramTypes.length == 0;
		return selectSingleValue(con, new Object[0]);
	}

	public SingleValue selectSingleValue(ConnectionWrapper con, Object param) throws DAError
	{
		assert paramTypes.length == 1;
		// Wrapping the value in an array keeps an Object[] argument as one parameter instead of
		// spreading it as varargs.
		return selectSingleValue(con, new Object[] { param });
	}

	public SingleValue selectSingleValue(ConnectionWrapper con, Object... params) throws DAError
	{
		assert paramTypes.length == params.length;
		// The overloads that take a connection run on it. Those without one leave the choice of
		// connection to Selecter.factory.
		Selecter slct = Selecter.factory(con, this);
		return doSingleSelect(slct, params);
	}

	public SingleValue selectSingleValue() throws DAError
	{
		return selectSingleValue(new Object[0]);
	}

	public SingleValue selectSingleValue(Object param) throws DAError
	{
		return selectSingleValue(new Object[] { param });
	}

	public SingleValue selectSingleValue(Object... params) throws DAError
	{
		Selecter slct = Selecter.factory(this);
		return doSingleSelect(slct, params);
	}

	private SingleValue doSingleSelect(Selecter slct, Object... params) throws DAError
	{
		// No row gives NORowSingleValue, and one row with a null field gives NULLSingleValue. One
		// non-null field gives a DefaultSingleValue, and a second row raises DAError. The Selecter
		// is closed in every case.
		try {
			slct.select(params);
			if (slct.hasNext()) {
				Record rec = slct.next();
				if (slct.hasNext())
					throw new DAError("Select returned multiple rows!\n" + sqlString);
				assert rec.getNFields() == 1 : "Select statement returns multiple columns!";
				Object obj = rec.getObject(0);
				if (obj != null)
					return new DefaultSingleValue(obj);
				return  SingleValue.NULLSingleValue;
			} else {
				return SingleValue.NORowSingleValue;
			}
		} finally {
			slct.close();
		}
	}

	String getSqlString()
	{
		return sqlString;
	}

	@Override
	public String toString()
	{
		return sqlString;
	}
}
