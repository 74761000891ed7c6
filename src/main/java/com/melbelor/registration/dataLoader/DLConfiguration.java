/*
 * Reads a data loader XML configuration, validates it against an XML Schema, and turns its
 * sections into a DataMap of variables, user inputs and additional outputs plus ordered task
 * lists. The constructor parses the sections in a fixed order: variables, definition, userInputs,
 * preparation, load, final, additionalOutputs, test. While it parses, initializedVariables records
 * which variables have been set so far, so a task may only read a variable set by an application
 * scope, an earlier section or an earlier task. Semantic errors are written as XML comments into
 * the offending element and clear statusOK, and the constructor throws IncorrectInputException at
 * the end if statusOK is false. Callers then read the task arrays and a DataMap clone, and call
 * close to release the tasks.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.DLConfigConstants.TaskType;
import com.melbelor.registration.dataLoader.data.AdditionalOutput;
import com.melbelor.registration.dataLoader.data.DataMap;
import com.melbelor.registration.dataLoader.data.UserInput;
import com.melbelor.registration.dataLoader.data.Variable;
import com.melbelor.registration.dataLoader.data.Variable.VariableDatatype;
import com.melbelor.registration.dataLoader.data.Variable.VariableScope;
import com.melbelor.registration.dataLoader.task.AbstractTask;
import com.melbelor.registration.dataLoader.task.TaskFactory;
import com.melbelor.registration.dataLoader.task.TaskInterface;
import com.melbelor.registration.dataLoader.task.TestSQLTask;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.File;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Holds the parsed result of one configuration; every field is filled by the constructor, and the
 * instance is read-only afterwards apart from close.
 */
public class DLConfiguration {
    
    /**
     * Data about the variables are stored in this dataMap.
     */
    private DataMap dataMap = null;
    
    /**
     * The single SQL task of the test section; stays null when that section is absent, empty or
     * invalid.
     */
    private TestSQLTask testSqlTask = null;
    /**
     * Each task list keeps the tasks of its section in document order, skipping tasks for another
     * database type and tasks that failed to build.
     */
    private List<TaskInterface> definitionTaskList = null;
    private List<TaskInterface> preparationTaskList = null;
    private List<TaskInterface> loadTaskList = null;
    private List<TaskInterface> finalTaskList = null;
    /**
     * Value of the final element's isErrorVariable attribute, or null when the attribute or the
     * final element is absent.
     */
    private String finalIsErrorName = null;
    /**
     * Value of the final element's runModeVariable attribute, or null when absent; it is checked
     * by the same rules as finalIsErrorName.
     */
    private String finalRunModeName = null;
    
    
    /**
     * List of all initialized variables. If a variable is not initialized at
     * a certain point of the processing then it is regarded as an error to
     * use this variable as input in Instructions, or for the additional
     * output features.
     */
    private HashMap<String, VariableScope> initializedVariables = null;
    
    /**
     * 'Flag' that indicates if an error was observed similar to a syntax
     * error in an xml compiler.
     */
    private boolean statusOK;
    
    
    /**
     * Error suffixes like this are appended to a variable name, so the comment reads for example
     * "count - Error: Variable is not set in previous tasks."
     */
    private static final String ERRVAR_NOTDECLARED
        = " - Error: Variable is not listed in the declaration section.";
    private static final String ERRVAR_NOTSET
        = " - Error: Variable is not set in previous tasks.";
    
    
    
