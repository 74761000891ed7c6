/*
 * Runs the DataLoader over an uploaded file, either as a load or as a check, and then renders the
 * loader form page. handleEvent wraps the upload and picks the run mode from the event name.
 * handleLoadData rejects empty uploads, runs uploadData while a BlankLineOutputter holds the
 * response writer, then renders the page and logs usage. uploadData writes the upload to a temp
 * input file with matching output and error file names, builds DLParameters from the form values,
 * and runs the loader on one database connection.
 */
package com.melbelor.registration.dataLoader.gui.fileUpload;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.DLParameters;
import com.melbelor.registration.dataLoader.DataLoader;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.utility.BlankLineOutputter;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.cli.Options;

public class MFDataLoaderHandler implements EventHandler<MFDataLoaderData> {
    private static final long serialVersionUID = 1L;
    public static final String EVENT_LOAD = "loadData";
    public static final String EVENT_CHECK = "checkData";


    @Override
    public boolean handleEvent(MFDataLoaderData data, HttpServletRequest req,
            HttpServletResponse res, String event) throws IOException, ServletException,
            MelbelorError {

        DLFileInterface fileItem = new DLFileItem(data.getUploadedFile("fileUpload"));

        // If handleLoadData returns false, or the event matches neither name, control reaches the
        // reset and default page below; a true result has already written the page, so it is not
        // written twice.
        if (EVENT_LOAD.equals(event) && 
                handleLoadData(data, res, fileItem, DLParameters.DLRunMode.LOAD_DATA)) {
            data.reset();
            return true;
        } else if (EVENT_CHECK.equals(event) && 
                handleLoadData(data, res, fileItem, DLParameters.DLRunMode.CHECK_DATA)) {
            data.reset();
            return true;
        }


        data.reset();
        outputDefaultPage(data, res);
        return true;
    }

    protected boolean handleLoadData(MFDataLoaderData data, HttpServletResponse res, DLFileInterface fileItem, DLParameters.DLRunMode mode) throws IOException {
        // A null or zero-size upload adds an error message and returns false without writing
        // anything to the response.
        if (fileItem == null || fileItem.getSize() == 0) {
            data.addMessage(new Message("No data supplied!", Message.Level.ERROR, null));
            return false;
        }

        try {
            long start = System.currentTimeMillis();
            // Clears old messages so that only this run's messages can appear on the page.
            data.clearMessageList();
            BlankLineOutputter bo = new BlankLineOutputter(res.getWriter());
            // The outputter is cancelled in finally, so it stops even when uploadData throws, and
            // always before the page HTML is written.
            try {
                uploadData(data, mode, fileItem);
            } finally {
                bo.cancel();
            }
            outputDefaultPage(data, res);
            logUsage(data, mode, start);
            return true;
        } catch(IncorrectInputException iie) {
            LogHelper.LOG.severe("Error running DataLoader.  Reason:\n" + iie.getMessage());
            LogHelper.severe(iie);
            data.addMessages(iie.getMessages());
            return false;
        }
    }


    @Override
    public void outputDefaultPage(MFDataLoaderData data, HttpServletResponse res)
        throws IOException
    {
        try {
            MFDataLoaderForm fPrinter = data.getFormOutputPrinter();
            res.getWriter().println(fPrinter.toHTML(data));
        } catch (IncorrectInputException e) {
            // Form rendering errors are rethrown as MelbelorError, carrying the same messages.
            throw new MelbelorError(e.getMessages());
        }

        data.clearMessageList();
    }

