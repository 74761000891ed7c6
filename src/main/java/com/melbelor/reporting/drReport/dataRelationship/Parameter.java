package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.io.dataAccess.AbstractSQLRunner;
import com.melbelor.io.dataAccess.DADataType;
import com.melbelor.io.dataAccess.DAError;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class holding a dynamic report parameter value.
 */
public class Parameter implements DRObjectInterface, Serializable {
    
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private Pattern pattern;
    
    private Parameter(String paramName, String paramValue) {
        this.name = paramName;
        // The name is compiled as a regular expression, so matchName tests a candidate against it
        // as a pattern rather than by plain string equality.
        this.pattern = Pattern.compile(paramName);
        this.value = paramValue;
    }
    
    /**
     * Check if parameter name matches this Parameter's.
     * @param name
     * @return
     */
    public boolean matchName(String name) {
        // matches() requires the whole candidate to fit, so a name that merely contains this one
        // does not match.
        Matcher m = pattern.matcher(name);
        return m.matches();
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }
    
    /**
     * @return true if the value is parametrized; otherwise false.
     */
    public boolean parameterizedValue() {
        // find() means a single parameter reference anywhere in the value makes it parameterized.
        return XMLConstants.PARAM_PATTERN.matcher(this.value).find();
    }
    
    /**
     * Substitute all parameter references in this parameter - if any - with values found in
     * <code>paramValueLkup</code>. 
     * To find all the parameters references the collection <code>paramPatLkup</code> is used
     * and it must contain one pattern for each parameter being used by this parameter.
     * 
     * @param paramPatLkup  patterns referencing all parameters used by this parameter.
     * @param paramValueLkup pull of parameter name and values used to substitute all parameter 
     *        references in the raw parameter value.
     * @return a new parameter with the value substituted.
     * @throws IncorrectInputException problems with parameter
     */
    @Override
    public Parameter replaceParameters(Pattern[] paramPatLkup, Map<String, String> paramValueLkup) 
            throws IncorrectInputException {
        
        String newValue = this.value;
        
        if (paramPatLkup != null) {
            // substitute each referenced parameter with its value
            for (int i = 0; i < paramPatLkup.length; i++) {
                // Values are looked up by each pattern's source text, so paramValueLkup must be
                // keyed by exactly the strings the patterns were compiled from.
                String val = paramValueLkup.get(paramPatLkup[i].pattern());
                Matcher matcher = paramPatLkup[i].matcher(newValue);
                // quoteReplacement keeps '$' and '\' in a value literal instead of reading them as
                // group references.
                newValue = matcher.replaceAll(val == null ? null : Matcher.quoteReplacement(val));
            }
        }
        
        // Passing false means a substitution that leaves an empty value is rejected.
        return createParameter(this.name, newValue, false);
    }

    /**
     * Create a new Parameter instance.
     * 
     * @param name  parameter name
     * @param value parameter raw value
     * @param isParamDeclaration     
     *        true if the text <code>value</code> is known to be a parameter declaration;
     *        otherwise false.
     *        If <code>isParamDeclaration</code> is false then the caller knows for certainty
     *        that this parameter has a value - i.e. a parameter defined by assigning it a value
     *        or by the value a query replies.
     * @return the new Parameter instance
     * @throws IncorrectInputException if name or value is missing or incorrect.
     */
    public static Parameter createParameter(String name, 
                                            String value, 
                                            boolean isParamDeclaration) 
            throws IncorrectInputException {
        
        checkInput(name, value, isParamDeclaration);

        return new Parameter(name, value);
    }

    /**
     * Check parameter name and value for validity.
     * 
     * @param name  parameter name
     * @param value parameter value
     * @param isParamDeclaration      true if <code>value</code> contains parameters.
     *        If it's known for certainty there can't be any parameters, i.e. this parameter has a 
     *        value - e.g. programmatically assigned, then set <code>isParamDeclaration</code> to 
     *        false, otherwise set it to true.
     * @throws IncorrectInputException incorrect parameter name or value.
     */
    public static void checkInput(String name, String value, boolean isParamDeclaration) 
            throws IncorrectInputException {
        
        List<Message> mList = new ArrayList<Message>();
        
        // All problems are collected first and thrown together, so the caller sees every message
        // in one exception.
        if (name == null || name.length() == 0) {
            String s = "Missing parameter name.";
            mList.add(new Message(s, Message.Level.ERROR, "name"));
        } else if (XMLConstants.PARAM_PATTERN.matcher(name).matches() == false) {
            String s = name + 
                    ": Incorrect format. Correct parameter name format is " + 
                    "#[a-zA-Z0-9_-]+#" + ".";
            mList.add(new Message(s, Message.Level.ERROR, "name"));
        }
        
        // A missing value is an error only when the caller has declared that a value must be
        // present.
        if (!isParamDeclaration && (value == null || value.length() == 0)) {
            String s = "Missing parameter value.";
            mList.add(new Message(s, Message.Level.ERROR, "value"));
        }
        
        if (mList.size() > 0) {
            throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
        }
    }
    
