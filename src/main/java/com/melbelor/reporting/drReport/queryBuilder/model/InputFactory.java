package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.reporting.drReport.dataRelationship.FilterField;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.HashMap;
import java.util.Map;

/**
 * InputFactory creates objects of the type Input. InputFactory maintains
 * the relationship between the Field Datatype and the QueryBuilder InputType in
 * order to determine which type of XXFieldInput object must be created for a given
 * Field. 
 */
public final class InputFactory {

	/** The private Constructor. */
	private InputFactory() {
	}
	/*-----------------------------------------------------------------------*/

	/**
	 * INPUT_REFERENCE creates the correspondence between 
	 * Datatype and Input field types. <br>
	 */
	public static final Map<XMLConstants.Datatype, QBModelConstants.InputType> INPUT_REFERENCE =
				new HashMap<XMLConstants.Datatype, QBModelConstants.InputType>();
	static {
		// This map also decides which datatypes get an input at all:
		// NodeInput.createFieldInputList skips fields whose datatype has no entry here. FLOAT,
		// INTEGER and ID all map to NUMBER; create() tells ID apart only by setting isID.
		INPUT_REFERENCE.put(XMLConstants.Datatype.DATE, QBModelConstants.InputType.DATE);
		INPUT_REFERENCE.put(XMLConstants.Datatype.FLOAT, QBModelConstants.InputType.NUMBER);
		INPUT_REFERENCE.put(XMLConstants.Datatype.INTEGER, QBModelConstants.InputType.NUMBER);
		INPUT_REFERENCE.put(XMLConstants.Datatype.ID, QBModelConstants.InputType.NUMBER);
		INPUT_REFERENCE.put(XMLConstants.Datatype.STRING, QBModelConstants.InputType.STRING);
		INPUT_REFERENCE.put(XMLConstants.Datatype.STRUCTSEARCH, QBModelConstants.InputType.STRUCTURE);
		INPUT_REFERENCE.put(XMLConstants.Datatype.FILTER, QBModelConstants.InputType.FILTER);
	}

	/*-----------------------------------------------------------------------*/

	/**
	 * create a new object of a type that extends AbstractFieldInput depending on the Field datatype. 
	 * This method allows to create an object if the Field object is known, ie from the FieldTable
	 * or NodeInput FieldInput list.
	 * @param field a Field object
	 * @return a new AbstractFieldInput object
	 */
	public static FieldInputInterface create(FieldInterface field) {
		XMLConstants.Datatype type = field.getDatatype();
		// This check runs only with assertions enabled. Without them, an unmapped datatype reaches
		// the final else and null is returned, provided the field passes the DBField cast.
		assert INPUT_REFERENCE.get(type) != null :
		   "The field '" + field.getMyTreeNodeId() + '.' + field.getFieldId() + "': No input type exists for the " + type + " datatype." ;

		// FILTER is tested before the DBField cast because a filter field is a FilterField. Every
		// other datatype must arrive as a DBField, or the cast throws ClassCastException.
		if (type == XMLConstants.Datatype.FILTER) {
			return new FilterInput((FilterField) field);
		}
		DBField dbField = (DBField) field;
		if (type == XMLConstants.Datatype.DATE)
			return (new DateInput(dbField));
		else if (type == XMLConstants.Datatype.FLOAT || type == XMLConstants.Datatype.INTEGER)
			return (new NumberInput(dbField));
		else if (type == XMLConstants.Datatype.ID) {
			// ID uses the same NumberInput as FLOAT and INTEGER. The isID flag then limits
			// accepted search values to integers.
			NumberInput nc = new NumberInput(dbField);
			nc.setIsID(true);
			return (nc);
		}
		else if (type == XMLConstants.Datatype.STRING)
			return (new StringInput(dbField));
		else if (type == XMLConstants.Datatype.STRUCTSEARCH)
			return (StructureInput.create(dbField));
		else
			return null;
	}

	/**
	 * create a new object of a type that extends AbstractFieldInput depending on the Field datatype. 
	 * Creates an object if the Field object is not known. If it does not exist an 
	 * IncorrectInputException is thrown. 
	 * @param nodeId the Node's id from which the Field belongs to.
	 * @param fieldId this Field id
	 * @param tree the Tree object contains the database Node and Field definitions
	 * @return a new AbstractFieldInput object of a type depending on the Field datatype. 
	 * Throws an IncorrectInputException if the field does not exist.
	 */
	public static FieldInputInterface create(String nodeId, String fieldId, Tree tree) throws IncorrectInputException {
		// The lookup is for SEARCH usage. A null result becomes an IncorrectInputException here,
		// instead of reaching create(field), where field.getDatatype() would throw a
		// NullPointerException.
		FieldInterface field = tree.getField(nodeId, fieldId, XMLConstants.Usage.SEARCH);
		if (field == null) {
			String s = nodeId + '.' + fieldId + " does not exist in tree " + tree.getTreeId() + ".";
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
		}
		return create(field);
	}

	/**
	 * create a new object of type NodeInput.
	 * This method allowd to create an object if the DRNode object is not known. If it does not exist, an 
	 * IncorrectInputException is thrown. 
	 * @param drNodeId a DRNode id
	 * @param tree the Tree object contains the database Node and Field definitions
	 * @param user is the User object for whom the NodeInput shall be created
	 * @return a new NodeInput object
	 */
	public static NodeInput create(String drNodeId, Tree tree, User user) throws IncorrectInputException {
		// An unknown node id becomes an IncorrectInputException instead of a NodeInput built on a
		// null node.
		TreeNode node = tree.getNode(drNodeId);
		if (node == null) {
			String s = drNodeId + " does not exist in tree " + tree.getTreeId() + ".";
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
		}
		return new NodeInput(node, user);
	}

	/**
	 * create a new object of type NodeInput.
	 * @param drNode a DRNode object
	 * @param user is the User object for whom the NodeInput shall be created
	 * @return a new NodeInput object
	 */
	public static NodeInput create(TreeNode drNode, User user) {
		return new NodeInput(drNode, user);
	}

	/**
	 * create a new object of type NodeInput.
	 * @param drNode a DRNode object
	 * @param user is the User object for whom the NodeInput shall be created
	 * @param excludeFilterInputs if true exclude all FilterInputs from fieldInputs 
	 * @return a new NodeInput object
	 */
	public static NodeInput create(TreeNode drNode, User user, boolean excludeFilterInputs) {
		return new NodeInput(drNode, user, excludeFilterInputs);
	}
}
