/*
 * Builds one XML data loader configuration for each FieldSetDescription in a tree by filling the
 * placeholders of a bundled template. generate starts a depth-first walk that adds each set's text
 * to the list before its children's, so the root comes first. For each set it declares local
 * variables for the primary key, a parent foreign key when present and every field. It then maps
 * UI tags to those variables, publishes the primary key, and fills an insert task that lists the
 * same columns. The run initial and database scheme held by the instance feed the table and column
 * names.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.io.IOUtil;
import com.melbelor.registration.dataLoader.data.Variable;
import com.melbelor.registration.dataLoader.fileParser.Field;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * This class generates database table specific data loader configuration files.
 * The data loader configuration is a XML file.
 */

public class DLConfigGenerator {

    /**
     * Passed to SQLGenerator to derive table, primary key and foreign key names, so the
     * configurations use the same names as the SQL it builds.
     */
    private String runInitial=null ;
    private String dbScheme = null ;

    DLConfigGenerator(String runInitial,String dbScheme) {
        this.runInitial = runInitial;
        this.dbScheme = dbScheme;
    }

    /**
     * Generate the data loader configuration files for the given FieldSetDescription and all its descendant
     * One data loader configuration file corresponds to one FieldSetDescription
     * @param rootSet FieldSetDescription object
     * @throws IncorrectInputException
     */
    String[] generate (FieldSetDescription rootSet) throws IncorrectInputException{
        // Filled in pre-order by the recursion. For a root R with children A and B, where A has a
        // child C, the result is R, A, C, B.
        List<String> configFiles = new ArrayList<>();
        generateDLConfig(rootSet,configFiles);
        return configFiles.toArray(new String[configFiles.size()]);
    }


    private void generateDLConfig (FieldSetDescription fSet,List<String> configFiles) throws IncorrectInputException{
        String filename = "dataloaderConfigTemplate.xml";
        // The template is reloaded and parsed for every set, so each set starts from unfilled
        // placeholders.
        String templateText = IOUtil.getResource(DLConfigGenerator.class,filename);
        StringTemplate template = new StringTemplate(templateText);
        Replacement templatePR = template.createTemplateReplacement();

        templatePR.addChildReplacement("#aboutThisFile#","For loading " + fSet.getOriginalName() + " associated data");

        addParserConfigPR(templatePR,fSet);

        String pkColName = SQLGenerator.defaultPKColName(runInitial,fSet.getIndex());
        // The tag under which this set's key is published. For example, set "Sample" with
        // separator "." gives "Sample." followed by the key column name.
        String pkExtTag = fSet.getOriginalName()+fSet.getSeparator()+pkColName;
        // The primary key variable is always typed INT, whatever the field types are.
        addLocVarDefPR(templatePR,pkColName, Variable.VariableDatatype.INT.toString());
        addOutputPR(templatePR,pkColName,pkExtTag);

        FieldSetDescription parent = fSet.getParent();
        // A child set reads the parent key from the UI into its foreign key variable. The tag is
        // the parent's name, this set's separator and the parent key column. That input is
        // required ("y"), while the field inputs below are optional ("n").
        if (null != parent) {
            String pk = SQLGenerator.defaultPKColName(runInitial,parent.getIndex());
            String tag = parent.getOriginalName()+fSet.getSeparator()+pk;
            String fc = SQLGenerator.defaultFKColName(runInitial,parent.getIndex());
            addLocVarDefPR(templatePR,fc, Variable.VariableDatatype.INT.toString());
            addUiDefPR(templatePR,tag,fc,"y","new");
        }

        FieldDescription[] fields = fSet.getFields();
        for (FieldDescription field:fields){
            String origFName = field.getOriginalName() ;
            String fName = field.getDBColName() ;
            String fType = field.getDLVariableType() ;
            addLocVarDefPR(templatePR,fName,fType);
            addUiDefPR(templatePR,origFName,fName,"n","new");
        }

        // Always emptied, so no preparatory task is generated.
        templatePR.addChildReplacement("#prepTask#", "");

        addLoadTaskPR(templatePR,fSet) ;

        templateText = template.generateString(templatePR);
        // Collapses every run of three or more line breaks, each possibly preceded by spaces, into
        // one blank line. Placeholders replaced with "" would otherwise leave tall gaps, so "a\n\n
        // \n\nb" becomes "a\n\nb".
        templateText = templateText.replaceAll("( *[\r\n]){3,}+","\n\n");

        configFiles.add(templateText);
        FieldSetDescription[] childSets = fSet.getChildren();
        // A set with null children is treated as a leaf and ends this branch.
        if (null==childSets)
            return;
        for (int i = 0; i < childSets.length; i++) {
            generateDLConfig(childSets[i],configFiles);
        }

    }

    /* Add parserConfig node if it is a nested data file */
    private static void addParserConfigPR (Replacement templatePR,FieldSetDescription fSet){
        FieldSetDescription parent = fSet.getParent();
        if(null==parent){
            templatePR.addChildReplacement("#parserConfig#","");
        }
        else{
            Replacement pConfigPR = templatePR.registerChildReplacement("#parserConfig#");
            pConfigPR.addChildReplacement("#xmlParser#","");
            Replacement rpConfigPR = pConfigPR.registerChildReplacement("#rdfParser#");
            rpConfigPR.addChildReplacement("#uiExtTagSet#",fSet.getOriginalName());
        }
    }