    /**
     * Shortcut method to check an SQL string.
     * 
     * @param sql
     * @throws IncorrectInputException incorrect sql
     */
    public static void checkSql(String sql) throws IncorrectInputException {
        // Opening and closing a selecter checks that the SQL is executable without reading any
        // rows.
        Selecter sel = createSelecter(sql);
        sel.close();
    }
    
    /**
     * Create and open a selecter.
     * 
     * @param sql
     * @return the open Selecter.
     * @throws IncorrectInputException problem with <code>sql</code>.
     */
    private static Selecter createSelecter(String sql) throws IncorrectInputException {
        List<Message> mList = new ArrayList<Message>();

        // The statement below is built with no bind types, so a '?' placeholder could never
        // receive a value.
        if (XMLConstants.QUESTION_MARK.matcher(sql).find()) {
            String s = "SQL with '?' to retrieve parameter values from database are invalid.";
            mList.add(new Message(s, Message.Level.ERROR, "sql"));
        }
        
        SQLStatement stmt = SQLStatement.createStatement(sql, new DADataType[0], null);
        
        Selecter selecter = null;
        try {
            selecter = Selecter.factory(stmt);
        } catch (DAError e) {
            String s = sql + "\nSQL statement is not executable.";
            mList.add(new Message(s, Message.Level.ERROR, "sql"));
        }
        
        if (mList.size() > 0) {
            // The selecter is null when the factory failed, so it is closed only if it was opened.
            if (selecter != null) {
                selecter.close();
            }
            throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
        }
        
        return selecter;
    }
     
    /**
     * Get values for all parameters in paramNames by executing sql.
     * 
     * Example: The query
     * select fname, lname from Employees
     * can be used to get values for the parameters names #fname# and #lname#
     * 
     * @param paramNames    Parameter names for finding parameter values from the database.
     * @param sql           SQL for retrieving values for all parameter names in paramNames.
     * @return the parameter values.
     * @throws IncorrectInputException problem with <code>sql</code>.
     */
    public static List<Parameter[]> retrieveParameterValues(String[] paramNames, String sql) 
            throws IncorrectInputException {
        
        Selecter selecter = createSelecter(sql);
        
        boolean hasRec = false;
        try {
            hasRec = selecter.select();
        } catch (DAError e) {
            try {
                // A failing connection is raised as an Error rather than an input problem, so only
                // a working connection lets the failure be blamed on the SQL.
                selecter.checkConnection();
            } catch (SQLException se) {
                // the selecter has problems with the connection
                AbstractSQLRunner.close(selecter);
                throw new Error(e);
            }
            
            String s = sql + 
                    "\nProblems executing the above select statement. " +
                    "Could be incorrect column/table name. " +
                    "Contact the administrator of the loading program.";
            Message m = new Message(s, Message.Level.ERROR, "sql");
            selecter.close();
            throw new IncorrectInputException(m, e);
        }
        
        // An empty result counts as incorrect input, not as an empty parameter list.
        if (!hasRec) {
            String s = sql + "\nNo rows returned.";
            Message m = new Message(s, Message.Level.ERROR, "sql");
            selecter.close();
            throw new IncorrectInputException(m);
        }
        
        List<Message> mList = new ArrayList<Message>();
        List<Parameter[]> pList = new ArrayList<Parameter[]>();
        while (selecter.hasNext()) {
            Record rec = selecter.next();
            Parameter[] params = new Parameter[paramNames.length];
            for (int i = 0; i < paramNames.length; i++) {
                // Columns are bound to names by position: in "select fname, lname", column 0 goes
                // to paramNames[0] whatever the column is called.
                String val = rec.getString(i);
                // A null column leaves its slot empty; scanning continues so that all such errors
                // are reported together after the loop.
                if (val == null) {
                    String s = "Parameter set #" + (i + 1) + ": No value for " + paramNames[i] + ".";
                    mList.add(new Message(s, Message.Level.ERROR, "sql"));
                } else {
                    params[i] = Parameter.createParameter(paramNames[i], val, false);
                }
            }
            
            pList.add(params);
        }
        // The selecter is closed before any collected errors are thrown.
        selecter.close();
        
        if (mList.size() > 0) {
            throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
        }
        
        return pList;
    }

}
