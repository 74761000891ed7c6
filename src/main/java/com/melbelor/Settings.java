/*
 * Loads one properties file when the class initializes and turns it into public static constants
 * that the rest of the program reads. getProperties picks the most specific file for the current
 * level, host and user, then optionally layers an overwrite file on top. The static blocks and
 * static field initializers run in textual order, so each value must be assigned before any step
 * below it that reads it. Each data source gets a DBConfigSetting in a map; the first source also
 * fills the DB_* constants, and the getDB* accessors look the others up by name.
 */
package com.melbelor;

import com.melbelor.servlet.UserVerifier;
import com.melbelor.utility.ClassLoaderUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Makes the properties simple to access and sets constants.
 */
public final class Settings {

	public static final ClassLoader BASE_CLASSLOADER = Settings.class.getClassLoader();
	static{
		// Enables assertions for the com.melbelor package tree. This affects only classes this
		// loader initializes from this point on.
		BASE_CLASSLOADER.setPackageAssertionStatus("com.melbelor",true);
	}

	/**
	 * Removes every trailing slash or backslash, so "/opt/mb//" becomes "/opt/mb". Null passes
	 * through. It uses TERMFileSepPat, which is assigned before the main static block runs.
	 */
	private static String chopLastSeparator(String path){
		if (path == null)
			return null;
		return TERMFileSepPat.matcher(path).replaceFirst("");
	}

	/* Pieces together the config file name from level, host and user, falling back to less specific names
	 */
	public static Properties getProperties(String melbelorInstallPath,String name){
		// The system property wins over the environment variable. A found value gets a trailing
		// dot so the parts below can simply be concatenated.
		String level = System.getProperty("MELBELOR_LEVEL");
		if (level == null)
			level = System.getenv("MELBELOR_LEVEL");
		if (level == null)
			level = "";
		else
			level+='.';

		String user = System.getenv("USER");
		if (user == null)
			user = System.getenv("USERNAME");
		if (user == null)
			user = "";
		else
			user +='.';

		String host = System.getenv("HOST");
		if (host == null)
			host = System.getenv("HOSTNAME");
		if (host == null)
			host = System.getenv("COMPUTERNAME");
		if (host == null)
			host = "";
		else
			host +='.';

		// With name "melbelor", level "dev", host "srv1" and user "bob", the first candidate is
		// "melbelor.dev.srv1.bob.properties".
		String rName = name+'.'+level+host+user+"properties";

		// Records every tried name, one per tab-indented line, for the error raised when none is
		// found.
		StringBuilder allNames = new StringBuilder(300).append('\t').append(rName).append('\n');
		InputStream strm = getPropertyStream(melbelorInstallPath,rName);
		// Fallbacks go from most to least specific: level+host, then host, then level, then the
		// bare name. When a part is empty, some candidates repeat an earlier name.
		if (strm == null){
			rName = name+'.'+level+host+"properties";
			allNames.append('\t').append(rName).append('\n');
			strm = getPropertyStream(melbelorInstallPath,rName);	
		}
		if (strm == null){
			rName = name+'.'+host+"properties";
			allNames.append('\t').append(rName).append('\n');
			strm = getPropertyStream(melbelorInstallPath,rName);	
		}
		if (strm == null){
			rName = name+'.'+level+"properties";
			allNames.append('\t').append(rName).append('\n');
			strm = getPropertyStream(melbelorInstallPath,rName);	
		}
		if (strm == null){
			rName = name + '.' + "properties";
			allNames.append('\t').append(rName).append('\n');
			strm = getPropertyStream(melbelorInstallPath,rName);
		}

		// Thrown from inside the static initializer, this leaves Settings uninitialized, so any
		// later use of the class fails.
		if (strm == null)
			throw new Error("Config file not found, looked for:\n"+allNames.toString());
		Properties prop;
		try{
			prop = new Properties();
			prop.load(strm);
			strm.close();

			String overwriteProps = System.getProperty("MELBELOR_PROPERTY_OVERWRITE");
			if (overwriteProps == null)
				overwriteProps =  System.getenv("MELBELOR_PROPERTY_OVERWRITE");
			// An explicitly named overwrite file is resolved like the main file: install config
			// directory or classpath. Otherwise "<name>.overwrite.properties" is looked up only as
			// a classpath resource next to this class.
			if (overwriteProps != null){
				strm = getPropertyStream(melbelorInstallPath,overwriteProps);	
			} else {
				overwriteProps = name+".overwrite.properties";
				System.err.println(Settings.class.getResource(overwriteProps));
				strm = Settings.class.getResourceAsStream(overwriteProps);
			}

			// With no overwrite file, the main file's properties are used alone.
			if (strm == null){
				System.err.println("Reading settings from "+rName);
				return prop;
			} 
			// The first file becomes the defaults of a new Properties. A key in the overwrite file
			// wins, and any other key falls back to the first file.
			prop = new Properties(prop);
			prop.load(strm);
			strm.close();
			System.err.printf("Reading settings from %s with defaults from %s\n",overwriteProps,rName);
			return prop;
		}catch(IOException e){
			throw new Error(e);
		}
	}

