/*
 * Reads the data loader's init parameters once, checks or creates the log directory, and hands the
 * stored settings to every per-session data object built in initServletData. In the log directory
 * path, the install path replaces "$MELBELOR_DIR". If the directory is missing it is created, and
 * init fails if the directory cannot be created or written. The e-mail list depends on whether the
 * server runs in production. On a transaction mismatch it builds a new data object with a fresh
 * app id, tells the user not to upload again, and reports the event to the info mailbox.
 */
package com.melbelor.registration.dataLoader.gui;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.ServletDataInterface;
import com.melbelor.servlet.TimeoutException;
import com.melbelor.utility.Mail;
import com.melbelor.utility.Message;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

public class DataLoaderServlet extends ServletBase {
	
	 private static final long serialVersionUID = 1L;
	 	
	 public static final Frame MAIN_FRAME = ServletData.createDefaultFrame("mainFrame");
 
	 private String dataSourceName = null;
	 private String configBaseDir = null;
	 private String templateURL;
	 private String templateLabel;
	 private String logDir;
	 private String eMailList;
	 private boolean doEmailResultFile;
	
	 /* (non-Javadoc)
	  * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	  */
	 @Override
	 public void init(ServletConfig config)  throws ServletException {
	  super.init(config);
	  
	  dataSourceName = config.getInitParameter("datasource");
	  configBaseDir = config.getInitParameter("configBaseDir");
	  templateLabel = config.getInitParameter("templateLabel");
	  templateURL = config.getInitParameter("templateURL");
	  
	  // The variable value is reused: it first holds the raw log directory and later the e-mail
	  // list.
	  String value = config.getInitParameter("logDir");
	  if (value == null) {
	  	logDir = null; 
	  } else {
	    // String.replace swaps every occurrence of the literal token, so "$MELBELOR_DIR/logs"
	    // becomes the install path followed by "/logs".
	    logDir = value.replace("$MELBELOR_DIR", Settings.MELBELOR_INSTALL_PATH);

	    File dir = new File(logDir);
	  	if (dir.exists()) {
	  		if (!dir.isDirectory()) {
	  			// An Error rather than a ServletException is thrown, so init stops at once and the
	  			// servlet never serves requests with an unusable log directory.
	  			throw new Error("LogDir is not a directory: " + logDir);
	  		}
	  	} else {
	  		if (!dir.mkdirs()) {
	  			throw new Error("Can not create logDir: " + logDir);
	  		}
	  	}
	  	if (!dir.canWrite()) {
	  		throw new Error("cna not write to logDirectory: " + logDir);
	  	}
	  }
	  
	  // Outside production, "logEMailsDev" is preferred and "logEMails" is the fallback; if
	  // neither is set, the list stays null.
	  if (!Settings.ISProduction) { 
	    //dev: use special dev list
	    value = config.getInitParameter("logEMailsDev");
	    if (value == null) value = config.getInitParameter("logEMails");
	  } else {
	    value = config.getInitParameter("logEMails");
	  }
	  eMailList = value;
	  
	  // Calling equalsIgnoreCase on the literal makes a missing parameter count as false; only "Y"
	  // or "y" turns result mailing on.
	  doEmailResultFile = "Y".equalsIgnoreCase(config.getInitParameter("emailResultFile"));
	 }

	 @Override
	 protected ServletDataInterface handleTransactionMismatch(ServletDataInterface data, String event) {
	 	// The new id is the class name followed by the next id from ServletBase, so each
	 	// replacement data object gets a distinct app id.
	 	String appID = DataLoaderServlet.this.getClass().getName() + ServletBase.getNextDataAppId(); 
	  DataLoaderData newData = new DataLoaderData((DataLoaderData)data, appID);
	  addTransactionMissmatchMessage(newData);
	  return newData;
	 }
	 
	 static void addTransactionMissmatchMessage(ServletDataInterface data) {
	  // The formatter is local to each call, so concurrent mismatches never share one
	  // SimpleDateFormat instance.
	  DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	  String time = dateFormat.format(new Date());
	  String text;
	  DataLoaderData myData = (DataLoaderData)data;	  
	  if (myData.doEmailResultFile()) {
	    text = "After completing the upload a copy of the log file will be mailed to you.\n" +
	     "This might take a while." ;
	  } else {
	    // The timestamped tag in the user message matches the stderr entry written below, so that
	    // log entry can be located later.
	    text = "If you need the log file, please include the data you have entered " +
	     "into the text box. This will facilitate finding the apropriate log file.\n" +
	     "\n[ " + time +"___DataLoader - TransactionMismatch ]\n";
	  }
	  // The warning is put in front so it shows first, above whichever hint was chosen.
	  text = "<b>Do not upload the data again!</b><br />There were replicate submission attempts by the network.</br>" + text;
	  
	  data.addMessage(new Message(text, Message.Level.ERROR, null));
	  
	  String userfn = data.getUser().getFullName();
	  String userid = data.getUser().getLoginUserid();
	  
	  text = time +"___DataLoader - TransactionMismatch\n"
	  	+ "Replicate submissions during the session of " + userfn + " (" + userid + ")\n";
   // The stderr entry is written before the mail is tried, so a record exists even when sending
   // fails.
   System.err.println(text);
   try {
   	Mail.sendMail(Settings.MAILInfoEMail, "Dataloader Transaction mismatch", text, "text/plain");
   } catch (Exception e) {
   	// A mail failure is only logged and not rethrown, so the caller still gets the new data
   	// object.
   	text = String.format("Dataloader: sendMail failed for user=%s (%s)",
   				data.getUser().getFullName(), data.getUser().getLoginUserid());
   	System.err.println(text);
   }
	 }
	 
	 /* (non-Javadoc)
	  * @see com.melbelor.servlet.ServletBase#initServletData(javax.servlet.http.HttpSession, java.lang.String, java.lang.String, com.melbelor.general.User)
	  */
	 @Override
	 protected DataLoaderData initServletData(HttpSession session, String dataId, String serverUrl,
	                 User user) throws TimeoutException {
	  return new DataLoaderData(session, dataId, serverUrl, user, 
	      dataSourceName, configBaseDir, templateLabel, templateURL,
	      logDir, eMailList, doEmailResultFile);
	 }


}
