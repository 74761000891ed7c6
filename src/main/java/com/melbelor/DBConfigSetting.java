/*
 * Holds the connection and pool settings of one named data source, read once from the shared
 * properties when Settings initializes and never changed afterwards. Settings builds one instance
 * per name listed in db.dataSources, keeps them in a map, and copies the first one into its DB_*
 * constants. Every key is the base key plus a dot and the source name, and the password is
 * decrypted or read as is depending on Settings.PASSWORDSEncription.
 */
package com.melbelor;

import com.melbelor.utility.Encrypt;

import java.util.Properties;

/*package*/ class DBConfigSetting {
	final String dbFactory,dbType;
	final boolean isPooled;
	final String jdbcClass;
	final String url;
	final String user;
	final String pw;
	final boolean testWhileIdle;
	final int maxIdle;
	final int maxActive;
	final int initialPoolsize;
	
	final String medianFunction,concatenateFunction,concatenateDistinctFunction;

	DBConfigSetting(Properties prop,String dataSourceName) {
		// Turns source "main" into ".main", so the lookups below read keys such as db.url.main.
		dataSourceName = '.'+dataSourceName;
		dbFactory = Settings.getStrProp(prop, "db.factory"+dataSourceName);
		dbType = Settings.getStrProp(prop, "db.type"+dataSourceName);
		jdbcClass = Settings.getStrProp(prop, "db.jdbc.class"+dataSourceName);
		url = Settings.getStrProp(prop, "db.url"+dataSourceName);
		user = Settings.getStrProp(prop, "db.user"+dataSourceName);
		testWhileIdle = Settings.getBooleanProp(prop, "db.test.while.idle"+dataSourceName, true);
		int idummy = Settings.getIntProp(prop, "db.max.idle"+dataSourceName, -1);
		// A missing key and an explicit 0 both become -1: db.max.idle.main=0 gives -1, and 5 stays
		// 5.
		maxIdle = idummy==0 ? -1 : idummy;
		idummy = Settings.getIntProp(prop, "db.max.active"+dataSourceName, -1);
		maxActive = idummy==0 ? -1 : idummy;
		initialPoolsize = Settings.getIntProp(prop, "db.initial.poolsize"+dataSourceName);
		isPooled = Settings.getBooleanProp(prop, "db.isPooled"+dataSourceName,true);
		medianFunction = Settings.getStrProp(prop, "db.medianFunction"+dataSourceName);
		concatenateFunction = Settings.getStrProp(prop, "db.concatenateFunction"+dataSourceName);
		concatenateDistinctFunction = Settings.getStrProp(prop, "db.concatenateDistinctFunction"+dataSourceName);
		
		// Settings must assign PASSWORDSEncription before it builds any instance. Its default "y"
		// means the stored value goes through Encrypt.decrypt unless the property is "none".
		if (!"none".equals(Settings.PASSWORDSEncription))
			pw = Encrypt.decrypt(Settings.getStrProp(prop, "db.pw"+dataSourceName));
		else
			pw = Settings.getStrProp(prop, "db.pw"+dataSourceName);
	}
}