	private static final Pattern TERMFileSepPat = Pattern.compile("[\\\\/]+$");
	/**
	 * With an install path, it opens "<path>/config/<propName>" and returns null if that file is
	 * missing. Without one, it loads a classpath resource relative to this class's package.
	 */
	public static InputStream getPropertyStream(String melbelorInstallPath,String propName){
		if (melbelorInstallPath != null){
			try {
				return new FileInputStream(chopLastSeparator(melbelorInstallPath)+File.separatorChar+"config"+File.separatorChar+propName);
			} catch (FileNotFoundException e) {
				return null;
			}
		}
		return Settings.class.getResourceAsStream(propName);
	}

	public static final String MELBELOR_INSTALL_PATH;
	public static String AEREA_ConfigDir,DATALOADER_ConfigDir;
	public static final String OS;
	public static final String SERVER_TYPE;
	static final String PASSWORDSEncription;

	/**
	 * Keyed by data source name, with one entry per name in DB_DataSourceNames.
	 */
	private static final Map<String,DBConfigSetting> DB_Configs;
	private static final String[] DB_DataSourceNames;
	public static final String DB_DEFAULTDataSourceName;
	public static final String DB_FACTORY,DB_TYPE,DB_JDBC_CLASS,DB_URL,DB_USER,DB_PW;
	public static final boolean DB_TEST_WHILE_IDLE;
	public static final int DB_MAX_IDLE,DB_MAX_ACTIVE;
	public static final long DB_EVICTION_THREAD_MS;
	public final static int DB_INITIAL_POOL_SIZE;
	public final static String DB_MEDIAN_FUNCTION,DB_CONCATENATE_FUNCTION,DB_CONCATENATE_DISTINCT_FUNCTION;

	public final static String REPORT_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
	public final static String REPORT_DATE_FORMAT = "MM/dd/yyyy";

	public final static String SERVLET_CONTEXT,SERVLET_BASE,WEBSERVER_BASE;
	/**
	 * Read only from the system property, so it is null when that property is unset.
	 */
	public final static String LOCALServerBase = System.getProperty("local.server.base");

	public final static boolean REPORTING_PreFetchListValueResource;
	public final static long REPORTING_SearchPrintQueryMinTime,REPORTING_ReportPrintQueryMinTime,REPORTING_SortPrintQueryMinTime;
	public final static int REPORTING_NThreads;

	public final static String MAILServer,MAILDomain,MAILInfoEMail;
	public final static boolean ISProduction;

	public static String USER_VERIFIER_CLASS_NAME;
	public static String CHEM_STRUCTURE_SEARCH_ENGINE,CHEM_DEPICT_HELPER,CHEM_MOLECULE_EDITOR;

