package com.melbelor.reporting;

import com.melbelor.general.User;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.servlet.ServletData;

import javax.servlet.http.HttpSession;

/**
 * Request state lives in element values. The report definition object is kept only in a field.
 */
public abstract class ReportingData extends ServletData implements ReportingDataInterface
{
  private static final long serialVersionUID = 1L;
  
  public static final String _SEARCH_DOMAIN_ = "searchDomain"; 
  public static final String SDOMAIN_DB = "Database"; // default search domain: the whole db
  
  public static final String _REPORT_ID_ = "reportId";
  public static final String _ACCESS_LEVEL_ = "accessLevel";
  public static final String _ACCESS_PRIVILEGE_ = "accessPrivId";
  
  public static final String _REPORT_REMARK_ = "remark";

  HitList currentHitList = null;

  private ReportDefinition reportDefinition = null;
  
  protected ReportingData(HttpSession session, String dataId, String serverUrl, User user)
  {
    super(session, dataId, serverUrl, user);
  }

  /**
   * Sets the hit list and search domain first, then the report and access values.
   */
  protected void setApplicationDataValue(HitList hitlist, String searchDomain, ReportDefinition reportDefinition, String accessLevelFlag, Long accessPrivilegeId) {
    setCurrentHitlist(hitlist);
    setSearchDomain(searchDomain);
    setApplicationDataValue(reportDefinition, accessLevelFlag, accessPrivilegeId);
  }
  
  protected void setApplicationDataValue(ReportDefinition reportDefinition, String accessLevelFlag, Long accessPrivilegeId) {
    // A null definition clears both the stored report id and the field.
    if (reportDefinition == null) {
      setReportId(null);
      this.reportDefinition = null;
    }
    else {
      setReportId(reportDefinition.getReportId());
      this.reportDefinition = reportDefinition;
    }
    
    setAccessLevelFlag(accessLevelFlag);
    
    // The privilege id is stored as text and read back through getAccessPrivilegeIdAsLong.
    if (accessPrivilegeId == null) {
      setAccessPrivilegeId(null);
    }
    else {
      setAccessPrivilegeId(String.valueOf(accessPrivilegeId));
    }
  }
  
  /** Set current hit list. */
  public void setCurrentHitlist(HitList hList)
  {
	  currentHitList = hList;
  }

  /** Returns the current hit list. */
  public HitList getCurrentHitList()
  {
	  return currentHitList;
  }
  
  /** Does the current hitlist have >= 1 hit? */
  public boolean hasHits()
  {
    if ((getCurrentHitList() != null)
      && (getCurrentHitList().getKnownHitNumber() > 0))
      return true;
      else
        return false;
  }

  /**
   * A null or empty value falls back to the whole database domain.
   */
  private void setSearchDomain(String hitlistId)
  {
    if ((hitlistId == null) || (hitlistId.length() == 0))
      hitlistId = SDOMAIN_DB; // default=DB
    
    setElementValue(_SEARCH_DOMAIN_, hitlistId);
  }

  /**
   * Returns the search domain that contains either the database name or the hitlist id. 
   */
  public String getSearchDomain()
  {
    String domain = getElementValue(_SEARCH_DOMAIN_);
    
    return (domain == null || domain.length() == 0) ? SDOMAIN_DB : domain;
  }
  
  /**
   * An empty id removes the element instead of storing "".
   */
  private void setReportId(String reportId) {
    if (reportId == null || reportId.length() == 0) {
      removeElementValue(_REPORT_ID_);
    }
    else {
      setElementValue(_REPORT_ID_, reportId);
    }
  }
  
  /**
   * Returns the saved report id.
   */
  public String getReportId() {
    String id = getElementValue(_REPORT_ID_);
    // Never null: a missing id reads as "".
    return (id == null || id.length() == 0) ? "" : id;
  }
  
  public ReportDefinition getReportDefinition() {
    return reportDefinition;
  }
  
  private void setAccessLevelFlag(String accessLevelFlag) {
    // Any flag that AccessLevel does not recognise, including null, is stored as PRIVATE.
    if (ReportDefinition.AccessLevel.toAccessLevel(accessLevelFlag) == null) {
      setElementValue(_ACCESS_LEVEL_, ReportDefinition.AccessLevel.PRIVATE.getFlag());
    }
    else {
      setElementValue(_ACCESS_LEVEL_, accessLevelFlag);
    }
  }

  /**
   * Returns the current report access level flag.
   */
  public String getAccessLevelFlag() {
    String level = getElementValue(_ACCESS_LEVEL_);
    return (level == null || level.length() == 0) ? ReportDefinition.AccessLevel.PRIVATE.getFlag() : level;      
  }
  
  private void setAccessPrivilegeId(String accessPrivilegeId) {
    if (accessPrivilegeId == null || accessPrivilegeId.length() == 0) {
      removeElementValue(_ACCESS_PRIVILEGE_);
    }
    else {   
      setElementValue(_ACCESS_PRIVILEGE_, accessPrivilegeId);
    }
  }
  
  /**
   * Returns the id of the privilege set for this clients access level (user, group etc. ) or null if not in use.
   */
  public String getAccessPrivilegeId() {
    String privilege = getElementValue(_ACCESS_PRIVILEGE_);
    return (privilege == null || privilege.length() == 0) ? null : privilege;    
  }
  
  /**
   * Returns the id of the privilege set for this clients access level (user, group etc. ) or null if not in use.
   */
  public Long getAccessPrivilegeIdAsLong() {
    String pid = getAccessPrivilegeId();
    if (pid == null) {
      return null;
    }
    else {
      // Throws NumberFormatException if the stored text is not a number.
      return Long.parseLong(pid);
    }      
  }
  
}
