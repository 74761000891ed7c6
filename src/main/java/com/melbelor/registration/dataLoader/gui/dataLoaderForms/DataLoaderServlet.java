/*
 * At init, loads the input-form template named by an init parameter from the install's
 * config/dataLoader directory and fills its fixed keys. It then builds the form renderer by
 * reflection from the class named in "formOutputClass". That single renderer is passed to every
 * session's DataLoaderData. Any failure during init throws an Error, stopping the servlet from
 * starting.
 */
package com.melbelor.registration.dataLoader.gui.dataLoaderForms;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.io.IOUtil;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.TimeoutException;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

public class DataLoaderServlet extends ServletBase {

	private static final long serialVersionUID = 1L;

	public static final Frame MAIN_FRAME = ServletData
				.createDefaultFrame("mainFrame");

	private static final String INPUTFormTemplatePName = "inputFormTemplate";
	private static final String FORMOutputClass = "formOutputClass";
	
	/**
	 * Substituted for "#configFilePName#", it matches the "configFile" element name that the
	 * handler reads.
	 */
	static final String CONFIGFilePName = "configFile";

	private DataLoaderForm formOutputPrinter;

	@Override
	protected DataLoaderData initServletData(HttpSession session,
				String dataId, String serverUrl, User user)
				throws TimeoutException {
		// Every session gets the same renderer instance, so the renderer must keep no per-session
		// state.
		return new DataLoaderData(session, dataId, serverUrl, user, formOutputPrinter);
	}


 /* (non-Javadoc)
  * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
  */
 @Override
 public void init(ServletConfig config)  throws ServletException {
  super.init(config);
  
  String dlDir = Settings.MELBELOR_INSTALL_PATH + "/config/dataLoader/";

  StringTemplate inputFormTemplate;
  String fName = config.getInitParameter(INPUTFormTemplatePName);
  try {
  	String templateStr = IOUtil.fileToString(dlDir, fName);
  	Map<String, String> m = new HashMap<String, String>();
  	// Only keys fixed for the servlet's lifetime are replaced here; per-request keys are filled in
  	// toHTML.
  	m.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
  		m.put("#configFilePName#", CONFIGFilePName);
  	inputFormTemplate = new StringTemplate(templateStr, m);
  } catch (IOException e) {
  	throw new Error(e);
  }
  
  
  String formClassName = config.getInitParameter(FORMOutputClass);
  try {
  	// The named class must be a DataLoaderForm with a public constructor taking a StringTemplate;
  	// otherwise the lookup or the cast fails and init aborts.
  	Class<?> clazz = Class.forName( formClassName);
  	Constructor<?> constructor = clazz.getConstructor(
  			new Class[]{StringTemplate.class});
  	formOutputPrinter = (DataLoaderForm)constructor.newInstance(
  					inputFormTemplate);
  } catch (Exception e) {
  	throw new Error(e);
  }

 }

}