	public static final String MARVIN_BASE;
	public static final String TESTLoginUser,TESTLoginPW;

	public static final boolean LOGToDatabase;

	static{
		// A blank system property falls through to the MELBELOR_DIR environment variable.
		String melbelorInstallPath = System.getProperty("MELBELOR_DIR");
		if (melbelorInstallPath == null || melbelorInstallPath.trim().length()==0)
			melbelorInstallPath = System.getenv("MELBELOR_DIR");

		Properties prop = Settings.getProperties(melbelorInstallPath,"melbelor");
		// With no directory, the config came from the classpath, and the install path is taken
		// from the melbelor.install.path property instead.
		if (melbelorInstallPath == null)
			melbelorInstallPath = getStrProp(prop, "melbelor.install.path");
		MELBELOR_INSTALL_PATH = chopLastSeparator(melbelorInstallPath);

		String dummy = getStrProp(prop, "aerea.config.dir");
		if (dummy == null || dummy.length()==0)
			AEREA_ConfigDir = null;
		else
			AEREA_ConfigDir = chopLastSeparator(dummy).replace("$MELBELOR_DIR",melbelorInstallPath);

		System.err.printf("Settings: MELBELOR_DIR=%s,%s MELBELOR_LEVEL=%s,%s MELBELOR_INSTALL_PATH=%s AEREA_ConfigDir=%s\n",
								System.getenv("MELBELOR_DIR"),  System.getProperty("MELBELOR_DIR"),
								System.getenv("MELBELOR_LEVEL"),System.getProperty("MELBELOR_LEVEL"),
								MELBELOR_INSTALL_PATH,AEREA_ConfigDir);

		dummy = getStrProp(prop, "dataloader.config.dir");
		if (dummy == null || dummy.length()==0)
			DATALOADER_ConfigDir = null;
		else
			DATALOADER_ConfigDir = chopLastSeparator(dummy).replace("$MELBELOR_DIR",melbelorInstallPath);
		
		ISProduction = getBooleanProp(prop, "isProduction");
		OS = getStrProp(prop, "operating.system");
		SERVER_TYPE = getStrProp(prop, "serverType");

		// Class loader details are logged only when isProduction is false. The two-argument
		// getBooleanProp throws if isProduction is missing or not a boolean word.
		if (!ISProduction)
			Logger.getLogger("com.melbelor").log(Level.INFO,ClassLoaderUtil.getClassInfo(Settings.class));
		// Must come before the DBConfigSetting instances are built below, because their
		// constructor reads this to decide whether to decrypt.
		PASSWORDSEncription = getStrProp(prop, "passwordEncryption","y");

		DB_Configs = new HashMap<>();

		// Defaults to 0 when the key is absent.
		DB_EVICTION_THREAD_MS = getLongProp(prop,"db.eviction.thread.ms");

		String dataSourcesStr = getStrProp(prop,"db.dataSources").trim();
		// Names are separated by any whitespace, so "main  reports" gives ["main","reports"], and
		// "main" becomes the default.
		DB_DataSourceNames = dataSourcesStr.split("\\s+");
		for(String name:DB_DataSourceNames)
			DB_Configs.put(name,new DBConfigSetting(prop, name));
		// The first listed source supplies every DB_* constant below. The other sources are
		// reachable only through the getDB* accessors.
		DBConfigSetting defaultDBSetting = DB_Configs.get(DB_DataSourceNames[0]);
		DB_DEFAULTDataSourceName = DB_DataSourceNames[0];
		DB_TYPE = defaultDBSetting.dbType;
		DB_FACTORY = defaultDBSetting.dbFactory;
		DB_JDBC_CLASS = defaultDBSetting.jdbcClass;
		DB_URL = defaultDBSetting.url;
		DB_USER = defaultDBSetting.user;
		DB_PW = defaultDBSetting.pw;
		DB_TEST_WHILE_IDLE = defaultDBSetting.testWhileIdle;
		DB_MAX_IDLE = defaultDBSetting.maxIdle;
		DB_MAX_ACTIVE = defaultDBSetting.maxActive;
		DB_INITIAL_POOL_SIZE = defaultDBSetting.initialPoolsize;
		DB_MEDIAN_FUNCTION = defaultDBSetting.medianFunction;
		DB_CONCATENATE_FUNCTION = defaultDBSetting.concatenateFunction;
		DB_CONCATENATE_DISTINCT_FUNCTION = defaultDBSetting.concatenateDistinctFunction;

		// A webServer.base system property overrides the file value.
		dummy = System.getProperty("webServer.base");
		if (dummy == null)
			dummy = getStrProp(prop, "webServer.base");
		WEBSERVER_BASE = dummy;
		SERVLET_CONTEXT = getStrProp(prop, "servlet.context");
		// A context of "app" gives "/app/s".
		SERVLET_BASE = '/'+SERVLET_CONTEXT+"/s";

		// Without these keys there are 8 threads, and -1 for each of the query minimum times.
		REPORTING_NThreads = getIntProp(prop, "reporting.nThreads",8);
		REPORTING_SearchPrintQueryMinTime = getLongProp(prop, "reporting.printSearchQueryMinTime", -1);
		REPORTING_ReportPrintQueryMinTime = getLongProp(prop, "reporting.printReportQueryMinTime", -1);
		REPORTING_SortPrintQueryMinTime = getLongProp(prop, "reporting.printSortQueryMinTime", -1);

		REPORTING_PreFetchListValueResource = getBooleanProp(prop, "reporting.prefetchListValueResource", false);

		MAILServer = getStrProp(prop, "mail.smtp.server");
		MAILDomain = getStrProp(prop, "mail.domain");
		MAILInfoEMail = getStrProp(prop, "mail.infoEMail");

		// A missing or empty setting falls back to the built-in UserVerifier class name.
		dummy = getStrProp(prop, "user.verifier");
		if (dummy != null && dummy.length() != 0)
			USER_VERIFIER_CLASS_NAME = dummy;
		else
			USER_VERIFIER_CLASS_NAME = UserVerifier.class.getName();

		// Each chemistry helper setting ends up null when it is missing or empty.
		dummy = getStrProp(prop, "chemistry.queryBuilder.searchEngine");
		if (dummy != null && dummy.length() != 0)
			CHEM_STRUCTURE_SEARCH_ENGINE = dummy;
		else
			CHEM_STRUCTURE_SEARCH_ENGINE = null;
		dummy = getStrProp(prop, "chemistry.depictHelper");
		if (dummy != null && dummy.length() != 0)
			CHEM_DEPICT_HELPER = dummy;
		else
			CHEM_DEPICT_HELPER = null;
		dummy = getStrProp(prop, "chemistry.moleculeEditor");
		if (dummy != null && dummy.length() != 0)
			CHEM_MOLECULE_EDITOR = dummy;
		else
			CHEM_MOLECULE_EDITOR = null;

		LOGToDatabase = getBooleanProp(prop, "logToDatabase", true);
		TESTLoginUser = getStrProp(prop, "testing.loginUser");
		TESTLoginPW = getStrProp(prop, "testing.loginPw");

		MARVIN_BASE =  getStrProp(prop, "marvin.baseUrl");
	}

