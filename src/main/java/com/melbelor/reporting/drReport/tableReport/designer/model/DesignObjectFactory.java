/*
 * Static factory that turns tree fields into typed column objects and tree nodes into ColumnSet
 * containers. Field-based creation picks a Column subclass from the field's datatype, and
 * DATA_COLUMN_TYPES maps the same eight datatypes to column types. The id-based overloads first
 * look the field or node up in a Tree and report a missing one as IncorrectInputException. The
 * private constructor means the class is never instantiated.
 */
package com.melbelor.reporting.drReport.tableReport.designer.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/*
 * Final class - creates column sets and columns
 */
public final class DesignObjectFactory implements Serializable{

    private static final long serialVersionUID = 1L;

    private DesignObjectFactory(){}
    
    // relationship between the field data types and the column types
    public final static Map<XMLConstants.Datatype,TDModelConstants.ColumnType> DATA_COLUMN_TYPES = new HashMap<XMLConstants.Datatype,TDModelConstants.ColumnType> ();
    static {
        // The eight datatypes here match the branches of create(DBField); that method reads the
        // map only inside an assert, so adding a datatype here alone does not create columns for
        // it.
        DATA_COLUMN_TYPES.put(XMLConstants.Datatype.DATE, TDModelConstants.ColumnType.DATE);
        DATA_COLUMN_TYPES.put(XMLConstants.Datatype.FLOAT, TDModelConstants.ColumnType.FLOAT);
        DATA_COLUMN_TYPES.put(XMLConstants.Datatype.MODIFIERVALUE, TDModelConstants.ColumnType.MODIFIERFLOAT);
        DATA_COLUMN_TYPES.put(XMLConstants.Datatype.INTEGER, TDModelConstants.ColumnType.INTEGER);
        DATA_COLUMN_TYPES.put(XMLConstants.Datatype.ID, TDModelConstants.ColumnType.ID);
        DATA_COLUMN_TYPES.put(XMLConstants.Datatype.STRING, TDModelConstants.ColumnType.STRING);
        DATA_COLUMN_TYPES.put(XMLConstants.Datatype.GRAPH, TDModelConstants.ColumnType.GRAPH);
        DATA_COLUMN_TYPES.put(XMLConstants.Datatype.STRUCTDEPICT, TDModelConstants.ColumnType.STRUCTURE);
    } 
    /*
     * Creates column object using the column type derived from the field's data type
     */
    public static ColumnInterface create(DBField field){
        XMLConstants.Datatype type = field.getDatatype();
        // With assertions enabled an unmapped datatype fails here, with a message naming node id,
        // field id and datatype.
        assert DATA_COLUMN_TYPES.get(type) != null:"The field '" + field.getMyTreeNodeId() + '.' + field.getFieldId() +"': No column type exists for the "
            + type + " datatype."; 
        if (type == XMLConstants.Datatype.DATE){
            return new DateColumn(field);
        }else if (type == XMLConstants.Datatype.FLOAT){
            return new FloatColumn(field);
        }else if (type == XMLConstants.Datatype.MODIFIERVALUE){
            return new ModifierFloatColumn(field);
        }else if (type == XMLConstants.Datatype.INTEGER){
            return new IntegerColumn(field);
        }else if (type == XMLConstants.Datatype.ID){
            return new IDColumn(field);
        }else if (type == XMLConstants.Datatype.STRING){
            return new StringColumn(field);
        }else if (type == XMLConstants.Datatype.STRUCTDEPICT){
            return new StructureColumn(field);
        }else if (type == XMLConstants.Datatype.GRAPH){
            return new GraphColumn(field);
        }
        // Reached for any datatype without a branch, so with assertions off the caller gets null.
        return null;
    }

    /**
     * Use this method to create a column objects
     * @param nodeId - tree node id
     * @param fieldId - tree field id
     * @param tree 
     * @return column interface 
     * @throws IncorrectInputException
     */
    public static ColumnInterface create(String nodeId, String fieldId, Tree tree)throws IncorrectInputException{
        // Only fields available for REPORT usage are found.
        FieldInterface field = tree.getField(nodeId, fieldId, XMLConstants.Usage.REPORT);
        if (field == null){
            // For node "n1", field "f2" in tree "t" the message is "n1.f2 does not exist in tree
            // t."
            String s = nodeId + '.' + fieldId + " does not exist in tree " + tree.getTreeId() + '.';
            throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
        }
        // Filter fields are rejected here only under assertions; otherwise the cast below throws
        // ClassCastException for any field that is not a DBField.
        assert !field.isFilter():field.getFieldName() + ": Not a database field.";
        return create((DBField)field);
    }
    /*
     * Use this method to create containers for the user defined columns.
     */
    public static ColumnSet create(String nodeId, Tree tree, User user) throws IncorrectInputException{
        // An unknown node id raises IncorrectInputException instead of passing null on to
        // ColumnSet.
        TreeNode node = tree.getNode(nodeId);
        if (node == null){
            String s = nodeId + " does not exist in tree " + tree.getTreeId() + '.';
            throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
        }
        return new ColumnSet(node, user);
    }
    /**
     * No lookup or null check; the caller supplies the node directly.
     */
    public static ColumnSet create(TreeNode node, User user){
        return new ColumnSet(node, user);
    }

}
