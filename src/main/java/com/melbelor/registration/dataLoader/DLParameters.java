/*
 * Defines the command-line options for two runs, a DataLoader run (getDLOptions) and a Data
 * Modeler run (getDMOptions), using Apache Commons CLI, and holds the supplied values in a string
 * map. The constructor seeds that map with every option name mapped to null, so put rejects any
 * name that is neither an option nor an already stored application variable. Single values for
 * fileType, runMode and transact are also checked against FileParserFactory or the enum labels
 * below. Name=value pairs from the repeatable D option go into the same map under their own name,
 * and their names are listed in appVariableNames.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.registration.dataLoader.fileParser.FileParserFactory;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * DLParameters holds parameter key value pairs. It also contains definitions of allowed keys
 * and allowed values.
 * 
 * The program parameters are from command line.
 * 
 * @see com.melbelor.registration.dataLoader.fileParser.FileParserFactory
 */
public class DLParameters
{

/**
 * Enumeration for DLRunMode with a toString method.
 */
public  enum DLRunMode
{ 
  /**
   * Labels are the exact strings users type for runMode, and toRunMode matches them
   * case-sensitively.
   */
  CHECK_CONFIGURATION("checkConfig"),
  CHECK_DATA        ("checkData"),
  LOAD_DATA         ("loadData");

  private final String label;

  private DLRunMode(String label)
  { this.label = label; }

  public String toString(){ return label; }

  /** Convert an input string to a DLRunMode enumeration.*/
  public static DLRunMode toRunMode(String modeStr)
  {
    // Null input gives null, the same result as an unknown label, so callers test for just one
    // outcome.
    if (modeStr == null)
      return null;
    DLRunMode[] modes = DLRunMode.values();
    for (DLRunMode mode : modes)
    {
      // Compare is exact, so "loaddata" gives null, unlike TransactionMode, which ignores case.
      if (mode.toString().equals(modeStr))
        return mode;
    }
    return null;
  }
}

/**
 * Enumeration for Data Modeler (DM) read modes with a toString method.
 */
public  enum DMRunMode
{ 
  /**
   * isCorrectFlag accepts these labels for runMode alongside the DLRunMode labels.
   */
  PRINT_FIELDS  ("printFields"),
  PRINT_SQL     ("printSql"),
  PRINT_DLCONFIG("printConfigFile"), 
  PRINT_DRGRAPH ("printGraph");

  private final String label;

  private DMRunMode(String label)
  { this.label = label; }

  public String toString(){ return label; }

  /** Convert an input string to a DMRunMode enumeration.*/
  public static DMRunMode toRunMode(String modeStr)
  {
    if (modeStr == null)
      return null;
    DMRunMode[] modes = DMRunMode.values();
    for (DMRunMode mode : modes)
    {
      // Matching is case-sensitive, as in DLRunMode.
      if (mode.toString().equals(modeStr))
        return mode;
    }
    return null;
  }
}

/** Legal values for the transact parameter of DataLoader. */
public enum TransactionMode
{
  COMMIT_RECORD       ("commitRecord"),
  COMMIT_RUN          ("commitRun"), 
  COMMIT_RUN_ALWAYS   ("commitRunAlways"),
  ROLLBACK            ("rollback"),
  ROLLBACK_RECORD     ("rollbackRecord"),
  NO_ACTION           ("noAction");

  private final String label;

  private TransactionMode(String label)
  { this.label = label; }

  public String toString(){ return label;}