	/**
	 * Returns the default only when the key is absent. Otherwise the trimmed text is parsed, so
	 * non-numeric text throws NumberFormatException.
	 */
	public static long getLongProp(Properties prop,String pName,long deflt){
		String val = prop.getProperty(pName);
		if (val == null)
			return deflt;
		return Long.parseLong(val.trim());
	}
	public static long getLongProp(Properties prop,String pName){
		return getLongProp(prop, pName, 0);
	}
	public static int getIntProp(Properties prop, String pName, int deflt){
		String val = prop.getProperty(pName);
		if (val == null)
			return deflt;
		return Integer.parseInt(val.trim());
	}
	public static int getIntProp(Properties prop, String pName){
		return getIntProp(prop, pName, 0);
	}
	public static String getStrProp(Properties prop, String pName){
		return getStrProp(prop, pName, null);
	}
	/**
	 * Missing or empty values return the default. Otherwise the value is trimmed, so a value of
	 * only spaces comes back as "" rather than the default.
	 */
	public static String getStrProp(Properties prop, String pName, String def){
		String val = prop.getProperty(pName);
		if (val == null || val.length()<=0)
			return def;
		return val.trim();
	}
	/**
	 * Matches y/yes/true/1 and n/no/false/0 case-insensitively after trimming. A missing key or
	 * any other word returns deflt.
	 */
	public static boolean getBooleanProp(Properties prop,String pName,boolean deflt){
		String val = prop.getProperty(pName);
		if (val != null)
			val = val.trim();
		if ("y".equalsIgnoreCase(val))
			return true;
		if ("yes".equalsIgnoreCase(val))
			return true;
		if ("true".equalsIgnoreCase(val))
			return true;
		if ("1".equalsIgnoreCase(val))
			return true;
		if ("n".equalsIgnoreCase(val))
			return false;
		if ("no".equalsIgnoreCase(val))
			return false;
		if ("false".equalsIgnoreCase(val))
			return false;
		if ("0".equalsIgnoreCase(val))
			return false;
		return deflt;
	}
	/**
	 * Accepts the same words as the three-argument form but throws an Error for a missing key or
	 * any other word, so the property is required.
	 */
	public static boolean getBooleanProp(Properties prop,String pName){
		String val = prop.getProperty(pName);
		if (val != null)
			val = val.trim();
		if ("y".equalsIgnoreCase(val))
			return true;
		if ("yes".equalsIgnoreCase(val))
			return true;
		if ("true".equalsIgnoreCase(val))
			return true;
		if ("1".equalsIgnoreCase(val))
			return true;
		if ("n".equalsIgnoreCase(val))
			return false;
		if ("no".equalsIgnoreCase(val))
			return false;
		if ("false".equalsIgnoreCase(val))
			return false;
		if ("0".equalsIgnoreCase(val))
			return false;
		throw new Error("Property "+pName+" is not a boolean: "+val);
	}

