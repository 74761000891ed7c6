/*
 * Wraps a single NodeInput built for a tree node and exposes it as filters on that node's fields.
 * Callers set a filter per field id with setRestriction, which sends structure fields and text
 * fields to different setters and then marks the field input and the node input as included.
 * setEqualRestriction builds on it with a LIST search and an isCaseSensitive value of "n". Readers
 * such as getFieldIds, getRestrictionType and getRestrictionValues look only at fields with query
 * input, and removeRestriction excludes the node and every field input. Mutators report an unknown
 * field id as IncorrectInputException, while readers check it only through asserts.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.reporting.drReport.queryBuilder.model.DBFieldInputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.FieldInputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.InputFactory;
import com.melbelor.reporting.drReport.queryBuilder.model.NodeInput;
import com.melbelor.reporting.drReport.queryBuilder.model.QBModelConstants;
import com.melbelor.reporting.drReport.queryBuilder.model.StructureInput;
import com.melbelor.reporting.drReport.queryBuilder.model.TextFieldInput;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * A column set can be restricted by adding filters to its query fields.
 */
public class ColumnSetRestriction{

    /**
     * Every method reads or writes this node input; getClone gives the new instance the result of
     * nodeInput.getClone(user) rather than this reference.
     */
    private NodeInput nodeInput;

    public ColumnSetRestriction(TreeNode node, User user) {
        this.nodeInput = InputFactory.create(node, user, true);
    }
    public ColumnSetRestriction(NodeInput inputCopy){
        // Stores the given input as is; getClone passes the result of nodeInput.getClone(user)
        // here.
        this.nodeInput =  inputCopy;
    }

    public ColumnSetRestriction getClone(User user){
        NodeInput copy = this.nodeInput.getClone(user);
        return new ColumnSetRestriction(copy);
    }

    public NodeInput getNodeInput(){
        return this.nodeInput;
    }

    /**
     * An unknown field id throws IncorrectInputException rather than returning false.
     */
    public boolean isStructureRestriction(String fieldId) throws IncorrectInputException{
        FieldInputInterface fi = getFieldInput(fieldId);
        if (QBModelConstants.InputType.STRUCTURE == fi.getFieldInputType()){
            return true;
        }
        return false;
    }
    public String[] getRestrictionStrings(){
        return nodeInput.getConstraintSummary();
    }
    public boolean hasRestriction(){
        return nodeInput.hasIncludedSQLInput();
    }
    /**
     * Both levels are excluded because setRestriction includes both the field input and the node
     * input.
     */
    public void removeRestriction(){
        nodeInput.excludeInput();
        nodeInput.excludeAllFieldInputs();
        return;
    }
    public void setRestrictionAttribute(String fieldId, String attribute, String value) throws IncorrectInputException{
        FieldInputInterface fi = getFieldInput(fieldId);
        fi.setAttributeValue(attribute, value);
        return;
    }
    
    /**
     * Dispatch depends on the input type: STRUCTURE inputs are cast to StructureInput and every
     * other input to TextFieldInput, so a non-structure input must be a TextFieldInput or the cast
     * throws ClassCastException.
     */
    public void setRestriction(String fieldId, String restrictionType, String[] values) throws IncorrectInputException{
        List<Message> mList = new ArrayList<Message>();
        FieldInputInterface fi = getFieldInput(fieldId);
        if (QBModelConstants.InputType.STRUCTURE == fi.getFieldInputType()){
            StructureInput si = (StructureInput) fi;
            setStructureRestriction(mList, si, restrictionType, values);
        }else{
            TextFieldInput ti = (TextFieldInput) fi;
            setTextRestriction(mList, ti, restrictionType, values);
        }
        // Reached only if the type-specific setter did not throw, so a rejected value never
        // reaches these include calls.
        fi.includeInput();
        nodeInput.includeInput();
        return;
    }

