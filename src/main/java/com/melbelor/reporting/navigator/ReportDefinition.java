/*
 * Immutable description of one report format, identified by the full id generatorID + '/' +
 * reportFormatID. The constructor normalizes optional inputs: a null owner becomes an empty
 * string, a null access level becomes PRIVATE, and a null or empty privilege becomes null.
 * AccessLevel pairs each level with a short flag used when parsing.
 */
package com.melbelor.reporting.navigator;

import java.io.Serializable;

public class ReportDefinition implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * ReportManager splits a full id at the first separator, so the generator id must not contain
	 * it, while the format id may.
	 */
	public static final String IDSeparator = "/"; //make sure for future updates - there is no such a character in ids
	public static enum AccessLevel {
		PRIVATE("pri"),
		PUBLIC("pub"),
		OFFICIAL("off");
		
		private final String id;
		AccessLevel(String id) {
			this.id = id;
		}

		@Override
		public String toString() {			
			// Gives the lower-case constant name, such as public, not the flag pub.
			return name().toLowerCase().intern();
		}		 
		
		public String getFlag() {
			return id;
		}
		
		/**
		 * Tries the flags first on the lower-cased input, then the constant names on the
		 * upper-cased input. So PUB gives PUBLIC and official gives OFFICIAL, while null or
		 * anything else gives null.
		 */
		public static AccessLevel toAccessLevel(String str) {
			if (str==null) return null;
			String s = str.toLowerCase();
			AccessLevel[] levels = AccessLevel.values();
			for (AccessLevel level : levels)
				if (level.id.equals(s))
					return level;
			
			s = str.toUpperCase();
			try {
			  return AccessLevel.valueOf(s);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
	
	private final String generatorID;
	private final String reportFormatID;	
	private final String reportFormatName;
	private final String fullReportId;
	private final String ownerName;
	private final String privilege;
	private final AccessLevel accessLevel;
	
	public ReportDefinition(String generatorID, String reportFormatID, String reportFormatName) {
		this(generatorID, reportFormatID, reportFormatName, null, null,null);
	}
	
	public ReportDefinition(String generatorID, String reportFormatID, String reportFormatName, String reportOwnerName, AccessLevel accessLevel, String privilege) {
		this.generatorID = generatorID;
		this.reportFormatID = reportFormatID;
		this.reportFormatName = reportFormatName;		
		
		fullReportId = generatorID + IDSeparator + reportFormatID;
		
		if (reportOwnerName==null) ownerName = "";
		else ownerName = reportOwnerName;
		
		if (accessLevel==null) this.accessLevel = AccessLevel.PRIVATE;
		else this.accessLevel = accessLevel;
		
		if (privilege==null || privilege.length()==0) this.privilege = null;
		else this.privilege = privilege;		
	}
	
	public String getReportId() {
		return fullReportId;		
	}

	public String getGeneratorID() {
		return generatorID;
	}

	public String getReportFormatId() {
		return reportFormatID;
	}

	public String getReportName() {
		return reportFormatName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public AccessLevel getAccessLevel() {
		return accessLevel;
	}

	public String getAccessPrivilege() {
		return privilege;
	}
			
}