	/**
	 * The name must be one listed in db.dataSources. The same lookup backs every getDB* accessor
	 * below.
	 */
	public static String getDBFactory(String dataSourceName) {
		return DB_Configs.get(dataSourceName).dbFactory;
	}
	public static String getDBType(String dataSourceName) {
		return DB_Configs.get(dataSourceName).dbType;
	}
	public static String getDBURL(String dataSourceName) {
		return DB_Configs.get(dataSourceName).url;
	}
	public static String getDBJdbcClass(String dataSourceName) {
		return DB_Configs.get(dataSourceName).jdbcClass;
	}
	public static String getDBUser(String dataSourceName) {
		return DB_Configs.get(dataSourceName).user;
	}
	public static String getDBPw(String dataSourceName) {
		return DB_Configs.get(dataSourceName).pw;
	}
	public static boolean getDBTestWhileIdle(String dataSourceName) {
		return DB_Configs.get(dataSourceName).testWhileIdle;
	}
	public static int getDBMaxActive(String dataSourceName) {
		return DB_Configs.get(dataSourceName).maxActive;
	}
	public static int getDBMaxIdle(String dataSourceName) {
		return DB_Configs.get(dataSourceName).maxIdle;
	}
	public static int getDBInitialPoolSize(String dataSourceName) {
		return DB_Configs.get(dataSourceName).initialPoolsize;
	}
	public static String[] getDBDataSourceNames(){
		// Returns a copy, so callers cannot reorder or replace the stored names, including the
		// default first entry.
		return DB_DataSourceNames.clone();
	}

	public static boolean isDBPooledConnection(String dataSourceName) {
		return DB_Configs.get(dataSourceName).isPooled;
	}
}
