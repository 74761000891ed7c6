/*
 * Sets up the data loader page. At init it reads the form template from the install's
 * config/dataLoader directory and fills in its parameter-name placeholders. It then creates the
 * form printer and the event handler, using the defaults or classes named in init parameters. Each
 * new session data object is given that shared printer and handler. Loading the class also deletes
 * old entries from the shared temp directory and creates the main frame.
 */
package com.melbelor.registration.dataLoader.gui.fileUpload;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.io.IOUtil;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.MultiFormServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.TimeoutException;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

/**
 * 
 * use base directory MELBELOR_INSTALL_PATH/config/dataLoader/
 * 
 * files in this folder can be refer to without having to use full path name
 * 
 *
 */
public class MFDataLoaderServlet extends MultiFormServletBase {
    private static final long serialVersionUID = 1L;
    /**
     * The frame whose events go to the handler and whose id the form uses for its hidden fields.
     */
    public static final Frame MAIN_FRAME;


    private static final String INPUTFormTemplatePName = "inputFormTemplate";
    private static final String FORMOutputClass = "formOutputClass";
    private static final String HANDLERClass = "handlerClass";
    

    /**
     * Form field names that both the handler and the template placeholders use, so the page and
     * the code agree on them.
     */
    static final String CONFIGFilePName = "configFile";
    static final String FILETypePName = "fileType";
//  this constant defines the name of the filename variable defined in the config file.
//  if supplied, this variable will be replaced with the file name of the
//  file uploaded to this script.
    static final String FILEUploadVarNamePName = "fileUploadVarName";
    public static final String TRANSACTModePName = "transActMode";
    
    private MFDataLoaderForm formOutputPrinter;
    private MFDataLoaderHandler formHandler;


    static{
        // Runs once when the class loads, deleting every temp directory entry whose modification
        // time is older than the limit below.
        File f = getTmpDir();
        
        for (String fName : f.list()) {
            File tmpFile = new File(f, fName);
            //delete temp file older than 3.5 days
            if (System.currentTimeMillis() - tmpFile.lastModified() > 302400000L) {
                tmpFile.delete();
            }
        }

        MAIN_FRAME = ServletData.createDefaultFrame("mainFrame");
    }
    
    @Override
    protected MFDataLoaderData initServletData(HttpSession session,
            String dataId, String serverUrl, User user) throws TimeoutException {
        // Relies on the printer and handler built in init, so init must run before any session
        // data is created.
        return new MFDataLoaderData(session, dataId, serverUrl, user,
                formHandler, formOutputPrinter);
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        String dlDir = Settings.MELBELOR_INSTALL_PATH+"/config/dataLoader/";
        
        StringTemplate inputFormTemplate;

        // The template file name comes from an init parameter and is read relative to dlDir.
        String fName = config.getInitParameter(INPUTFormTemplatePName);
        try {
            String templateStr = IOUtil.fileToString(dlDir, fName);
            
            // These placeholders are replaced with the servlet context and the field names before
            // the template is rendered.
            Map<String, String> m = new HashMap<String, String>();
            m.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
            m.put("#fileUploadVarNamePName#", FILEUploadVarNamePName);
            m.put("#configFilePName#", CONFIGFilePName);
            m.put("#fileTypePName#", FILETypePName);
            m.put("#transActModePName#", TRANSACTModePName);
            
            inputFormTemplate = new StringTemplate(templateStr, m);
        } catch (IOException e) {
            // A missing or unreadable template stops servlet initialization with an Error.
            throw new Error(e);
        }
        
        // A custom form class needs a public constructor that takes a StringTemplate; any
        // reflection failure aborts init with an Error.
        String formClassName = config.getInitParameter(FORMOutputClass);
        if (formClassName == null) {
            formOutputPrinter = new MFDataLoaderForm(inputFormTemplate);
        } else {
            try {
                @SuppressWarnings("rawtypes")
                Class clazz = Class.forName(formClassName);
                @SuppressWarnings("unchecked")
                Constructor<MFDataLoaderForm> constructor = clazz.getConstructor(new Class[] {StringTemplate.class});
                formOutputPrinter = constructor.newInstance(inputFormTemplate);
            } catch (Exception e) {
                throw new Error(e);
            }
        }
        
        // A custom handler class needs a public no-argument constructor; any reflection failure
        // also aborts init.
        String handlerClassName = config.getInitParameter(HANDLERClass);
        if (handlerClassName == null) {
            formHandler = new MFDataLoaderHandler();
        } else {
            try {
                @SuppressWarnings("rawtypes")
                Class clazz = Class.forName(handlerClassName);
                @SuppressWarnings("unchecked")
                Constructor<MFDataLoaderHandler> constructor = clazz.getConstructor(new Class[] {});
                formHandler = constructor.newInstance();
            } catch (Exception e) {
                throw new Error(e);
            }
        }
    }


    
    /**
     * Returns the temporary directory used for data loader files.
     */
    public static File getTmpDir() {
        return IOUtil.getTmpDir("dataloader");
    }
}