    private void uploadData(MFDataLoaderData data, DLParameters.DLRunMode runMode, 
            DLFileInterface uploadInFile)
            throws IOException, IncorrectInputException {
        Options options = DLParameters.getDLOptions();
        
        String fileType = data.getElementValue(MFDataLoaderServlet.FILETypePName);
        String prefix = uploadInFile.getName();
        // Strips any directory part with either separator, then drops the last extension, e.g.
        // "C:\data\ab.csv" gives loadFilename "ab.csv" and prefix "ab".
        String loadFilename = prefix.replaceAll("^.*[/\\\\]", "");
        prefix = loadFilename.replaceAll("\\.[^\\.]+$", "");
        // File.createTempFile needs a prefix of at least three characters, so "ab" becomes "ab_"
        // and then "ab__".
        if (prefix.length() < 3) {
            prefix = prefix + "_";
        }
        prefix = prefix + "_";
        
        String suffix = fileType;
        if (fileType.equals("txt")) {
            suffix = "tab";
        }

        String fileUploadVarName = data.getElementValue(MFDataLoaderServlet.FILEUploadVarNamePName);
        String confFile = data.getElementValue(MFDataLoaderServlet.CONFIGFilePName);
        String transActMode = data.getElementValue(MFDataLoaderServlet.TRANSACTModePName);


        //create output file
        String outFileName = File.createTempFile(prefix, ".out." + suffix, MFDataLoaderServlet.getTmpDir()).getAbsolutePath();
        // Derives the sibling names from the temp path, e.g. "/tmp/ab__123.out.csv" gives base
        // "/tmp/ab__123", error file "/tmp/ab__123.err.csv" and input file "/tmp/ab__123.in.csv".
        String baseFileName = outFileName.replace(".out." + suffix, "");
        String errFileName = baseFileName + ".err." + suffix;

        String dlInFileName = baseFileName + ".in." + suffix;

        // The three file names can be rebuilt from the base name and suffix kept on data.
        data.setBaseFileName(baseFileName);
        data.setFileNameSuffix(suffix);

        try {
            uploadInFile.write(new File(dlInFileName));
        } catch (Exception e) {
            // A write failure becomes an Error, which handleLoadData does not catch.
            throw new Error(e);
        }

        DLParameters params = new DLParameters(options);

        
        // Only form values named with "D_" become variable overrides, with the prefix removed,
        // e.g. D_region=north gives the pair {region, north}; the names listed below are skipped.
        for (Map.Entry<String,String> param : data.getElementValues().entrySet()) {
            String name = param.getKey();

            if (!name.startsWith("D_")) {
                continue;
            }
            name = name.substring(2);
            if (MFDataLoaderServlet.FILETypePName.equals(name) ||
                    MFDataLoaderServlet.CONFIGFilePName.equals(name) ||
                    "userid".equals(name) ||
                    "pw".equals(name) ||
                    "dbSchema".equals(name) ||
                    "inputFile".equals(name) ||
                    "errLogFile".equals(name)) {
                continue;
            }

            //set variable override
            params.put("D", new String[] {name, param.getValue()});
        }

        //override for input filename
        if (fileUploadVarName != null && fileUploadVarName.length() > 0) {
            //set variable override
            params.put("D", new String[] {fileUploadVarName, loadFilename});
        }

        // These fixed parameters are put after the form overrides.
        params.put(MFDataLoaderServlet.CONFIGFilePName, confFile);
        params.put("userid", data.getUser().getLoginUserid());
        params.put("pw", "");
        params.put("dataFileType", fileType);
        params.put("runMode", runMode.toString());
        params.put("transact", transActMode);
        params.put("errLogFile", errFileName);

        BufferedReader in = new BufferedReader(new FileReader(dlInFileName));
        BufferedWriter bufWriter = new BufferedWriter(new FileWriter(outFileName));
        ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
        try {
            DataLoader loader = new DataLoader();
            boolean success = loader.execute(con, params, in, bufWriter);
            data.setSuccess(success);
            data.setRecordCount(loader.getRecordCount());
            // Error count is records minus successes, e.g. 10 records with 7 successes gives 3.
            data.setErrCount(loader.getRecordCount() - loader.getSuccessCount());
        } catch (SQLException e) {
            String s = "Error running DataLoader.  Reason:\n" + e.getMessage();
            LogHelper.LOG.severe(s);
            data.setSuccess(false);
            data.addMessage(new Message(s, Message.Level.ERROR, null));
        } finally {
            // Both files and the connection are closed whether or not the loader succeeds.
            bufWriter.close();
            in.close();
            ConnectionFactory.closeConnection(con);
        }
   }

    /**
     * Elapsed time is measured from the start time that handleLoadData takes before the run, and
     * the config file comes from the form values.
     */
    private void logUsage(MFDataLoaderData data, DLParameters.DLRunMode mode, long startTime) {

        String confFile = data.getElementValue(MFDataLoaderServlet.CONFIGFilePName);
        
        LogHelper.logTask(data.getUser().getUserDBId(),
                "dataLoader", confFile, mode.toString(), Boolean.toString(data.getSuccess()), 
                System.currentTimeMillis() - startTime);
    }
}
