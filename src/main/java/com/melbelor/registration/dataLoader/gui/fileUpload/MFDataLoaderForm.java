/*
 * Renders the data loader page from a string template, filling in hidden fields, messages, two
 * submit buttons and a result report. toHTML picks which report section to fill from the event and
 * the run's outcome, and sets every other section to an empty string so no placeholder is left in
 * the output. replaceResultReport fills the chosen section with counts and the names of the input,
 * output and error files. getFileNameReplacement includes a name only when that file exists and
 * has content.
 */
package com.melbelor.registration.dataLoader.gui.fileUpload;

import com.melbelor.registration.dataLoader.DLParameters;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.File;

public class MFDataLoaderForm {
    private static final long serialVersionUID = 1L;
    private final StringTemplate template;

    
    public MFDataLoaderForm(StringTemplate template) {
        this.template = template;
    }
    
    public String toHTML(MFDataLoaderData data) throws IncorrectInputException {
        Replacement templatePR = template.createTemplateReplacement();

        String frameID = MFDataLoaderServlet.MAIN_FRAME.getId();

        ServletHiddenElement hiddenFields = new ServletHiddenElement(data, null, frameID);
        templatePR.addChildReplacement("#servletHiddenEle#", hiddenFields.toString());

        // The message element is built only when messages are pending; otherwise the placeholder
        // becomes empty.
        String msg = "";
        if (data.getMessages().size() > 0) {
            ServletMessageElement msgEle = new ServletMessageElement(data);
            msg = msgEle.toString();
        }
        templatePR.addChildReplacement("#messages#", msg);

        ServletSubmitElement submit = new ServletSubmitElement(data, "Check Data", "checkData");
        submit.setCSSClass("button");
        // The button disables itself before submitting, so it cannot be clicked again while the
        // request is running.
        submit.addToOnClickScript("this.disabled=true;this.form.submit();return false;");
        templatePR.addChildReplacement("#checkEle#", submit.toString());
        
        submit = new ServletSubmitElement(data, "Load Data", "loadData");
        submit.setCSSClass("button");
        submit.addToOnClickScript("this.disabled=true;this.form.submit();return false;");
        templatePR.addChildReplacement("#loadEle#", submit.toString());


        // The transaction mode from the form decides whether a failed load can count as a partial
        // success.
        String tMode = data.getElementValue(MFDataLoaderServlet.TRANSACTModePName);
        DLParameters.TransactionMode transMode = DLParameters.TransactionMode.toTransactionMode(tMode);

        Replacement outDesc = null;
        // The base file name is set by the handler's upload step, so a report is drawn only when a
        // run got as far as creating its files.
        if (MFDataLoaderHandler.EVENT_LOAD.equals(data.getEvent()) && data.getBaseFileName() != null) { //load data
            //clear all checkData report
            templatePR.addChildReplacement("#checkSuccessOutputDesc#", "");
            templatePR.addChildReplacement("#checkfailOutputDesc#", "");
            
            if (data.getSuccess()) {
                outDesc = templatePR.registerChildReplacement("#successOutputDesc#");

                //clear all other descriptions
                templatePR.addChildReplacement("#partialSuccessOutputDesc#", "");
                templatePR.addChildReplacement("#failAllOutputDesc#", "");
            } else {
                // Partial success needs COMMIT_RECORD mode and at least one record that did not
                // fail. For example, 10 records with 3 errors in that mode give partial success,
                // while 10 records with 10 errors, or any failure in another mode, fall through to
                // the fail-all section.
                if (data.getErrCount() != data.getRecordCount() &&
                        transMode == DLParameters.TransactionMode.COMMIT_RECORD) {
                    outDesc = templatePR.registerChildReplacement("#partialSuccessOutputDesc#");
                    
                    templatePR.addChildReplacement("#failAllOutputDesc#", "");
                    templatePR.addChildReplacement("#successOutputDesc#", "");
                } else {
                    outDesc = templatePR.registerChildReplacement("#failAllOutputDesc#");

                    //clear all other descriptions
                    templatePR.addChildReplacement("#partialSuccessOutputDesc#", "");
                    templatePR.addChildReplacement("#successOutputDesc#", "");
                }
            }
            replaceResultReport(data, outDesc);
        } else if (MFDataLoaderHandler.EVENT_CHECK.equals(data.getEvent()) && data.getBaseFileName() != null) { //check data
            //clear all load results report
            templatePR.addChildReplacement("#successOutputDesc#", "");
            templatePR.addChildReplacement("#partialSuccessOutputDesc#", "");
            templatePR.addChildReplacement("#failAllOutputDesc#", "");
            
            //check result report
            if (data.getSuccess()) {
                outDesc = templatePR.registerChildReplacement("#checkSuccessOutputDesc#");

                //clear all other descriptions
                templatePR.addChildReplacement("#checkfailOutputDesc#", "");
            } else {
                outDesc = templatePR.registerChildReplacement("#checkfailOutputDesc#");
                
                //clear all other descriptions
                templatePR.addChildReplacement("#checkSuccessOutputDesc#", "");
            }
            replaceResultReport(data, outDesc);
        } else {  //none of the events
            //clear all report
            templatePR.addChildReplacement("#successOutputDesc#", "");
            templatePR.addChildReplacement("#partialSuccessOutputDesc#", "");
            templatePR.addChildReplacement("#failAllOutputDesc#", "");
            
            templatePR.addChildReplacement("#checkSuccessOutputDesc#", "");
            templatePR.addChildReplacement("#checkfailOutputDesc#", "");
        }
        
        return template.generateString(templatePR);
    }

    /**
     * Fills one report section. The success count is derived, so 10 records with 3 errors give 7.
     * The error file is named only when the run did not succeed; otherwise its placeholder is
     * empty.
     */
    public void replaceResultReport(MFDataLoaderData data, Replacement repTempl) {
        int recCnt = data.getRecordCount();
        int errCnt = data.getErrCount();
        int sucCnt = recCnt - errCnt;
        repTempl.addChildReplacement("#successCount#", Integer.toString(sucCnt));
        repTempl.addChildReplacement("#recordCount#", Integer.toString(recCnt));
        repTempl.addChildReplacement("#errorCount#", Integer.toString(errCnt));


        String suffix = data.getFileNameSuffix();
        String basePathName = data.getBaseFileName();

        // The greedy match removes everything up to the last slash or backslash, so
        // /tmp/dataloader/report_123 becomes report_123.
        String baseFileName = basePathName.replaceFirst(".*[\\\\/]", "");
        
        String fName = getFileNameReplacement(basePathName, baseFileName, ".in." + suffix);
        repTempl.addChildReplacement("#inFile#", fName);
        fName = getFileNameReplacement(basePathName, baseFileName, ".out." + suffix);
        repTempl.addChildReplacement("#outFile#", fName);

        if (!data.getSuccess()) {
            fName = getFileNameReplacement(basePathName, baseFileName, ".err." + suffix);
        } else {
            fName = "";
        }
        repTempl.addChildReplacement("#errFile#", fName);
    }

    /**
     * Returns the bare name plus suffix only when basePathName+suffix exists with a length above
     * zero, and an empty string otherwise, so missing or empty result files are left out of the
     * report.
     */
    public static String getFileNameReplacement(String basePathName, String baseFName, String suffix) {
        File f = new File(basePathName + suffix);
        if (f.exists() && f.length() > 0) {
            return baseFName.replaceFirst(".*[\\\\/]", "") + suffix;
        }
        
        return "";
    }


    protected StringTemplate getTemplate() {
        return template;
    }
}
