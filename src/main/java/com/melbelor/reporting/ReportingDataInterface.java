package com.melbelor.reporting;

import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.servlet.ServletDataInterface;

/**
 * ReportingData supplies the defaults: the database search domain, an empty report id, and the
 * PRIVATE access level.
 */
public interface ReportingDataInterface extends ServletDataInterface
{
    
	/** Set current hit list. */
	public abstract void setCurrentHitlist(HitList hList);

	/** Returns the current hit list. */
	public abstract HitList getCurrentHitList();

	/** Does the current hitlist have >= 1 hit? */
	public abstract boolean hasHits();

	/**
     * Returns the search domain that contains either the database name or the hitlist id. 
   */
  public abstract String getSearchDomain();
  
  /**
   * Returns the saved report id.
   */
  public abstract String getReportId();
  
  /**
   * Null when no report definition is set in ReportingData.
   */
  public abstract ReportDefinition getReportDefinition();
  
  /**
   * Returns the current report access level flag.
   */
  public abstract String getAccessLevelFlag();
  

  /**
   * Returns the id of the privilege set for this clients access level (user, group etc. ) or null if not in use.
   */
  public abstract String getAccessPrivilegeId();
  
  /**
   * Returns the id of the privilege set for this clients access level (user, group etc. ) or null if not in use.
   */
  public abstract Long getAccessPrivilegeIdAsLong();
}