    /**
     * Resolves the name to a URL through getConfigUrl, which throws IncorrectInputException for a
     * missing or null name, then delegates to the URL constructor.
     */
    public DLConfiguration(String fileName, Writer outputTo,
            ConnectionWrapper con) 
            throws IncorrectInputException {
        this(getConfigUrl(fileName), outputTo, con);
    }
    
    
    
    
    /**
     * Any exception thrown while building, validating or writing the document, schema violations
     * included, ends in the catch below and becomes an Error; only rule violations collected in
     * statusOK lead to IncorrectInputException.
     */
    public DLConfiguration(URL confFile, Writer outputTo,
            ConnectionWrapper con) 
            throws IncorrectInputException {
        Document jdoc;
        try {
            // The true argument turns on validation; the properties below select W3C XML Schema
            // and point the parser at the schema from getSchemaUrl for documents without a
            // namespace.
            SAXBuilder builder = new SAXBuilder(true);
            
            builder.setProperty(
                "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                "http://www.w3.org/2001/XMLSchema");
            
            builder.setFeature(
                "http://apache.org/xml/features/validation/schema",
                true);
            
            builder.setProperty(
                "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
                getSchemaUrl().toString());
            
            jdoc = builder.build(confFile);

            Element root = jdoc.getRootElement();
            
            // Set once before parsing starts; each parse step below can only clear it, so one
            // failing element fails the whole configuration.
            this.statusOK = true;
            
            
            dataMap = new DataMap();
            
            // Created before parseVariables, because that method already registers APPLICATION
            // variables as initialized.
            initializedVariables = new HashMap<String, VariableScope>();
            
            // Several variables elements are allowed, each declaring its variables with its own
            // scope attribute.
            List<?> varList = root.getChildren("variables");
            if (varList != null) {
                for(int i = 0; i < varList.size(); i++) {
                    parseVariables((Element) varList.get(i));
                }
            }
            
            // Definition is parsed before userInputs, so the LOCAL variables filled by user inputs
            // are not yet initialized when definition tasks are checked.
            definitionTaskList = new ArrayList<TaskInterface>();
            parseDefinition(root.getChild("definition"), con);
            parseUserInputs(root.getChild("userInputs"));
            
            // Preparation, load and final are parsed in this order so that each section sees every
            // variable set by the sections before it.
            preparationTaskList = new ArrayList<TaskInterface>();
            parsePreparation(root.getChild("preparation"), con);
            
            loadTaskList = new ArrayList<TaskInterface>();
            parseLoad(root.getChild("load"), con);
            
            finalTaskList = new ArrayList<TaskInterface>();
            parseFinal(root.getChild("final"), con);
            
            // Additional outputs are checked after all task sections, so they may name any
            // variable set anywhere before, including the final section's attribute variables.
            List<?> addOutList = root.getChildren("additionalOutputs");
            for(int i = 0; i < addOutList.size(); i++) {
                parseAdditionalOutputs((Element) addOutList.get(i));
            }
            
            parseTest(root.getChild("test"), con);
            
            // The document is written before the statusOK check, so an incorrect configuration
            // still produces output that carries the added error comments.
            if (outputTo != null) {
                XMLOutputter xmlOut= new XMLOutputter();
                xmlOut.output(jdoc, outputTo);
            }
        } catch(Exception e) {
            // The log line names the configuration source before the exception is wrapped and
            // thrown as an Error.
            LogHelper.LOG.severe("FileName: " + confFile.toString());
            e.printStackTrace();
            throw new Error(e);
        }
        // Reached only when parsing completed; statusOK is false if any parse step recorded an
        // error comment.
        if (!statusOK) {
            String s 
                = "XML configuration is not correct."
                + " To get detail information, set -runMode "
                +   DLParameters.DLRunMode.CHECK_CONFIGURATION
                + " and check the output configuration file.\n"
                + confFile.toString();
            throw new IncorrectInputException(
                    new Message(s, Message.Level.ERROR, null));
        }
    }
    
    
    
    /**
     * @return $MELBELOR_INSTALL_PATH/config/dataLoader/DataLoader.xsd, else the class path /dataLoader/DataLoader.xsd
     */
    public static URL getSchemaUrl() throws IncorrectInputException {
        return IOUtil.getConfigUrl(
                "dataLoader/DataLoader.xsd",
                Settings.MELBELOR_INSTALL_PATH 
                    + "/config",
                "",
                false);
    }
    
    
    
    /**
     * Tries three places in order: the path as given, the path below
     * Settings.DATALOADER_ConfigDir, then a class path resource; for example "a.xml" missing from
     * the working directory but present in the config dir yields that file's URL.
     */
    public static URL getConfigUrl(String in) 
            throws IncorrectInputException, Error {
        Message msg;
        try {

            File f = new File(in);
            if (f.exists()) {
                return f.toURI().toURL();
            }
            f = new File(Settings.DATALOADER_ConfigDir + '/' + in);
            if (f.exists()) {
                return f.toURI().toURL();
            }

            URL url = getXMLResource(in, "");
            // getXMLResource returns the IOUtil.NONExistingUrl sentinel instead of null, so the
            // test compares against that object by identity.
            if (url == IOUtil.NONExistingUrl) {
                msg = new Message("Configuration file " + in + " does not exist.",
                        Message.Level.ERROR,
                        in
                        );
                throw new IncorrectInputException(msg);
            }
            return url;
        } catch(NullPointerException e) {
            msg = new Message("No configuration file given.",
                    Message.Level.ERROR,
                    "DLConfiguration"
                    );
            throw new IncorrectInputException(msg);
        } catch(MalformedURLException e) {
            throw new Error(e);
        }
    }
    
    
    
    /**
     * With a null baseDir or no resource found it returns the NONExistingUrl sentinel; with the
     * empty baseDir used here, a name without a leading slash is looked up relative to this
     * class's package.
     */
    private static URL getXMLResource(String xmlFilename, String baseDir) {
        if (baseDir == null) {
            return IOUtil.NONExistingUrl;
        }
        URL url = DLConfiguration.class.getResource(baseDir + xmlFilename);
        if (url != null) {
            return url;
        }
        return IOUtil.NONExistingUrl;
    }
    
    
    
    /**
     * A missing or unknown scope adds a comment to the variables element; the variables are still
     * built with a null scope, and any failure of the Variable constructor is recorded on the
     * variable element and clears statusOK.
     */
    private void parseVariables(Element variables) {
        
        if (variables == null) {
            return;
        }
        
        Variable.VariableScope sc = null;
        
        // Determine scope
        String s = variables.getAttributeValue("scope");
        if (s == null) {
            s = "Scope is not set.";
        } else {
            sc = Variable.VariableScope.toVariableScope(s);
            if (sc == null) {
                s = "Unknown scope.";
            }
        }
        if (sc == null) {
            addComment(variables,
                    s + " Expect " + "scope"
                    + "=[" 
                        + VariableScope.CONSTANT.toString()
                        + "|" 
                        + VariableScope.GLOBAL.toString()
                        + "|" 
                        + VariableScope.LOCAL.toString() + "].");
        }
        
        List<?> list = variables.getChildren("variable");
        for(int i = 0; i < list.size(); i++) {
            Element el = (Element) list.get(i);
            try {
                Variable var = new Variable(el, sc);
                dataMap.addVariable(var.getName(), var);

                // APPLICATION variables count as initialized from the start, so tasks in any
                // section may read them; definition tasks may not write them.
                if (sc == VariableScope.APPLICATION) {
                    this.initializedVariables.put(var.getName(),
                            VariableScope.APPLICATION);
                }
            } catch(IncorrectInputException e) {
                Message[] msgs = e.getMessages();
                for(int j = 0; j < msgs.length; j++) {
                    addComment(el, "Error:" + msgs[j].getText());
                }
                statusOK = false;
            }
        }
    }
    

    /**
     * Rules for the definition section: every variable a task names must be declared, read
     * variables must already be set, and written variables must not be APPLICATION or LOCAL;
     * afterwards every CONSTANT and GLOBAL variable must have been written here or used as a
     * PARAM.
     */
    private void parseDefinition(Element definition, ConnectionWrapper con) {
        
        // Used only as a set of PARAM variable names; the stored value is never read.
        Map<String, String> paramVariables = new HashMap<String, String>();
        
        if (definition == null) {
            return;
        }
        List<?> taskList = definition.getChildren();
        
        for(int iTask = 0; iTask < taskList.size(); iTask++) {
            
            Element taskEle = (Element) taskList.get(iTask);
            // Tasks whose dbType names another database are skipped entirely, so their variables
            // are neither checked nor marked as set.
            if (!isForThisDatabase(taskEle)) {
                continue;
            }
            
            TaskInterface task 
                = this.initTaskHelper(taskEle, con);
            // initTaskHelper has already attached the factory's error messages to the task
            // element.
            if (task == null) {
                statusOK = false;
                continue;
            }
            
            definitionTaskList.add(task);
            
            String[] vNames = task.getTaskVariables();
            AbstractTask.VariableUse[] vUses = task.getTaskVariableUses();
            // Variable names and uses are parallel arrays from the same task, matched by index.
            for(int i = 0; i < vNames.length; i++) {
                if (!dataMap.containsVariable(vNames[i])) {
                    addComment(taskEle, getMsg_errVarDeclar(vNames[i]));
                    statusOK = false;
                    continue;
                }
                // A PARAM use exempts the variable from the unset-constant check below, but does
                // not mark it as initialized.
                if (vUses[i] == AbstractTask.VariableUse.PARAM) {
                    paramVariables.put(vNames[i], "y");
                }
                if ((   vUses[i] == AbstractTask.VariableUse.INPUT
                     || vUses[i] == AbstractTask.VariableUse.INOUTPUT)
                    && this.initializedVariables.get(vNames[i]) == null) {
                    
                    addComment(taskEle, vNames[i] + ERRVAR_NOTSET);
                    statusOK = false;
                }
                if (   vUses[i] == AbstractTask.VariableUse.OUTPUT
                    || vUses[i] == AbstractTask.VariableUse.INOUTPUT) {
                    // check scope
                    if (dataMap.getVariableScope(vNames[i])
                            == VariableScope.APPLICATION) {
                        addComment(taskEle, vNames[i] + ERRVAR_APPLICATION);
                        statusOK = false;
                        continue;
                    }
                    if (dataMap.getVariableScope(vNames[i])
                            == VariableScope.LOCAL) {
                        addComment(taskEle, vNames[i] + ERRVAR_LOCAL);
                        statusOK = false;
                        continue;
                    }
                    // A second write to the same variable only adds a note; statusOK is kept and
                    // the first registration stays.
                    if (this.initializedVariables.get(vNames[i]) != null) {
                        addComment(taskEle, vNames[i] + " is already set.");
                        continue;
                    }
                    initializedVariables.put(vNames[i],
                            dataMap.getVariableScope(vNames[i]));
                }
            }
            
            checkErrorTextVariables(taskEle, task.getErrorTextVarNames(),
                    task.getErrorTextVarUses());
        }
        
        // Collects unset CONSTANT and GLOBAL names, e.g. unset A and B give "A,B,", and the
        // substring below drops the trailing comma before the message is attached to the
        // definition element.
        StringBuilder msb = new StringBuilder(100);
        String[] vNames = dataMap.getVariableNames(VariableScope.CONSTANT);
        for(int i = 0; i < vNames.length; i++) {
            if (   this.initializedVariables.get(vNames[i]) == null
                    && !paramVariables.containsKey(vNames[i])) {
                msb.append(vNames[i]).append(",");
            }
        }
        vNames = dataMap.getVariableNames(VariableScope.GLOBAL);
        for(int i = 0; i < vNames.length; i++) {
            if (   this.initializedVariables.get(vNames[i]) == null
                    && !paramVariables.containsKey(vNames[i])) {
                msb.append(vNames[i]).append(",");
            }
        }
        if (msb.length() > 0) {
            String varNames = msb.toString().substring(0, msb.length() - 1);
            addComment(definition, varNames + ERRVAR_CONST_NOT_SET);
            statusOK = false;
        }
    }
    
    
    
    /**
     * Each userInput must name a declared LOCAL variable; valid ones are marked as initialized, so
     * preparation, load and final tasks may read them.
     */
    private void parseUserInputs(Element userInputs) {
        
        if (userInputs == null) {
            return;
        }
        List<?> uiList = userInputs.getChildren("userInput");
        for(int i = 0; i < uiList.size(); i++) {
            Element el = (Element) uiList.get(i);
            UserInput ui;
            try {
                ui = new UserInput(el);
                // The UserInput is added to the data map before its variable is checked, so an
                // input with a bad variable is still in the map while statusOK is cleared.
                dataMap.addUserInput(ui);
                
            } catch(IncorrectInputException e) {
                Message[] msgs = e.getMessages();
                for(int j = 0; j < msgs.length; j++) {
                    addComment(el, "Error:" + msgs[j].getText());
                }
                statusOK = false;
                // Skips the variable checks, since ui was not built.
                continue;
            }
            
            // Declaration of variable?
            if (!dataMap.containsVariable(ui.getVarName())) {
                addComment(el, getMsg_errVarDeclar(ui.getVarName()));
                statusOK = false;
            } else {
                // Local variable?
                if (dataMap.getVariableScope(ui.getVarName())
                        != VariableScope.LOCAL) {
                    addComment(el, ui.getVarName() + ERRVAR_NONLOCAL);
                    statusOK = false;
                } else {
                    initializedVariables.put(ui.getVarName(),
                            dataMap.getVariableScope(ui.getVarName()));
                }
            }
        }
    }
    
    
    
    /**
     * Tasks are checked in document order against the variables set so far, so a task may read
     * what an earlier task of the same section wrote.
     */
    private void parsePreparation(Element preparation, ConnectionWrapper con) {
        if (preparation == null) {
            return;
        }
        List<?> taskList = preparation.getChildren();
        for(int iTask = 0; iTask < taskList.size(); iTask++) {
            
            Element taskEle = (Element) taskList.get(iTask);
            if (!isForThisDatabase(taskEle)) {
                continue;
            }
            
            TaskInterface task 
                = this.initTaskHelper(taskEle, con);
            if (task == null) {
                statusOK = false;
                continue;
            }
            
            preparationTaskList.add(task);
            checkInstructionVariables(taskEle, task.getTaskVariables(),
                    task.getTaskVariableUses());
            
            checkErrorTextVariables(taskEle, task.getErrorTextVarNames(),
                    task.getErrorTextVarUses());
        }
    }
    
    
    
    /**
     * Same checks as preparation; because it runs after preparation, load tasks may read every
     * variable preparation wrote.
     */
    private void parseLoad(Element load, ConnectionWrapper con) {
        if (load == null) {
            return;
        }
        List<?> taskList = load.getChildren();
        for(int iTask = 0; iTask < taskList.size(); iTask++) {
            
            Element taskEle = (Element) taskList.get(iTask);
            if (!isForThisDatabase(taskEle)) {
                continue;
            }
            
            TaskInterface task 
                = this.initTaskHelper(taskEle, con);
            if (task == null) {
                statusOK = false;
                continue;
            }
            
            loadTaskList.add(task);
            checkInstructionVariables(taskEle, task.getTaskVariables(),
                    task.getTaskVariableUses());
            
            checkErrorTextVariables(taskEle, task.getErrorTextVarNames(),
                    task.getErrorTextVarUses());
        }
    }
    
    
    
    /**
     * Each attribute must name a STRING variable of LOCAL scope; valid ones are marked as
     * initialized before the final tasks are checked, so those tasks and the additional outputs
     * may read them.
     */
    private void parseFinal(Element finalEle, ConnectionWrapper con) {
        if (finalEle == null) {
            return;
        }
        finalIsErrorName 
            = finalEle.getAttributeValue("isErrorVariable");
        if (finalIsErrorName != null) {
            VariableDatatype var = dataMap.getVariableType(finalIsErrorName);
            // A null type lookup is reported with the same message as a wrong type.
            if (var == null || var != Variable.VariableDatatype.STRING) {
                addComment(finalEle, finalIsErrorName + ERRVAR_ISERR_NOT_STRING);
                statusOK = false;
            } else {
                // Local variable?
                if (dataMap.getVariableScope(finalIsErrorName)
                        != VariableScope.LOCAL) {
                    addComment(finalEle, finalIsErrorName + ERRVAR_NONLOCAL);
                    statusOK = false;
                } else {
                    initializedVariables.put(finalIsErrorName, VariableScope.LOCAL);
                }
            }
        }
        finalRunModeName 
            = finalEle.getAttributeValue("runModeVariable");
        if (finalRunModeName != null) {
            VariableDatatype var = dataMap.getVariableType(finalRunModeName);
            if (var == null || var != Variable.VariableDatatype.STRING) {
                addComment(finalEle, finalRunModeName + ERRVAR_ISERR_NOT_STRING);
                statusOK = false;
            } else {
                // Local variable?
                if (dataMap.getVariableScope(finalRunModeName)
                        != VariableScope.LOCAL) {
                    addComment(finalEle, finalRunModeName + ERRVAR_NONLOCAL);
                    statusOK = false;
                } else {
                    initializedVariables.put(finalRunModeName, VariableScope.LOCAL);
                }
            }
        }
        
        // The final tasks are children of the same element whose attributes were read above, and
        // are checked like preparation tasks.
        List<?> taskList = finalEle.getChildren();
        for(int iTask = 0; iTask < taskList.size(); iTask++) {
            
            Element taskEle = (Element) taskList.get(iTask);
            if (!isForThisDatabase(taskEle)) {
                continue;
            }
            
            TaskInterface task 
                = this.initTaskHelper(taskEle, con);
            if (task == null) {
                statusOK = false;
                continue;
            }
            
            finalTaskList.add(task);
            checkInstructionVariables(taskEle, task.getTaskVariables(),
                    task.getTaskVariableUses());
            checkErrorTextVariables(taskEle, task.getErrorTextVarNames(),
                    task.getErrorTextVarUses());
        }
    }
    
    
    
    /**
     * The test section may hold at most one child, and that child must be an SQL task; its
     * variables are not checked against initializedVariables.
     */
    private void parseTest(Element testEle, ConnectionWrapper con) {
        if (testEle == null) {
            return;
        }
        List<?> testSqlTaskList = testEle.getChildren();
        if (testSqlTaskList.size() == 0) {
            return;
        }
        if (testSqlTaskList.size() > 1) {
            // Unlike addComment, the error comment here is added without a following newline.
            testEle.addContent(new Comment("Error: Only one sqlTask is allowed in test"));
            statusOK = false;
            return;
        }
        Element testSqlEle = (Element) testSqlTaskList.get(0);
        TaskType tType = DLConfigConstants.toTaskType(testSqlEle.getName());
        if (tType != DLConfigConstants.TaskType.SQL) {
            testEle.addContent(new Comment("Error: Only one sqlTask is allowed in test"));
            statusOK = false;
            return;
        }
        TestSQLTask tstSqlTask = null;
        try {
            tstSqlTask = new TestSQLTask(testSqlEle, con, dataMap);
        } catch(IncorrectInputException e) {
            Message[] msgs = e.getMessages();
            for(int i = 0; i < msgs.length; i++) {
                testEle.addContent(new Comment("Error:" + msgs[i].getText()));
            }
            statusOK = false;
        }
        // Stays null when TestSQLTask construction failed, so close and getTestTask see no test
        // task.
        testSqlTask = tstSqlTask;
    }
    
    
    
    /**
     * The prepend attribute defaults to true: "n" gives false, "y" gives true, and any other value
     * is reported while prepend stays true.
     */
    private void parseAdditionalOutputs(Element addOutputs) {
        if (addOutputs == null) {
            return;
        }
        // Prepend or append additional output data(add to front or back)
        String s = addOutputs.getAttributeValue("prepend");
        boolean prepend = true;
        if (s != null) {
            if (s.equals("n")) {
                prepend = false;
            } else if (!s.equals("y")) {
                s = s + " - Unknow flag. prepend='y|n'";
                addComment(addOutputs, "Error: " + s);
                statusOK = false;
            }
        }
        
        List<?> aoList = addOutputs.getChildren("additionalOutput");
        for(int i = 0; i < aoList.size(); i++) {
            Element el = (Element) aoList.get(i);
            AdditionalOutput ao;
            try {
                ao = new AdditionalOutput(el);
                // The output is added to the data map before its variable is checked, so an
                // invalid one is still in the map while statusOK is cleared.
                dataMap.addAdditionalOutput(ao, prepend);
            } catch(IncorrectInputException e) {
                Message[] msgs = e.getMessages();
                for(int j = 0; j < msgs.length; j++) {
                    addComment(el, "Error: " + msgs[j].getText());
                }
                statusOK = false;
                continue;
            }
            
            // Declaration of variable?
            if (!dataMap.containsVariable(ao.getVarName())) {
                addComment(el, getMsg_errVarDeclar(ao.getVarName()));
                statusOK = false;
            } else {
                // Set in previous tasks?
                if (initializedVariables.get(ao.getVarName()) == null) {
                    addComment(el, ao.getVarName() + ERRVAR_NOTSET);
                    statusOK = false;
                }
            }
        }
    }
    
    
    
    /**
     * The scope names inside these messages come from the enum constants' string form.
     */
    private static final String ERRVAR_LOCAL
        = " - Error: Do not set "
            + Variable.VariableScope.LOCAL
            + " variable in this section";
    private static final String ERRVAR_APPLICATION
        = " - Error: Only the application can set "
            + Variable.VariableScope.APPLICATION
            + " variables.";
    private static final String ERRVAR_NONLOCAL
        = " - Error: Only set "
            + Variable.VariableScope.LOCAL
            + " or " + Variable.VariableScope.GLOBAL
            + " variables in this section";
    
    
    
    /**
     * Appends a declaration skeleton, e.g. for "x": "x - Error: Variable is not listed in the
     * declaration section.  <variable name='x' type='' />".
     */
    private static String getMsg_errVarDeclar(String varName) {
        return varName + ERRVAR_NOTDECLARED
            + "  <variable name='" + varName + "' type='' />  ";
    }
    
    
    
    /**
     * TaskFactory builds the task from its element; on IncorrectInputException each message
     * becomes a comment on the element and null is returned, and callers then clear statusOK.
     * Other exceptions reach the constructor's catch.
     */
    private TaskInterface initTaskHelper(Element taskEle, ConnectionWrapper con) {
        try {
            return TaskFactory.task(taskEle, con, dataMap);
        } catch(IncorrectInputException e) {
            Message[] msgs = e.getMessages();
            for(int i = 0; i < msgs.length; i++) {
                taskEle.addContent(new Comment("Error:" + msgs[i].getText()));
            }
            return null;
        }
    }
    
    
    
    /**
     * Rules for preparation, load and final tasks: every variable must be declared, any use other
     * than OUTPUT and PARAM needs the variable already set, and any use other than INPUT and PARAM
     * must target a LOCAL or GLOBAL variable, which is then marked as set.
     */
    private void checkInstructionVariables(Element taskEle,
            String[] vNames, AbstractTask.VariableUse[] vUses) {
        
        for(int i = 0; i < vNames.length; i++) {
            if (!dataMap.containsVariable(vNames[i])) {
                addComment(taskEle, getMsg_errVarDeclar(vNames[i]));
                statusOK = false;
                continue;
            }
            // The read check runs before the write registration below, so an INOUTPUT variable
            // must be set by an earlier task, not by this one.
            if (   vUses[i] != AbstractTask.VariableUse.OUTPUT
                    && vUses[i] != AbstractTask.VariableUse.PARAM
                    && initializedVariables.get(vNames[i]) == null) {
                addComment(taskEle, vNames[i] + ERRVAR_NOTSET);
                statusOK = false;
            }
            if (   vUses[i] != AbstractTask.VariableUse.INPUT
                    && vUses[i] != AbstractTask.VariableUse.PARAM) {
                // check scope
                if (   dataMap.getVariableScope(vNames[i])
                         != VariableScope.LOCAL
                        && dataMap.getVariableScope(vNames[i])
                         != VariableScope.GLOBAL) {
                    addComment(taskEle, vNames[i] + ERRVAR_NONLOCAL);
                    statusOK = false;
                } else {
                    // Unlike the definition section, writing a variable that is already set is
                    // accepted silently and just overwrites its recorded scope.
                    initializedVariables.put(vNames[i], dataMap.getVariableScope(vNames[i]));
                }
            }
        }
    }
    
    
    
    /**
     * Error text variables must be declared and already set unless used as PARAM, and may not be
     * OBJECT typed; a null name array means the task has no error text variables.
     */
    private void checkErrorTextVariables(Element taskEle,
            String[] errVNames, AbstractTask.VariableUse[] errVUses) {
        
        if (errVNames == null) {
            return;
        }
        for(int i = 0; i < errVNames.length; i++) {
            if (!dataMap.containsVariable(errVNames[i])) {
                addComment(taskEle, getMsg_errVarDeclar(errVNames[i]));
                statusOK = false;
            } else {
                if (   initializedVariables.get(errVNames[i]) == null
                        && errVUses[i] != AbstractTask.VariableUse.PARAM) {
                    addComment(taskEle, errVNames[i] + ERRVAR_NOTSET);
                    statusOK = false;
                }
                if (dataMap.getVariableType(errVNames[i])
                        == VariableDatatype.OBJECT) {
                    addComment(taskEle,
                            errVNames[i] + ERRVAR_OBJECT_ERRMSG);
                    statusOK = false;
                }
            }
        }
    }
    
    
    private static final String ERRVAR_CONST_NOT_SET
        = " - Error: constant/global variables are not set.";
    private static final String ERRVAR_OBJECT_ERRMSG
        = " - Error: Object variable used in errror message.";
    private static final String ERRVAR_ISERR_NOT_STRING
        = " - Error: isErrorVariable Variable must be a string.";
    
    
    /**
     * The newline text node after each comment puts every error on its own line in the written
     * output.
     */
    private static void addComment(Element element, String comment) {
		element.addContent(new Comment(comment));
		element.addContent("\n");
    }
    
    
    
    /**
     * A missing or empty dbType applies the task to every database; otherwise the value must equal
     * Settings.DB_TYPE exactly, e.g. dbType="" returns true.
     */
    private static boolean isForThisDatabase(Element taskEle) {
        String s = taskEle.getAttributeValue("dbType");
        if (s != null && s.length() != 0) {
            if (!s.equals(Settings.DB_TYPE)) {
                return false;
            }
        }
        return true;
    }
    
    

    /**
     * Hands out the result of DataMap.clone() instead of the parsed map itself.
     */
    public DataMap getDataMapClone() {
        return (DataMap) dataMap.clone();
    }
    
    /**
     * Each getter builds a new array in document order, so changing the array does not change the
     * stored list.
     */
    public TaskInterface[] getDefinitionTasks() {
        return definitionTaskList.toArray(new TaskInterface[definitionTaskList.size()]);
    }
    
    public TaskInterface[] getPreparationTasks() {
        return preparationTaskList.toArray(new TaskInterface[preparationTaskList.size()]);
    }
    
    public TaskInterface[] getLoadTasks() {
        return loadTaskList.toArray(new TaskInterface[loadTaskList.size()]);
    }
    
    public TaskInterface[] getFinalTasks() {
        return finalTaskList.toArray(new TaskInterface[finalTaskList.size()]);
    }
    
    /**
     * Null when the test section is absent, empty or failed to build.
     */
    public TestSQLTask getTestTask() {
        return testSqlTask;
    }
    
    public String getFinalIsErrorVariableName() {
        return finalIsErrorName;
    }
    
    public String getFinalRunModeVariableName() {
        return finalRunModeName;
    }
    
    // Close resources 
    public void close() {
        // Closes the tasks section by section in the order they run, then the test task only when
        // one was built.
        for(int i = 0; i < definitionTaskList.size(); i++) {
            definitionTaskList.get(i).close();
        }
        for(int i = 0; i < preparationTaskList.size(); i++) {
            preparationTaskList.get(i).close();
        }
        for(int i = 0; i < loadTaskList.size(); i++) {
            loadTaskList.get(i).close();
        }
        for(int i = 0; i < finalTaskList.size(); i++) {
            finalTaskList.get(i).close();
        }
        if (testSqlTask != null) {
            testSqlTask.close();
        }
    }
}
