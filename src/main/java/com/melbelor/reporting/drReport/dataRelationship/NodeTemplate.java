/*
 * Turns a template XML element into node definitions: the constructor reads the declared
 * parameters with their defaults and the templateNode element, whose strings and child objects
 * still contain parameter names. createNode takes a parameter map and fills in defaults. It then
 * substitutes the values everywhere, expands template tables and fields into ordinary ones, sorts
 * the fields by their order key and hands everything to GraphNode.createGraphNode. Errors from
 * that last step are rethrown with a first message naming the node, template and group.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Element;

public class NodeTemplate {

	private final String templateId;
	private final Parameter[] params;

	private String nodeId;
	private String nodeName;
	private String primaryKey;
	/**
	 * Stored as the text "y" or "n" and turned into a boolean only in createNode, after parameter
	 * substitution.
	 */
	private String isDeprecated;

	final ArrayList<Neighbor> neighbors = new ArrayList<Neighbor>();
	final ArrayList<Table> tables = new ArrayList<Table>();
	final ArrayList<TemplateTable> templateTables = new ArrayList<TemplateTable>();
	
	final ArrayList<FieldInterface> fields = new ArrayList<FieldInterface>();
	/**
	 * Parallel to fields: the reading position of each plain field, used as its default sort key;
	 * template fields occupy ranges of positions, so the numbers can jump.
	 */
	final ArrayList<Integer> fieldReadIndexes = new ArrayList<Integer>();
	final ArrayList<TemplateField> templateFields = new ArrayList<TemplateField>();
	
	final ArrayList<String> privileges = new ArrayList<String>();

	public static NodeTemplate createNodeTemplate(Element templateEle) throws IncorrectInputException {
		return new NodeTemplate(templateEle);
	}
	
	private NodeTemplate(Element temElement) throws IncorrectInputException  {
		templateId = temElement.getAttributeValue("id");
		
		// The template must contain a params element, since jdom's getChild returns null when it
		// is absent. A param without a default attribute gets a null value, which setDefaultValues
		// reports unless the caller supplies it.
		Element paramsEle = temElement.getChild("params");
		List<?> pList = paramsEle.getChildren("param");
		params = new Parameter[pList.size()];
		
		Iterator<?> paramIt = pList.iterator();
		int j=0;
		while (paramIt.hasNext()) {
			Element paramEle = (Element) paramIt.next();
			params[j] = Parameter.createParameter(paramEle.getAttributeValue("name"), paramEle.getAttributeValue("default"), true);
			j++;
		}
		
		Element nodeEle = temElement.getChild("templateNode");
		parseMetaNode(nodeEle);
	}

	private void parseMetaNode(Element nodeEle) throws IncorrectInputException  {
		nodeId  = nodeEle.getAttributeValue("id");
		nodeName = nodeEle.getAttributeValue("name");
		primaryKey = nodeEle.getAttributeValue("primaryKey");
		isDeprecated = "y".equals(nodeEle.getAttributeValue("isDeprecated"))?"y":"n";
		
		Element neighborsEle = nodeEle.getChild("neighbors");
		neighbors.addAll(Arrays.asList(XMLParser.parseNeighborsElement(neighborsEle)));
		
		Element tablesEle = nodeEle.getChild("tables");
		tables.addAll(Arrays.asList(XMLParser.parseTablesElement(tablesEle)));
		parseTemplateTables(tablesEle);
		
		Element fieldsEle = nodeEle.getChild("fields");
		parseFields(fieldsEle);
		
		privileges.addAll(Arrays.asList(XMLParser.parsePrivileges(nodeEle)));
	}

	private void parseFields(Element fieldsEle) throws IncorrectInputException, NullPointerException {
		int readIdx = 0;
		// A template without a fields element simply has no fields.
		if (fieldsEle == null)
			return;
		
		Iterator<Element> fieldIt = fieldsEle.getChildren().iterator();
		while (fieldIt.hasNext()) {
			Element fieldEle = fieldIt.next();
			
			// Children are read in document order; a template field starting at readIdx reserves
			// positions up to its getMaxReadIndex, e.g. a plain field at 0 followed by a template
			// field whose maximum is 3 makes the next plain field 4.
			if ("field".equals(fieldEle.getName())) {
				FieldInterface fld = XMLParser.parseFieldElement(fieldEle);
				fields.add(fld);

				fieldReadIndexes.add(Integer.valueOf(readIdx++));
			} else if ("templateField".equals(fieldEle.getName())) {
				TemplateField tFld = parseTemplateField(fieldEle, readIdx);

				readIdx = tFld.getMaxReadIndex()+1;
				
				templateFields.add(tFld);
			} else {
				// Any other element name aborts parsing of the whole template.
				throw new IncorrectInputException(new Message(String.format("Unknown element in fields: %s", fieldEle.getName()), Message.Level.ERROR, null));
			}
		}
	}

	private static TemplateField parseTemplateField(Element tFieldEle, int readIdx) throws IncorrectInputException {
		return TemplateField.createTemplateField(tFieldEle, readIdx);
	}

	private void parseTemplateTables(Element tablesEle) throws IncorrectInputException {
		// Only templateTable children are taken here; ordinary tables come from
		// XMLParser.parseTablesElement in parseMetaNode.
		Iterator<Element> ttabIt = tablesEle.getChildren("templateTable").iterator();

		while (ttabIt.hasNext()) {
			Element templTabEle = ttabIt.next();
			
			templateTables.add(TemplateTable.createTemplateTable(templTabEle));
		}
	}

	public GraphNode createNode(String groupId, String[] privRestrictions, Map<String, String> paramMap) throws IncorrectInputException {
		// Replace the ones missing contain the default values
		paramMap = setDefaultValues(paramMap, groupId);
		
		String newNodeId = replaceParam(paramMap, nodeId);
		String newName = replaceParam(paramMap, nodeName);
		String newPKey = replaceParam(paramMap, primaryKey).intern();
		boolean newIsDeprecated = "y".equals(replaceParam(paramMap, isDeprecated))?true:false;
		
		// Neighbors, tables and fields receive compiled patterns of the parameter names together
		// with the merged map.
		Pattern[] pNamePatterns = getParameterPatterns(paramMap);

		Neighbor[] newNeighbors = new Neighbor[neighbors.size()]; 
		for (int i=0; i!=neighbors.size(); ++i)
			newNeighbors[i] = neighbors.get(i).replaceParameters(pNamePatterns, paramMap);

		ArrayList<Table> nodeTables = new ArrayList<Table>();
		for (Table tab : tables)
			nodeTables.add(tab.replaceParameters(pNamePatterns, paramMap));
		
		for (TemplateTable tTab : templateTables)
			nodeTables.addAll(tTab.replaceParameters(paramMap));
			
		
		ArrayList<Double> fieldOrderIdx = new ArrayList<Double>();
		ArrayList<FieldInterface> nodeFields = new ArrayList<FieldInterface>();
		for (int i=0; i<fields.size(); ++i) {
			FieldInterface f = fields.get(i);
			
			FieldInterface newField = (FieldInterface) f.replaceParameters(pNamePatterns, paramMap);
			// A field whose name is empty after substitution is dropped, so a parameter set to an
			// empty string can remove a field from the node.
			if (newField.getFieldName().length() > 0) {
				nodeFields.add(newField);
				
				// The sort key is the field's own order text if given, else its read index; it is
				// parsed as a double, so "2.5" places a field between positions 2 and 3, and
				// non-numeric text throws NumberFormatException.
				String fieldOrder = newField.getFieldOrder();
				if (fieldOrder.length() == 0)
					fieldOrder = Integer.toString(fieldReadIndexes.get(i).intValue());
				
				fieldOrderIdx.add(new Double(fieldOrder));
			}
		}
		
		for (int i=0; i<templateFields.size(); ++i) {
			TemplateField tField = templateFields.get(i);

			Collection<? extends FieldInterface> newTFields = tField.replaceParameters(paramMap);
			
			for (FieldInterface newField : newTFields) {
				nodeFields.add(newField);
			
				String fieldOrder = newField.getFieldOrder();
				// Fields produced from one template field without their own order all share that
				// template field's maximum read index as key.
				if (fieldOrder.length() == 0)
					fieldOrder = Integer.toString(tField.getMaxReadIndex());
				
				fieldOrderIdx.add(new Double(fieldOrder));
			}
				
		}
		
		double[] fieldOrder = new double[fieldOrderIdx.size()];
		FieldInterface[] newFields = nodeFields.toArray(new FieldInterface[nodeFields.size()]);
		
		for (int i=0; i!=fieldOrder.length; ++i)
			fieldOrder[i] = fieldOrderIdx.get(i).doubleValue();
		
		// Arrays.sort on objects is stable, so fields that compare equal keep the order in which
		// they were added, plain fields before template fields.
		indexSort(newFields, fieldOrder);
		
		Table[] newTables = nodeTables.toArray(new Table[nodeTables.size()]);

		String[] newPriviledges = privileges.toArray(new String[privileges.size()]);
		
		try {
			return GraphNode.createGraphNode(groupId, newNodeId, newName, newPKey, newIsDeprecated, newNeighbors, newTables, newFields, newPriviledges);
		} catch (IncorrectInputException e ) {
			// The original messages follow a new first message that places the failure, and the
			// original exception stays as the cause.
			ArrayList<Message> msgList = new ArrayList<Message>(Arrays.asList(e.getMessages()));
			msgList.add(0, new Message(String.format("Problem instantiating node '%s' (name='%s') for template '%s' in group='%s':", newNodeId, newName, templateId, groupId), Message.Level.ERROR, templateId));
			throw new IncorrectInputException(msgList.toArray(new Message[msgList.size()]), e);
		}
	}
	
	/**
	 * Works on a copy, so the caller's map is unchanged; caller values take precedence, each
	 * declared parameter missing from the map gets its default, and every parameter with neither
	 * is reported together in one exception.
	 */
	private Map<String, String> setDefaultValues(Map<String, String> paramMap, String groupId) throws IncorrectInputException {
		Map<String, String> newParamMap = new HashMap<String, String>(params.length);
		List<Message> mList = new ArrayList<Message>();
		
		newParamMap.putAll(paramMap);
		
		for (Parameter param : params) {
			if (!newParamMap.containsKey(param.getName())) {
				if (param.getValue()!=null)
					newParamMap.put(param.getName(), param.getValue().intern());
				else {
					String s = param.getName()+": Not set: " + groupId;
					mList.add( new Message(s, Message.Level.ERROR, "params"));
				}
			}
		}

		if (mList.size()>0)
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));

		return newParamMap;
	}

	/**
	 * Repeats full passes of plain-text replacement until a pass changes nothing, so a value that
	 * contains another parameter name is expanded too: with PA mapped to "xPB" and PB to "y", "PA"
	 * ends as "xy" whichever order the entries come in. The result is interned.
	 */
	static String replaceParam(final Map<String, String> paramMap, String val) {
		boolean didReplace;
		
		do {
			didReplace = false;
			for (Map.Entry<String, String> param : paramMap.entrySet()) {
				String newVal = val.replace(param.getKey(), param.getValue());
				if (val != newVal) { // it is intentional reference comparison
					val = newVal;
					didReplace = true;
				}				
			}
		} while (didReplace);
		
		return (val.intern());
	}

	/**
	 * Each parameter name is compiled as a regular expression, so regex metacharacters in a name
	 * keep their regex meaning; array order follows the map's key iteration.
	 */
	static Pattern[] getParameterPatterns(final Map<String, String> paramMap) {
		Pattern[] pNamePatterns = new Pattern[paramMap.size()];
		int i=0;
		for (String pName : paramMap.keySet())
			pNamePatterns[i++] = Pattern.compile(pName);
		
		return pNamePatterns;
	}

	/**
	 * Pairs each field with its key, sorts the pairs, and writes the fields back into the same
	 * array in the new order.
	 */
	private static void indexSort(FieldInterface[] newFields, double[] fieldOrder) {
		assert newFields.length == fieldOrder.length;

		FieldOrder[] sArray = new FieldOrder[newFields.length];
		for (int i=0; i != newFields.length; ++i)
			sArray[i] = new FieldOrder(newFields[i], fieldOrder[i]);

		Arrays.sort(sArray);

		for (int i=0; i != newFields.length; ++i)
			newFields[i] = sArray[i].fld;
	}

	public String getTemplateId() {
		return templateId;
	}

}
