/*
 * Defines shared names for the data loader: regex fragments for task variable references, the XML
 * tag and attribute names of loader configuration files, and three enums whose toString gives
 * their configuration spelling. Each static to... method reverses toString by exact,
 * case-sensitive comparison and returns null for any other text.
 */
package com.melbelor.registration.dataLoader;

public class DLConfigConstants {

    public static final String APPVAR_LOGUSER="LOGIN_USER";
    public static final String APPVAR_PASSWORD="LOGIN_PASSWORD";
    public static final String APPVAR_DATAFILE="DATA_FILENAME";

    public final static String    VARNAME_CHARS = "[a-zA-Z_0-9]";
    public final static String    VARNAME_FORM = "[a-zA-Z_][a-zA-Z_0-9]*";

    /**
     * The optional flag after the dollar sign gives three forms: "$name" matches TASK_INVAR,
     * "$>name" matches TASK_OUTVAR and "$<>name" matches TASK_INOUTVAR, while TASK_VAR accepts all
     * three. Backslashes are doubled because these Java strings hold regex text.
     */
    public final static String    TASK_VAR_FLAG = "\\$(>|<>)?";
    public final static String    TASK_VAR = TASK_VAR_FLAG + VARNAME_FORM;
    public final static String    TASK_INVAR = "\\$"+VARNAME_FORM;
    public final static String    TASK_OUTVAR = "\\$>"+VARNAME_FORM;
    public final static String    TASK_INOUTVAR = "\\$<>"+VARNAME_FORM;
    /**
     * As a regex this matches a literal backslash followed by a dollar sign, as in the text \$.
     */
    public final static String    Slash_DOLLAR_SIGN = "\\\\\\$";

  /**
   * Tags and attributes of XML data loader configuration
   */
    public static final String XML_DLLOADMODE = "loadMode";

    public static final String XML_VAR_NAME = "name";
    public static final String XML_VAR_SCOPE = "scope";
    public static final String XML_VAR_TYPE = "type";

    public static final String XML_TASK_NAME = "name";
    public static final String XML_TASK_REQUIRED = "outputRequired";
    public static final String XML_TASK_DBTYPE = "dbType";
    public static final String XML_TASK_EXPECT_STATUS="expectStatus";


    public static final String XML_PRINT_VARS = "printVariableValues";

    public static final String XML_ERROR_TAG = "error";
    public static final String XML_ERROR_TXT = "text";

    public static final String XML_SCRIPT_CONNECTION_VAR = "connectionVarName";

    public static final String XML_VALSETS_TAG = "valueSets";
    public static final String XML_SET_TAG = "set";
    public static final String XML_PARAM_TAG = "param";
    public static final String XML_PARAM_NAME = "name";
    public static final String XML_PARAM_VALUE = "value";


    /**
     * toString gives the lowercase spellings "new", "update" and "all" that configuration text
     * uses.
     */
    public enum DLLoadMode {
        NEW,UPDATE,ALL;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * Compares against toString, so "new" yields NEW but "NEW" yields null. A null argument throws
     * NullPointerException because equals is called on it.
     */
    public static DLLoadMode toDLLoadMode(String nameStr){
        if (nameStr.equals(DLLoadMode.NEW.toString())) {
            return DLLoadMode.NEW;
        }
        else if (nameStr.equals(DLLoadMode.UPDATE.toString())){
            return DLLoadMode.UPDATE;
        }
        else if (nameStr.equals(DLLoadMode.ALL.toString())){
            return DLLoadMode.ALL;

        }
        else {
            return null;
        }
    }

    public enum TaskType {
          SCRIPT,SQL;

          @Override
          public String toString(){
              // SCRIPT prints as "scriptTask", and every other constant, here only SQL, prints as
              // "sqlTask".
              return ( name().equals(SCRIPT.name()) ? "scriptTask" : "sqlTask" );
          }
      }

      public static TaskType toTaskType (String nameStr) {
        if (nameStr.equals(TaskType.SCRIPT.toString())) {
            return TaskType.SCRIPT ;
        }
        else if (nameStr.equals(TaskType.SQL.toString())){
            return TaskType.SQL ;
        }
        else {
            return null ;
        }
    }

    public enum TaskResultRequired {
        Y,IF_INPUT_NOT_NULL,N;

        @Override
        public String toString(){
            // Y and N print as "y" and "n". IF_INPUT_NOT_NULL is the one mixed-case exception and
            // prints as "IfInputNotNull".
            return ( name().equals(IF_INPUT_NOT_NULL.name()) ? "IfInputNotNull" : name().toLowerCase() );
        }
    }

    /**
     * Matching is exact, so "Y" or "ifinputnotnull" return null.
     */
    public static TaskResultRequired toTaskResultRequired (String nameStr) {
        if (nameStr.equals(TaskResultRequired.Y.toString())) {
            return TaskResultRequired.Y ;
        }
        else if (nameStr.equals(TaskResultRequired.IF_INPUT_NOT_NULL.toString())){
            return TaskResultRequired.IF_INPUT_NOT_NULL ;
        }
        else if (nameStr.equals(TaskResultRequired.N.toString())) {
            return TaskResultRequired.N ;
        }
        else {
            return null ;
        }
    }

    /* Disable class constructor to not be initiated */
    private DLConfigConstants(){ }
}