    /**
     * Fills the insert target with the scheme, table and key variable, then adds one column and
     * one value per slot in a fixed order: the primary key, the parent foreign key when there is a
     * parent, then the fields in array order.
     */
    private void addLoadTaskPR (Replacement templatePR,FieldSetDescription fSet){

        int tblIndex = fSet.getIndex();
        String fSetNam = fSet.getFielSetName();
        String tblNam = SQLGenerator.compileTableName(runInitial,tblIndex,fSetNam);
        String pkColName = SQLGenerator.defaultPKColName(runInitial,tblIndex);
        /* Prepare sqlTask node */
        Replacement loadTaskPR = templatePR.registerChildReplacement("#loadTask#");
        loadTaskPR.addChildReplacement("#SCHEME#",dbScheme);
        loadTaskPR.addChildReplacement("#TABLE#",tblNam);
        loadTaskPR.addChildReplacement("#pkLocVar#",pkColName);

        /* Add slot of current table primary key */
        addLoadTaskInsTblColPR(loadTaskPR,pkColName,pkColName,",");

        FieldSetDescription parent = fSet.getParent();
        if (null!=parent) {
            /* Add slot of current table foreign key referencing parent table primary key */
            String fc = SQLGenerator.defaultFKColName(runInitial, parent.getIndex());
            addLoadTaskInsTblColPR(loadTaskPR, fc, fc, ",");
        }

        /* Add all fields slot */
        FieldDescription[] fields = fSet.getFields();
        for (int i = 0; i < fields.length; i++) {
            String comma = "";
            // Only the last field drops the comma. With fields a and b, the column list reads key,
            // then foreign key, then "a," and finally "b" with no trailing comma.
            if (i + 1 < fields.length) comma = ",";
            FieldDescription field = fields[i];
            String colNam = field.getDBColName();
            addLoadTaskInsTblColPR(loadTaskPR,colNam,colNam,comma);
        }
    }

    /* Add a column expression into the insertion statement in loadTask */
    private static void addLoadTaskInsTblColPR (Replacement loadTaskPR, String colName, String locVarName,String comma){
        // Every call registers a column entry and a value entry together, so the two lists stay
        // aligned index for index.
        Replacement colPR = loadTaskPR.registerChildReplacement("#colList#");
        colPR.addChildReplacement("#colName#",colName+comma);
        Replacement valPR = loadTaskPR.registerChildReplacement("#valList#");
        valPR.addChildReplacement("#locVarName#",locVarName+comma);
    }

    /* Add one outVar node to push one local var to UI */
    private static void addOutputPR (Replacement templatePR, String locVarName, String uiExternalTag){
        // Called only for the primary key variable. It publishes that variable under the tag that
        // child sets read as their parent key.
        Replacement outConfigPR = templatePR.registerChildReplacement("#outConfig#");
        outConfigPR.addChildReplacement("#outPrepend#","n");
        Replacement outPR = outConfigPR.registerChildReplacement("#outDef#");
        outPR.addChildReplacement("#outVarName#",locVarName);
        outPR.addChildReplacement("#outExtTag#",uiExternalTag);
    }

    /* Add one inVar node to get one variable from UI */
    private static void addUiDefPR (Replacement templatePR, String uiExternalTag, String locVarName,String uiRequired,String loadMode){
        Replacement usrInPR = templatePR.registerChildReplacement("#uiDef#");
        usrInPR.addChildReplacement("#uiExtTag#",uiExternalTag);
        usrInPR.addChildReplacement("#locVarName#",locVarName);
        usrInPR.addChildReplacement("#uiRequired#",uiRequired);
        usrInPR.addChildReplacement("#uiLoadMode#",loadMode);
    }

    /* Add local variable definition to localVar node */
    private static void addLocVarDefPR (Replacement templatePR, String locVarName, String varType){
        Replacement locVarPR = templatePR.registerChildReplacement("#locVarDef#");
        locVarPR.addChildReplacement("#locVarName#",locVarName);
        locVarPR.addChildReplacement("#locVarType#",varType);
    }

    /**
     * Maps a parser field type code to a variable type name, and STRING and TEXT both map to
     * STRING. An unknown code throws Error rather than an exception, so catch blocks for Exception
     * or IncorrectInputException do not stop it.
     */
    @SuppressWarnings("Duplicates")
    static String toVariableType(Integer fieldtype){
        if (Field.INTEGER == fieldtype) {
            return Variable.VariableDatatype.INT.toString();
        } else if (Field.NUMBER == fieldtype) {
            return Variable.VariableDatatype.FLOAT.toString();
        } else if (Field.DATE == fieldtype) {
            return Variable.VariableDatatype.DATE.toString();
        } else if ((Field.STRING == fieldtype) || (Field.TEXT == fieldtype)) {
            return Variable.VariableDatatype.STRING.toString();
        } else if (Field.MOLFILE == fieldtype){
            return Variable.VariableDatatype.MOLFILE.toString();
        } else {
            throw new Error("DLConfigGenerator.toVariableType() - Unknown Field type");
        }
    }

}