  /**
   * Return the TransactionMode equivalent of a string, or null if no equivalent.
   * Case is ignored.
   */
  public static TransactionMode toTransactionMode(String taModeStr)
  {
    if (taModeStr == null)
      return null;
    // Both sides are lowercased, so "COMMITRUN", "commitRun" and "commitrun" all map to
    // COMMIT_RUN.
    String inStr = taModeStr.toLowerCase();
    TransactionMode[] modes = TransactionMode.values();
    for (TransactionMode mode : modes)
    {
      if (inStr.equals(mode.toString().toLowerCase()))
        return mode;
    }
    return null;
  }
}
/**
 * Each key is used both as an option name and as a paramMap key.
 */
public static final String USERID          = "userid";
public static final String PASSWORD        = "pw";
public static final String FILE_TYPE       = "dataFileType";
public static final String CONFIG_BASE_DIR = "configBaseDir";
public static final String CONFIG_FILE     = "configFile";
public static final String INPUT_FILE      = "inputFile";
public static final String RUN_MODE        = "runMode";
public static final String DATASOURCE_NAME = "datasource";
/**
 * The option name for repeatable application variables, given as -D name=value.
 */
public static final String APP_VAR         = "D";

// Main
public static final String TRANSACTION_MODE  = "transact";
public static final String ERR_LOG_FILE      = "errLogFile";
public static final String STACKTRACE        = "printStackTrace";
public static final String TASKTIMING        = "printTaskTiming";
public static final String QUIET             = "quiet";
public static final String PAUSE_FOR_DEBUG   = "pauseForDebug";
public static final String IS_PRODUCTION     = "isProduction";

// Data modeler
public static final String DB_SCHEMA             = "dbSchema";
public static final String RUN_INITIAL           = "runInitial";
public static final String SEQ_NAME              = "seqName";
public static final String PRINT_TO_FILE         = "printToFile";
public static final String DESCRIPTION           = "description";

/** Parameter names mapped to their values, including application variables. */
private final HashMap<String, String>paramMap;
/**
 * A name is appended only while the map holds no value for it, so giving the same name again
 * overwrites the value without adding a second entry.
 */
private final ArrayList<String>       appVariableNames;

/**
 * Builds the DataLoader option set; userid, pw and runMode are marked required, so parsing fails
 * without them.
 */
@SuppressWarnings("static-access")
public static final Options getDLOptions()
{
  Options options = new Options();
  Option opt = new Option(USERID, true, "Registrar's userid for log-in.");
  opt.setArgName("userid");
  opt.setRequired(true);
  options.addOption(opt);
  
  opt = new Option(PASSWORD, true, "Password for log-in.");
  opt.setArgName("password");
  opt.setRequired(true);
  options.addOption(opt);
  
  opt =
    new Option(APP_VAR, true, "Specified additional application to be passed"
                        + "to the DataLoader run. Can be repeated.");
  // The '=' separator splits one name=value argument into two values, the pair shape put(String,
  // String[]) requires; setArgs(100) caps how many values the option may collect.
  opt.setArgs(100);
  opt.setValueSeparator('=');
  opt.setArgName("name=value");
  opt.setRequired(false);
  options.addOption(opt);
  
  opt =
    new Option(CONFIG_FILE, true, "xml file with instructions to process the given data.\n"
                      +" Enter the file name without file extension.\n"
                      +" Omit if it is specified in the tab datafile.");
  opt.setArgName("filename");
  opt.setRequired(false);
  options.addOption(opt);
  
  opt = new Option(CONFIG_BASE_DIR, true, 
                   "Pathname to be prepended to configFile for fileType tab.\n"
                   +" If not set then absolute paths or paths in " 
                   + " $MELBELOR_DIR/config/dataloader will be checked.");
  opt.setArgName("pathName");
  opt.setRequired(false);
  options.addOption(opt);
  
  // The '|'-joined FileType labels are only the argument name shown in help; the value is actually
  // checked in isCorrectFlag through FileParserFactory.toFileType.
  addFileTypeOption(options, FileParserFactory.FileType.TAB.toString() + '|'
                    + FileParserFactory.FileType.TXT.toString() + '|'
                    + FileParserFactory.FileType.CSV.toString() + '|'
                    + FileParserFactory.FileType.SDF.toString() + '|'
                    + FileParserFactory.FileType.RDF.toString() + '|'
                    + FileParserFactory.FileType.XML.toString(), false);
  // Only the DLRunMode labels are shown in help here, but isCorrectFlag also accepts DMRunMode
  // labels.
  addRunModeOption(options, DLRunMode.CHECK_CONFIGURATION.toString() + '|'
                   + DLRunMode.CHECK_DATA.toString() + '|' + DLRunMode.LOAD_DATA.toString());
  
  opt =
    new Option(TRANSACTION_MODE, true, "Database transaction."
           + "  Required if runMode is " + DLRunMode.LOAD_DATA
           + " In other cases it is set to rollback or disregarded.");
  // This list is help text only; any TransactionMode label, in any case, passes isCorrectFlag.
  opt.setArgName(TransactionMode.ROLLBACK.toString() + '|' + TransactionMode.ROLLBACK_RECORD.toString() + '|'
                 + TransactionMode.COMMIT_RECORD.toString() + '|' + TransactionMode.COMMIT_RUN.toString() + '|'
                 + TransactionMode.COMMIT_RUN_ALWAYS.toString());
  opt.setRequired(false);
  options.addOption(opt);
  
  opt =
    new Option(ERR_LOG_FILE, true, "Output incorrect data set incl. error messages to this file."
              + " Mandatory if transact is " + TransactionMode.COMMIT_RECORD + ".");
  opt.setArgName("filename");
  opt.setRequired(false);
  options.addOption(opt);
  
  addPrintStackTraceOption(options);
  addTaskTimingOption(options);
  addInputfileNameOption(options);
  addPrintToFileOption(options, "filename");
  addIsProductionOption(options);
  addDatasourceOption(options);
  
  opt = new Option(QUIET, false, "Prevent output of correct records.");
  opt.setRequired(false);
  options.addOption(opt);

  opt = new Option(PAUSE_FOR_DEBUG,false,
                   "Pause after every record so that debugging at the database level can be done.\n"
                   + "   To be used with " + TransactionMode.COMMIT_RECORD + ".");
  opt.setRequired(false);
  options.addOption(opt);

  return options;
}
/**
 * Builds the Data Modeler option set; runMode and fileType are both required here.
 */
static final Options getDMOptions()
{
  Options options = new Options();
  addRunModeOption(options, DMRunMode.PRINT_FIELDS.toString() + '|' + DMRunMode.PRINT_SQL.toString() + '|'
                   + DMRunMode.PRINT_DLCONFIG.toString());
  // Unlike the DataLoader set, fileType is required here and its help names only RDF.
  addFileTypeOption(options, FileParserFactory.FileType.RDF.toString(), true);
  addInputfileNameOption(options);
  addPrintStackTraceOption(options);
  // dbSchema and seqName are optional at parse time; the help text states their need for printSql
  // and printConfigFile, but that need is not enforced here.
  @SuppressWarnings("static-access")
  Option opt = new Option(DB_SCHEMA, true,
                           "Name of the database schema. No default. Required if runMode = "
                             + DMRunMode.PRINT_SQL + "|" + DMRunMode.PRINT_DLCONFIG +'.');
  opt.setArgName("schemaName");
  opt.setRequired(false);
  options.addOption(opt);
  
  @SuppressWarnings("static-access")
  Option opt2 = new Option(RUN_INITIAL, true,
                           "Initial for the set of created db objects. If no initial is given program will generate one.");
  opt2.setArgName("runInitial");
  opt2.setRequired(false);
  options.addOption(opt2);
  
  @SuppressWarnings("static-access")
  Option opt3 = new Option(SEQ_NAME, true,
                           "Name of sequence. No default. Required if runMode = "
                             + DMRunMode.PRINT_SQL + "|" + DMRunMode.PRINT_DLCONFIG +'.');
  opt3.setArgName("sequenceName");
  opt3.setRequired(false);
  options.addOption(opt3);
  
  // Same printToFile key as the DataLoader set, but its argument is labelled as a directory.
  addPrintToFileOption(options, "directory path");
  addDescriptionOption(options);
  return options;
}
@SuppressWarnings("static-access")
private static final void addDescriptionOption(Options options)
{
  Option opt =
    new Option(DESCRIPTION, true, "File with field description modified by user.");
  opt.setArgName("Filename with path if needed.");
  opt.setRequired(false);
  options.addOption(opt);
}
/**
 * Shared so that both option sets use the same key, with a caller-chosen argument label.
 */
@SuppressWarnings("static-access")
private static final void addPrintToFileOption(Options options, String argumentName)
{
  Option opt =
    new Option(PRINT_TO_FILE, true, "Print the output to files, or if skipped to stdout.");
  opt.setArgName(argumentName);
  opt.setRequired(false);
  options.addOption(opt);
}
@SuppressWarnings("static-access")
private static final void addRunModeOption(Options options, String argumentName)
{
  // Marked required in both option sets.
  Option opt = new Option(RUN_MODE, true, "Purpose of the run. No default.");
  opt.setArgName(argumentName);
  opt.setRequired(true);
  options.addOption(opt);
}
@SuppressWarnings("static-access")
private static final void addFileTypeOption(Options options, String argumentName
                                           , boolean required)
{
  Option opt =
    new Option(FILE_TYPE, true,
               "Format of data file to be parsed. No default.\n"
                   + "tab is tab-delimited with title containing the \n"
                   + "   configuration file name.\n"
                   + "txt and csv is tab- and comma-limited data.");
  opt.setArgName(argumentName);
  // The caller decides whether fileType is mandatory: it is optional for DataLoader and required
  // for Data Modeler.
  opt.setRequired(required);
  options.addOption(opt);
}
@SuppressWarnings("static-access")
private static final void addInputfileNameOption(Options options)
{
  Option opt =
    new Option(INPUT_FILE, true,
               "Input file to be parsed. If omited stdin will be used.");
  opt.setArgName("inputFileName");
  opt.setRequired(false);
  options.addOption(opt);
}
private static final void addPrintStackTraceOption(Options options)
{
  Option opt =
    new Option(STACKTRACE, false, "Print error stack trace.");
  opt.setRequired(false);
  options.addOption(opt);
}
private static final void addTaskTimingOption(Options options)
{
  // Takes a value, the record count n between timing prints.
  Option opt =
    new Option(TASKTIMING, true, "Print timing of all task every n records.");
  opt.setRequired(false);
  options.addOption(opt);
}
private static final void addIsProductionOption(Options options)
{
  Option opt =
    new Option(IS_PRODUCTION, false, "Suppres confirmation request for production.");
  opt.setRequired(false);
  options.addOption(opt);
}
private static final void addDatasourceOption(Options options)
{
  Option opt =
    new Option(DATASOURCE_NAME, true, "Specify the datasource if not the default."+
		    " As deined in the configFile parameter db.dataSources.");
  opt.setRequired(false);
  options.addOption(opt);
}
/**
 * Create a paramMap holding every option name without a value.
 */
@SuppressWarnings("rawtypes")
public DLParameters(Options options)
{
  // Every option maps to null at first, so containsKey tells a known but unset option apart from
  // an unknown name.
  paramMap = new HashMap<String,String>();
  appVariableNames = new ArrayList<String>();
  Iterator<?> optIt = options.getOptions().iterator();
  while(optIt.hasNext())
  {
    Option opt = (Option) optIt.next();
    // Keyed by the short option name, which matches the constants above.
    paramMap.put(opt.getOpt(), null);
  }
}
/** Copy constructor */
@SuppressWarnings("unchecked")
public DLParameters(DLParameters copyFrom)
{
  // clone makes shallow copies; because keys and values are Strings, later puts on either object
  // do not affect the other.
  this.paramMap        = (HashMap<String, String>)copyFrom.paramMap.clone();
  this.appVariableNames = (ArrayList<String>)copyFrom.appVariableNames.clone();
}
public String[] getSpecificVariableNames()
{
  // Returns a new array, so callers cannot change the stored list through it.
  return appVariableNames.toArray(new String[appVariableNames.size()]);
}
public String get(String paramName)
{
  // Returns null both for unknown names and for known options never set.
  return paramMap.get(paramName);
}
/** 
 * Put application specific variable in application variable table to be 
 * substituted .
 * @param paramValues array is {name, value}
 */
public void put(String paramName, String[] paramValues)
         throws IncorrectInputException
{       
  // Errors are collected first, so an unknown parameter and a malformed pair are reported together
  // in one exception.
  ArrayList<Message> mList = new ArrayList<Message>();
  if (!paramMap.containsKey(paramName))
  {
    String msg = paramName + " - Unknown parameter.";
    mList.add(new Message(msg, Message.Level.ERROR, paramName));
  }
  // For -D db=prod the values are {"db","prod"}; a single value such as {"db"} is rejected.
  if (paramValues.length != 2)
  {
    String msg = paramName + " must be a name-value pair.";
    mList.add(new Message(msg, Message.Level.ERROR, paramName));
  }
  if (mList.size() > 0)
  {
    throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
  }
  // In that example, db has no value yet, so it is added to appVariableNames once, and the map
  // then holds db -> prod.
  if (paramMap.get(paramValues[0]) == null)
    appVariableNames.add(paramValues[0]);
  
  // Stored under the variable's own name, not under D, so get("db") returns it; a variable named
  // like an option overwrites that option's value.
  paramMap.put(paramValues[0], paramValues[1]);
}
public void put(String paramName, String paramValue)
       throws IncorrectInputException
{
  ArrayList<Message> mList = new ArrayList<Message>();
  if (!paramMap.containsKey(paramName))
  {
    String msg = paramName + " - Unknown parameter.";
    // The message source here is this object, whereas the pair version passes paramName.
    mList.add(new Message(msg, Message.Level.ERROR, this));
  }
  // Runs even for an unknown name; isCorrectFlag returns true for any name other than the three it
  // checks.
  if (!isCorrectFlag(paramName, paramValue))
  {
    String msg = paramValue + " - is not a valid expression for " + paramName;
    mList.add(new Message(msg, Message.Level.ERROR, this));
  }
  if (mList.size() > 0)
  {
    throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
  }
  // Overwrites any earlier value for the same parameter.
  paramMap.put(paramName, paramValue);
}
private boolean isCorrectFlag(String paramName, String paramValue)
{
  boolean isOK = true;
  // Only fileType, runMode and transact are validated; every other parameter accepts any string.
  if (paramName.equals(FILE_TYPE))
  {
    if (FileParserFactory.toFileType(paramValue) == null)
      isOK = false;
  }
  else if (paramName.equals(RUN_MODE))
  {
    // A value passes if either enum knows it, so "printSql" is accepted as a runMode even in a
    // DataLoader parameter set.
    if (DLRunMode.toRunMode(paramValue) == null
        && DMRunMode.toRunMode(paramValue) == null)
      isOK = false;
  }
  else if  (paramName.equals(TRANSACTION_MODE))
  {
    // Case-insensitive, so "ROLLBACK" passes as rollback.
    if (TransactionMode.toTransactionMode(paramValue) == null)
      isOK = false;
  }
  return isOK;
}
}
