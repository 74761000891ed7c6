/*
 * Holds per-session state for the data loader page: the record and error counts and success flag
 * that a run produces, plus the base path and suffix shared by the temporary input, output and
 * error files. The handler fills these in during a run, and the form reads them to render the
 * result report. reset clears the base path and both counts but leaves the success flag and suffix
 * as they were.
 */
package com.melbelor.registration.dataLoader.gui.fileUpload;

import com.melbelor.general.User;
import com.melbelor.servlet.MultiFormServletData;

import javax.servlet.http.HttpSession;

public class MFDataLoaderData extends MultiFormServletData {
    private static final long serialVersionUID = 1L;

    private final MFDataLoaderForm formOutputPrinter;
    
    
    private int recordCount;

    
    
    
    /**
     * Records that did not succeed, set by the handler as the loader's record count minus its
     * success count.
     */
    private int errCount;
    private boolean success;
    private String baseFileName;    //full file path and name without suffix

    //suffix of the input, output and error file names
    private String fileNameSuffix;



    /**
     * Registers the given handler for the main frame so that events from that frame reach it; the
     * form printer is only kept for later rendering.
     */
    protected MFDataLoaderData(HttpSession session, String dataId, String servletUrl, User user,
            MFDataLoaderHandler formHandler, MFDataLoaderForm formOutputPrinter) {
        super(session, dataId, servletUrl, user);
        
        this.formOutputPrinter = formOutputPrinter;

        addEventHandler(MFDataLoaderServlet.MAIN_FRAME, formHandler);

    }

    void setBaseFileName(String baseFileName) {
        this.baseFileName = baseFileName;
    }


    public String getBaseFileName() {
        return baseFileName;
    }



    void setFileNameSuffix(String fileNameSuffix) {
        this.fileNameSuffix = fileNameSuffix;
    }


    public String getFileNameSuffix() {
        return fileNameSuffix;
    }


    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setErrCount(int err) {
        this.errCount = err;
    }

    public int getErrCount() {
        return errCount;
    }

    public MFDataLoaderForm getFormOutputPrinter() {
        return formOutputPrinter;
    }
    
    @Override
    public void reset() {
        super.reset();
        // A null base path makes the form blank every result section, so after reset no report is
        // drawn.
        baseFileName = null;

        recordCount = 0;
        errCount = 0;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public boolean getSuccess() {
        return success;
    }

}