    private static void setStructureRestriction(List<Message> mList, StructureInput si, String restrictionType, String[] values) throws IncorrectInputException{
        Map<String, String[]> allValues = new HashMap<String, String[]>();
        // Only values[0] is used, so values needs at least one element; the map holds a single
        // entry keyed by the restriction type.
        allValues.put(restrictionType,new String[] {values[0]});
        try {
            si.setAllValues(allValues);
        } catch (IncorrectInputException e) {
            Message[] msgs = e.getMessages();
            for(Message msg : msgs){
                mList.add(msg);
            }
            throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
        }
        return;
    }
    private static void setTextRestriction(List<Message> mList, TextFieldInput fi, String restrictionType, String[] values) throws IncorrectInputException{
        QBModelConstants.TextSearch sType;       //search condition
        // toSearchType gives null for a type it does not recognise, which becomes an error listing
        // every TextSearch constant.
        sType = QBModelConstants.TextSearch.toSearchType(restrictionType);
         if (sType == null){
            QBModelConstants.TextSearch[] sTypes =  QBModelConstants.TextSearch.values();
            StringBuilder sb = new StringBuilder(200);
            // For restrictionType "abc" the text is "abc: Unknown restriction type. Valid are "
            // followed by each TextSearch constant separated by ", " and a final period; sTypes[0]
            // goes outside the loop so no leading separator appears.
            sb.append(restrictionType).append(": Unknown restriction type. Valid are ").append(sTypes[0]);
            for (int i = 1; i < sTypes.length; i++){
                sb.append(", ").append(sTypes[i]);
            }
            sb.append('.');
            mList.add(new Message(sb.toString(), Message.Level.ERROR, null));
        }
        // Throwing here keeps setSelectedSearchCondition from ever receiving a null search type.
        if (mList.size() > 0){
            throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
        }
        fi.setSelectedSearchCondition(sType, values);
        return;
    }
    /**
     * Lists only fields that both have query input and are included, in the node input's field
     * order; the array is empty when none qualify.
     */
    public String[] getFieldIds(){
        List<String> fieldIds = new ArrayList<String>();
        for (int i = 0; i < nodeInput.getFieldCount(); i++){
            FieldInputInterface field = nodeInput.getFieldInput(i);
            if (field.hasQueryInput() && field.isIncluded()){
                fieldIds.add(field.getFieldId());
            }
        }
        return fieldIds.toArray(new String[fieldIds.size()]);
    }
    public String getRestrictionType(String fieldId){
        // fieldExists always returns true, so this assert checks anything only when assertions are
        // enabled.
        assert fieldExists(fieldId);
        FieldInputInterface field = nodeInput.getFieldInput(fieldId);
        // Fields without query input give null; fields with it are cast to DBFieldInputInterface
        // to read the selected search type.
        if (field.hasQueryInput()){
            return ((DBFieldInputInterface) field).getSelectedSearchTypeText();
        }
        return null;
    }
    public String[] getRestrictionValues(String fieldId){
        assert fieldExists(fieldId);
        FieldInputInterface field = nodeInput.getFieldInput(fieldId);
        if (field.hasQueryInput()){
            return ((DBFieldInputInterface) field).getSelectedSearchValues();
        }
        // An empty array, not null, for fields without query input.
        return new String[0];
    }
    /*
     * Returns the non-empty values of the filter attributes. Note that this method does not
     * look at whether the user included the attributes.
     */
    public Iterator<Map.Entry<String, String>> getRestrictionAttributes(String fieldId){
        assert fieldExists(fieldId);
        FieldInputInterface field = nodeInput.getFieldInput(fieldId);
        // A new HashMap on each call, so the iteration order need not follow the attribute order
        // and removing through the iterator changes only this map.
        Map<String,String> map = new HashMap<String, String>();
        if (!field.hasQueryInput()) {
            return map.entrySet().iterator();
        }

        String[] names = field.getAttributeNames();
        for(int i = 0; i < names.length; i ++){
            String value = field.getAttributeValue(names[i]);
            // Null and empty values are skipped, so only attributes holding text appear.
            if (value == null || value.length() <= 0){
                continue;
            }
            map.put(names[i], value);
        }
        return map.entrySet().iterator();
    }
    /*
     * Returns the fields being restricted by the column set
     */
    FieldInterface[] getIncludedFields(){
        return nodeInput.getIncludedFieldsWithSQLInput();
    }
    /*
     * Returns the summary text for the user entered constraints
     */
    String[] getUserConstraints(){
        return nodeInput.getUserConstraints();
    }

    /**
     * Always returns true so it can sit inside an assert; its own asserts do the null and lookup
     * checks and run only when assertions are enabled.
     */
    private boolean fieldExists(String fieldId){
        assert fieldId != null:"field id is null.";
        FieldInputInterface field = nodeInput.getFieldInput(fieldId);
        assert field != null:fieldId+ ": Not found in node " + nodeInput.getNodeId();
        return true;
    }
    private FieldInputInterface getFieldInput(String fieldId)throws IncorrectInputException{
        FieldInputInterface fi = nodeInput.getFieldInput(fieldId);
        // Unlike fieldExists, this check always runs and names both the field id and the node id
        // in the error.
        if (fi == null){
            String s = fieldId + ": No field found in the node " + nodeInput.getNodeId() + '.';
            throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
        }
        return fi;
    }

    public void setEqualRestriction(String fieldId, String filterVal) throws IncorrectInputException{
        // Sets a LIST search with the single value, then looks the field input up again to adjust
        // its attributes.
        setRestriction(fieldId, QBModelConstants.TextSearch.LIST.toString(), new String[]{filterVal});
        FieldInputInterface fi = getFieldInput(fieldId);
        for(String an : fi.getAttributeNames()){
            // Each attribute name goes through Enum.valueOf, so every name must match an
            // XMLConstants.Attribute constant or IllegalArgumentException is thrown; the loop
            // stops at the first isCaseSensitive match.
            if (XMLConstants.Attribute.isCaseSensitive == Enum.valueOf(XMLConstants.Attribute.class, an)){
                // "n" is stored only when the field offers the isCaseSensitive attribute.
                setRestrictionAttribute(fieldId, XMLConstants.Attribute.isCaseSensitive.toString(), "n");
                break;
            }
        }
        return;
    }

}
