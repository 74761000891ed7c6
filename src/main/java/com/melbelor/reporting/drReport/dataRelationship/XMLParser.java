/*
 * Reads the XML configuration files that describe a data-relationship graph and a tree that is
 * built over it. parseGraphElement gathers every node template into a map keyed by template id and
 * then parses the graph nodes. A templated node is expanded either from explicit parameters or
 * from one node per row of an SQL query. parseTreeElement needs a Graph that is already parsed,
 * because its tree nodes look up graph nodes by id or by group. Package-level helpers parse
 * tables, neighbors, fields and privileges, and tidy SQL text. Input errors travel as
 * IncorrectInputException carrying Message objects, which are re-tagged with the node id or field
 * name on the way up.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.io.XMLUtil;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class XMLParser {
    /**
     * The private constructor means the class is used only through its static methods.
     */
    private XMLParser() {}
    
    public static Graph parseGraphElement(String xmlFilename)
    throws IncorrectInputException
    {
        File xmlFile = IOUtil.getConfigFile(xmlFilename, Settings.AEREA_ConfigDir, true);
        // If the file does not exist this returns the current time, so a missing file counts as
        // just modified.
        long graphModTime = getModificationTime(xmlFile);
        Element root = XMLUtil.getRootElement(xmlFile, true);
        String id = root.getAttributeValue("id");
        String name = root.getAttributeValue("name");
        List<NodeInterface> nodeList = new ArrayList<NodeInterface>();
        Map<String, NodeTemplate> tMap = new HashMap<String, NodeTemplate>();
        // Templates are read before any nodes because paramNode elements resolve their template
        // through tMap.
        Iterator<?> templateIt = root.getChildren("templates").iterator();
        while (templateIt.hasNext()) {
            Element templatesEle = (Element)templateIt.next();
            NodeTemplate[] templates = XMLParser.parseTemplatesElement(templatesEle);
            for (int i=0; i < templates.length; i++) {
                // Templates from every templates block share one map, so a repeated template id
                // keeps the one read last.
                tMap.put(templates[i].getTemplateId(), templates[i]);
            }
        }
        // Within each nodes block, plain nodes come before the nodes expanded from templates.
        Iterator<?> nodesIterator = root.getChildren("nodes").iterator();
        while (nodesIterator.hasNext()) {
            Element nodesEle = (Element)nodesIterator.next();
            GraphNode[] gNodes = XMLParser.parseGraphNodesElement(nodesEle, tMap);
            for (int i=0; i < gNodes.length; i++) {
                nodeList.add(gNodes[i]);
            }
        }
        NodeInterface[] nodes = nodeList.toArray(new NodeInterface[nodeList.size()]);
        return Graph.createGraph(id, name, nodes, graphModTime);
    }
    
    public static Tree parseTreeElement(String xmlFilename, Graph graph) 
    throws IncorrectInputException
    {
        File xmlFile = IOUtil.getConfigFile(xmlFilename, Settings.AEREA_ConfigDir, true);
        // A missing tree file raises an Error rather than IncorrectInputException, so callers that
        // catch only the checked exception will not see it.
        if (xmlFile == IOUtil.NONExistingFile) {
            throw new Error("Could not find: "+xmlFilename);
        }
        long modificationTime = XMLParser.getModificationTime(xmlFile);
        // The tree's time is the later of its own file and the graph. For example, a tree file at
        // 1000 and a graph at 2000 give 2000.
        modificationTime = Math.max(modificationTime, graph.getModificationTime());
        Element root = XMLUtil.getRootElement(xmlFile, true);
        String id = root.getAttributeValue("id");
        String name = root.getAttributeValue("name");
        String url = root.getAttributeValue("url");
        String[] privileges = XMLParser.parsePrivileges(root);
        // Nested folders and nodes are flattened into a single list. Any hierarchy is carried only
        // by each node's parent id.
        List<TreeNode> nList =
            XMLParser.parseTreeFolderElement(root.getChild("structure"), graph);
        TreeNode[] nodes = nList.toArray(new TreeNode[nList.size()]);
        HitLevel[] hLevels = XMLParser.parseHitsElement(root.getChild("hitLevels"));
        return Tree.createTree(root, id, name, url, privileges, nodes, hLevels, modificationTime);
    }
    
    private static HitLevel[] parseHitsElement(Element hitsEle)
    throws IncorrectInputException
    {
        List<HitLevel> hList = new ArrayList<HitLevel>();
        List<?> list = hitsEle.getChildren("hitLevel");
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            Element hitEle = (Element)it.next();
            String index = hitEle.getAttributeValue("index");
            String nodeId = hitEle.getAttributeValue("node");
            String name = hitEle.getAttributeValue("name");
            String selected = hitEle.getAttributeValue("selected");
            boolean isDefault = false;
            // Only the exact lowercase value "y" marks the default level. "Y", any other value, or
            // no attribute gives false.
            if ("y".equals(selected)) {
                isDefault = true;
            }
            HitLevel hLevel =
                HitLevel.createHitLevel(index, nodeId, name, isDefault);
            hList.add(hLevel);
        }
        return hList.toArray(new HitLevel[hList.size()]);
    }

    private static NodeTemplate[] parseTemplatesElement(Element templatesElement)
    throws IncorrectInputException
    {
        // Templates are built in document order. Each template element is handed whole to
        // NodeTemplate.createNodeTemplate.
        List<?> tList = templatesElement.getChildren("template");
        Iterator<?> templateIt = tList.iterator();
        ArrayList<NodeTemplate> metaTemplates = new ArrayList<NodeTemplate>(tList.size());
        while (templateIt.hasNext()) {
            Element templateEle = (Element)templateIt.next();
            metaTemplates.add(NodeTemplate.createNodeTemplate(templateEle));
        }
        return metaTemplates.toArray(new NodeTemplate[metaTemplates.size()]);
    }

    private static GraphNode[] parseGraphNodesElement(Element nodesElement, Map<String,NodeTemplate> templateMap)
    throws IncorrectInputException
    {
        List<GraphNode> nodes = new ArrayList<GraphNode>();
        List<?> nList = nodesElement.getChildren("node");
        // Nodes defined individually
        if (nList != null && nList.size() > 0) {
            for (Iterator<?> it = nList.iterator(); it.hasNext(); ) {
                Element nodeEle = (Element) it.next();
                nodes.add(XMLParser.parseGraphNodeElement(nodeEle));
            }
        }
        // Nodes defined based on template
        nList = nodesElement.getChildren("paramNode");
        if (nList != null && nList.size() > 0) {
            for (Iterator<?> it = nList.iterator(); it.hasNext(); ) {
                Element nodeEle = (Element) it.next();
                String tid = nodeEle.getAttributeValue("template");
                NodeTemplate template = templateMap.get(tid);
                // An unknown or absent template attribute stops the whole parse. The message
                // starts with the id, which is "null" when the attribute is missing.
                if (template == null) {
                    String s = tid + ": No template with this id.";
                    throw new IncorrectInputException(
                        new Message(s, Message.Level.ERROR, "template"));
                }
                // A single paramNode can expand into zero, one or many graph nodes, depending on
                // the parameter mode the template overload chooses.
                GraphNode[] nodeEnums = parseGraphNodeElement(nodeEle, template);
                for (int i=0; i < nodeEnums.length; i++) {
                    nodes.add(nodeEnums[i]);
                }
            }
        }
        return nodes.toArray(new GraphNode[nodes.size()]);
    }

    private static GraphNode parseGraphNodeElement(Element nodeElement)
    throws IncorrectInputException
    {
        // nodeId is declared outside the try block so the catch block can attach it to error
        // messages even when parsing failed early.
        String nodeId = null;
        try {
            nodeId = nodeElement.getAttributeValue("id");
            String nodeName = nodeElement.getAttributeValue("name");
            String nodeKey = nodeElement.getAttributeValue("primaryKey");
            String groupId = nodeElement.getAttributeValue("groupId");
            // Deprecation needs the exact value "y". Anything else, including a missing attribute,
            // means not deprecated.
            boolean isDeprecated = "y".equals(nodeElement.getAttributeValue("isDeprecated"));

            Element tablesEle = nodeElement.getChild("tables");
            Table[] tables = parseTablesElement(tablesEle);
            Element neighborsEle = nodeElement.getChild("neighbors");
            Neighbor[] neighbors = parseNeighborsElement(neighborsEle);
            Element fieldsEle = nodeElement.getChild("fields");
            FieldInterface[] fields = parseFieldsElement(fieldsEle);
            String[] privileges = XMLParser.parsePrivileges(nodeElement);
            return GraphNode.createGraphNode(
                groupId, nodeId, nodeName, nodeKey, isDeprecated, neighbors, tables, fields, privileges);
        } catch (IncorrectInputException e) {
            // Structured messages each get " NodeId=<id>" appended. Otherwise the exception text
            // itself is wrapped in one new ERROR message carrying the same suffix.
            Message[] msgs = e.getMessages();
            if (msgs != null) {
                msgs = XMLParser.addNodeId(nodeId, msgs);
                throw new IncorrectInputException(msgs, e);
            } else {
                Message msg = new Message(
                    e.getMessage() + ": NodeId="+nodeId, Message.Level.ERROR, e);
                throw new IncorrectInputException(msg, e);
            }
        }
    }
    
    private static GraphNode[] parseGraphNodeElement(Element nodeElement, NodeTemplate template)
    throws IncorrectInputException
    {
        // There are two modes. A params child gives one node from literal name/value pairs.
        // Without one, an sql child must supply rows, and each row becomes a node.
        if (template == null) {
            String s = "Missing template information for setting parameter values.";
            Message m = new Message(s, Message.Level.ERROR, "node");
            throw new IncorrectInputException(m);
        }
        String groupId = nodeElement.getAttributeValue("groupId");
        String[] priviledge = parsePrivileges(nodeElement);
        Map<String,String> pMap = new HashMap<String,String>();
        Element paramsEle = nodeElement.getChild("params");
        if (paramsEle != null) {
            for (Iterator<Element> it = paramsEle.getChildren("param").iterator(); it.hasNext();) {
                Element paramEle = it.next();
                String pName = paramEle.getAttributeValue("name");
                String pVal = paramEle.getAttributeValue("value");
                // A param with no value attribute gets the empty string, so the template always
                // receives a non-null value.
                if (pVal == null) {
                    pVal = "";
                }
                // The assert runs only when assertions are enabled. Otherwise a nameless param is
                // stored under a null key in the HashMap.
                assert pName != null :
                    String.format("Parameter with empty name in: %s %s", groupId, template.getTemplateId());
                pMap.put(pName, pVal);
            }
            GraphNode node = template.createNode(groupId, priviledge, pMap);
            return new GraphNode[] { node };
        } else {
            List<GraphNode> nodes = new ArrayList<GraphNode>();
            Element sqlEle = nodeElement.getChild("sql");
            if (sqlEle == null) {
                String s = "Missing parameter value setting.";
                Message m = new Message(s, Message.Level.ERROR, "paramNode");
                throw new IncorrectInputException(m);
            }
            String params = sqlEle.getAttributeValue("params");
            // Parameter names must be separated by single spaces. For example, "a  b" splits into
            // "a", "" and "b", which is three names.
            String[] names = params.split(" ");
            // The SQL text is normalized before the statement is created, so indentation and blank
            // edges from the XML do not reach the query.
            String sqlTxt = XMLParser.normalizeSql(sqlEle.getText()).intern();
            SQLStatement sql = SQLStatement.createStatement(sqlTxt, null, null);
            Selecter selecter = Selecter.factory(sql);
            try {
                selecter.select();
                int maxTemplateInstances = Integer.MAX_VALUE;  // unlimited
                // The MAX_TEMPLATE_NODE_INSTANCE system property caps rows per paramNode. A
                // non-numeric value throws NumberFormatException from parseInt.
                if (System.getProperty("MAX_TEMPLATE_NODE_INSTANCE") != null) { // can be overriden
                    maxTemplateInstances = Integer.parseInt(System.getProperty("MAX_TEMPLATE_NODE_INSTANCE"));
                    System.err.println(String.format("Restricting paramNode %s to %d instances\n", groupId, maxTemplateInstances));
                }
                // hasNext is tested first, so the counter drops only when a row exists.
                // Post-decrement means a cap of 2 checks 2>0 and 1>0, then stops at 0>0 after two
                // rows. A cap of 0 or less yields no nodes.
                while (selecter.hasNext() && (maxTemplateInstances--) > 0) {
                    Record rec = selecter.next(); 
                    // Every row must have exactly one column per parameter name. For example,
                    // params "a b" with a three-column row throws.
                    if (rec.getNFields() != names.length) {
                        Message m = new Message(
                            "Number of parameter names and values are different:"+nodeElement.getAttributeValue("groupId"),
                            Message.Level.ERROR, "XMLParser.parseGraphNode()");
                        throw new IncorrectInputException(m);
                    }
                    // Columns map to names by position. The same pMap is overwritten for each row
                    // rather than recreated.
                    for (int i=0; i < rec.getNFields(); i++) {
                        pMap.put(names[i], rec.getStrg(i));
                    }
                    GraphNode node = template.createNode(groupId, priviledge, pMap); 
                    nodes.add(node);
                }
            } finally {
                // The selecter is closed even when a row check or node creation throws.
                selecter.close();
            }
            return nodes.toArray(new GraphNode[nodes.size()]);
        }
    }

    private static List<TreeNode> parseTreeFolderElement(Element parentEle, Graph graph)
    throws IncorrectInputException
    {
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        // Contents are gathered in a fixed order: direct nodes with their descendants, then node
        // groups, then sub-folders through recursion. A folder adds no node of its own.
        List<?> list = parentEle.getChildren("node");
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            Element nodeEle = (Element)it.next();
            nodes.addAll(parseTreeNodeElement(nodeEle, graph));
        }
        list = parentEle.getChildren("nodeGroup");
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            Element nGrpEle = (Element)it.next();
            nodes.addAll(parseTreeNodeGroupElement(nGrpEle, graph));
        }
        list = parentEle.getChildren("folder");
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            Element ele = (Element)it.next();
            nodes.addAll(parseTreeFolderElement(ele, graph));
        }
        return nodes;
    }

    private static List<TreeNode> parseTreeNodeElement(Element nodeEle, Graph graph)
    throws IncorrectInputException
    {
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        // The graphNode attribute must name a node that exists in the graph parsed earlier. The
        // assert below checks this only when assertions are on.
        String graphNodeId = nodeEle.getAttributeValue("graphNode");
        String nodeId = nodeEle.getAttributeValue("id");
        String nodeName = nodeEle.getAttributeValue("name");
        String parentId = nodeEle.getAttributeValue("parent");
        Element fieldsEle = nodeEle.getChild("fields");
        FieldInterface[] fields = XMLParser.parseFieldsElement(fieldsEle);
        String[] privileges = parsePrivileges(nodeEle);
        GraphNode gNode = graph.getNode(graphNodeId);
        assert gNode != null : String.format("Node not found: %s", graphNodeId);
        TreeNode treeNode = TreeNode.createTreeNode(
                gNode, nodeId, nodeName, parentId, fields, privileges);
        nodes.add(treeNode);
        // A tree node element can itself contain nodes, node groups and folders. These are parsed
        // as if it were a folder and follow it in the list.
        nodes.addAll(parseTreeFolderElement(nodeEle, graph));
        return nodes;
    }
    
    /**
     * A shared zero-length array used to mean no privileges without allocating a new array.
     */
    private static final String[] NO_STRINGS = new String[0];
    private static List<TreeNode> parseTreeNodeGroupElement(final Element nodeGroupEle, Graph graph)
    throws IncorrectInputException
    {
        List<TreeNode> tnList = new ArrayList<TreeNode>();
        String parentId = nodeGroupEle.getAttributeValue("parent");
        String groupId = nodeGroupEle.getAttributeValue("group");
        String ignoreMissing = nodeGroupEle.getAttributeValue("ignoreEmpty");
        // Every graph node in the group becomes a tree node under the same parent, with null id,
        // name and fields and no privileges.
        GraphNode[] gNodes = graph.getNodes(groupId);
        // The array is sorted in place by node name with String.compareTo, which is
        // case-sensitive. For example, "Zeta" sorts before "alpha".
        Arrays.sort(gNodes, new Comparator<GraphNode>() {
            public int compare(GraphNode gn1, GraphNode gn2) {
                return gn1.getNodeName().compareTo(gn2.getNodeName());
            }
        });
        // An empty group is allowed only when ignoreEmpty is "y" in any case. Even that is
        // enforced only with assertions enabled.
        assert (gNodes.length>0) || "y".equalsIgnoreCase(ignoreMissing):
            "There must be at least one graph node for the node group "+groupId+".\n";
        for (int i=0; i < gNodes.length; i++) {
            tnList.add(TreeNode.createTreeNode(gNodes[i], null, null, parentId, null, NO_STRINGS));
        }
        return tnList;
    }
    
    private static long getModificationTime(File xmlFile) {
        if (xmlFile.exists()) {
            return xmlFile.lastModified();
        } else {
            // A missing file reports the current time, so anything that compares timestamps treats
            // it as newly changed.
            return System.currentTimeMillis();
        }
    }

    // package level
    static Table[] parseTablesElement(Element tablesEle)
    throws IncorrectInputException
    {
        // The array is sized to the number of table children and filled in document order. tSql is
        // the text of an sql child, or null when there is none.
        List<?> tList = tablesEle.getChildren("table");
        Table[] tables = new Table[tList.size()];
        Iterator<?> tableIt = tList.iterator();
        int tIdx = 0;
        while (tableIt.hasNext()) {
            Element tableEle = (Element)tableIt.next();
            String tSql = tableEle.getChildText("sql");
            String alias = tableEle.getAttributeValue("alias");
            String name = tableEle.getAttributeValue("name");
            String required = tableEle.getAttributeValue("required");
            // parseJoins returns null when the table has no join child, and parseConstraints
            // returns null when there are no constraints.
            TableJoin join = XMLParser.parseJoins(tableEle);
            Constraint[] constraints = XMLParser.parseConstraints(tableEle);
            tables[tIdx] = Table.createTable(alias, name, required, join, constraints, tSql);
            tIdx++;
        }
        return tables;
    }

    // package level
    static Neighbor[] parseNeighborsElement(Element neighborsElement)
    throws IncorrectInputException
    {
        List<?> nList = neighborsElement.getChildren("neighbor");
        Neighbor[] neighbors = new Neighbor[nList.size()];
        Iterator<?> neighborIt = nList.iterator();
        int i = 0;
        while (neighborIt.hasNext()) {
            Element neighborEle = (Element)neighborIt.next();
            // The node and cardinality attributes are trimmed. The relationship attribute is
            // passed through untouched.
            String nodeId = neighborEle.getAttributeValue("node").trim();
            String cardinality = neighborEle.getAttributeValue("cardinality").trim();
            String relationship = neighborEle.getAttributeValue("relationship");
            String[] tAlias = parseAddTables(neighborEle);
            String s = neighborEle.getAttributeValue("bypassedNodes");
            String[] bypassedNodes = null;
            if (s != null) {
                // bypassedNodes stays null when the attribute is absent. Otherwise it is trimmed
                // and split on single spaces, so "a b" gives two ids.
                bypassedNodes = s.trim().split(" ");
            }
            neighbors[i] = Neighbor.createNeighbor(nodeId, cardinality, relationship, tAlias, bypassedNodes);
            i++;
        }
        return neighbors;
    }

    // package level
    static FieldInterface[] parseFieldsElement(Element fieldsElement)
    throws IncorrectInputException
    {
        // A missing fields element yields null, not an empty array. Callers such as
        // createGraphNode and createTreeNode receive that null.
        if (fieldsElement == null) {
            return null;
        }
        List<?> fList = fieldsElement.getChildren("field");
        FieldInterface[] fields = new FieldInterface[fList.size()];
        Iterator<?> fieldIt = fList.iterator();
        int i = 0;
        while (fieldIt.hasNext()) {
            Element fieldEle = (Element)fieldIt.next();
            FieldInterface field = XMLParser.parseFieldElement(fieldEle);
            // A null field leaves its slot null. The index still advances, so each slot matches
            // the position of its field element.
            if (field != null) {
                fields[i] = field;
            }
            i++;
        }
        return fields;
    }

    // package level
    static FieldInterface parseFieldElement(Element fieldEle)
    throws IncorrectInputException
    {
        // Problems are collected here instead of thrown at once, so resource errors and an invalid
        // type are reported together.
        List<Message> mList = new ArrayList<Message>();
        String fId    = fieldEle.getAttributeValue("id");
        String fName  = fieldEle.getAttributeValue("name");
        String fType  = fieldEle.getAttributeValue("type");
        String fOrder = fieldEle.getAttributeValue("fieldPosition");
        String fPrimary = fieldEle.getAttributeValue("defaultActive");
        if (fOrder == null) {
            // A missing fieldPosition becomes the empty string before it is handed to either
            // factory.
            fOrder = "";
        }
        String[] privileges = XMLParser.parsePrivileges(fieldEle);
        String[] columns = XMLParser.parseColumns(fieldEle);
        String[] tAlias = XMLParser.parseAddTables(fieldEle);
        Element filterEle = fieldEle.getChild("filterEngine");
        String filterId = null;
        if (filterEle!=null) {
            filterId = filterEle.getAttributeValue("name");
        }
        List<NameValuePair<String,String>> fopts =
            XMLParser.parseFilterOptions(fieldEle);
        String fLabel = fieldEle.getAttributeValue("label");
        String[] exclUsages = XMLParser.parseExcludeUsages(fieldEle);
        FieldAttribute[] attributes = parseAttributes(fieldEle);
        Resource[] resources = null;
        try {
            resources = XMLParser.parseResources(fieldEle);
        } catch (IncorrectInputException e) {
            Message[] msgs = e.getMessages();
            for (Message msg : msgs) {
                // Each resource message is prefixed with the field name in brackets, keeping its
                // level and reference.
                String s = "["+fName+"] "+msg.getText();
                mList.add(new Message(s, msg.getLevel(), msg.getReference()));
            }
        }
        // check for no-field types
        XMLConstants.Datatype datatype = XMLConstants.Datatype.toDatatype(fType);
        // The type is validated only when the parent element has no metaDataQuery child. An
        // unrecognised type gives a null datatype and an ERROR message.
        if (fieldEle.getParentElement().getChild("metaDataQuery") == null) {
            if (datatype == null) {
                String s = "["+fName+"] "+fType+": Not a valid field type.";
                mList.add(new Message(s, Message.Level.ERROR, fieldEle));
            }
        }
        // returns
        if (XMLConstants.Datatype.FILTER.toString().toLowerCase().equals(fType)) {
            return FilterField.createFilterField(fId, fName, fOrder, fPrimary,
                    columns, tAlias, attributes, privileges, filterId, fopts);
        } else {
            // Every collected message is thrown together in one exception.
            if (mList.size() > 0) {
                Message[] msgs = mList.toArray(new Message[mList.size()]);
                throw new IncorrectInputException(msgs);
            }
            Element seEle = fieldEle.getChild("searchEngine");
            String seName = null;
            if (seEle != null) {
                // The search engine is optional. seName stays null when there is no searchEngine
                // child.
                seName = seEle.getAttributeValue("className");
            }
            return DBField.createField(fId, fName, fLabel, fType,
                    fOrder, fPrimary, resources, columns, tAlias, attributes, exclUsages, privileges, seName);
        }
    }

    private static List<NameValuePair<String,String>> parseFilterOptions(Element ele)
    {
        List<?> list = ele.getChildren("option");
        // No option children yields null rather than an empty list.
        if (list == null || list.size() == 0) {
            return null;
        }
        List<NameValuePair<String,String>> optList =
            new ArrayList<NameValuePair<String,String>>();
        Iterator<?> it = list.iterator();
        while (it.hasNext()) {
            Element option = (Element)it.next();
            String name = option.getAttributeValue("name");
            String val = option.getAttributeValue("value");
            NameValuePair<String, String> nvp = NameValuePair.create(name, val);
            optList.add(nvp);
        }
        return optList;
    }

    private static String[] parseAddTables(Element ele)
    {
        String[] tAlias = null;
        List<?> list = ele.getChildren("addTable");
        // No addTable children yields null. Otherwise the aliases come back in document order, and
        // a missing alias attribute leaves a null entry.
        if (list!=null && list.size()>0) {
            tAlias = new String[list.size()];
            Iterator<?> it = list.iterator();
            int j = 0;
            while(it.hasNext()) {
                Element aliasEle = (Element)it.next();
                tAlias[j] = aliasEle.getAttributeValue("alias");
                j++;
            }
        }
        return tAlias;
    }

    // package level
    static String[] parsePrivileges(final Element ele)
    {
        // This never returns null. Both a null element and one with no privilege children give the
        // shared empty array.
        if (ele == null) {
            return NO_STRINGS;
        }
        String[] privileges = NO_STRINGS;
        List<?> pList = ele.getChildren("privilege");
        if (pList != null && pList.size() > 0) {
            privileges = new String[pList.size()];
            Iterator<?> privilegeIt = pList.iterator();
            int j = 0;
            while(privilegeIt.hasNext()) {
                Element e = (Element)privilegeIt.next();
                privileges[j] = e.getAttributeValue("name");
                j++;
            }
        }
        return privileges;
    }

    private static Resource[] parseResources(Element fieldEle)
    throws IncorrectInputException
    {
        List<?> list = fieldEle.getChildren("resource");
        // No resource children yields null. An exception from Resource.create propagates to
        // parseFieldElement, which turns its messages into field-tagged ones.
        if (list.size() == 0) {
            return null;
        }
        Resource[] resources = new Resource[list.size()];
        Iterator<?> resIt = list.iterator();
        int j = 0;
        while(resIt.hasNext()) {
            resources[j] = Resource.create((Element)resIt.next());
            j++;
        }
        return resources;
    }

    private static String[] parseColumns(Element fieldEle)
    {
        String[] columns = null;
        List<?> list = fieldEle.getChildren("column");
        if (list!=null && list.size()>0) {
            columns = new String[list.size()];
            Iterator<?> colIt = list.iterator();
            int j = 0;
            while(colIt.hasNext()) {
                Element colEle = (Element)colIt.next();
                // The sql attribute takes precedence. Without it, the trimmed text of an sql child
                // is used, and if neither exists the entry is null.
                columns[j] = colEle.getAttributeValue("sql");
                if (columns[j] == null) {
                    columns[j] = colEle.getChildTextTrim("sql");
                }
                j++;
            }
        }
        return columns;
    }

    private static FieldAttribute[] parseAttributes(Element fieldEle)
    throws IncorrectInputException
    {
        FieldAttribute[] attributes = null;
        List<?> list = fieldEle.getChildren("attribute");
        // JDOM's getChildren returns an empty list rather than null, so a field without attributes
        // gets an empty array here, not null.
        if (list != null) {
            attributes = new FieldAttribute[list.size()];
            Iterator<?> attrIt = list.iterator();
            int j = 0;
            while(attrIt.hasNext()) {
                Element attrEle = (Element)attrIt.next();
                String name = attrEle.getAttributeValue("name");
                String val1 = attrEle.getAttributeValue("value");
                String val2 = attrEle.getAttributeValue("value2");
                String[] values;
                // value2 is optional. The attribute gets one value, or two when value2 is present.
                if (val2 == null) {
                    values = new String[] { val1 };
                } else {
                    values = new String[] { val1, val2 };
                }
                attributes[j] = FieldAttribute.createFieldAttribute(name, values);
                j++;
            }
        }
        return attributes;
    }

    private static TableJoin parseJoins(Element tableEle)
    throws IncorrectInputException
    {
        // The join's table source is the inline SQL text when present, otherwise the table name.
        String table = tableEle.getChildText("sql");
        if (table == null) {
            table = tableEle.getAttributeValue("name");
        }
        String tableAlias = tableEle.getAttributeValue("alias");
        Element joinEle = tableEle.getChild("join");
        // A table without a join child has no TableJoin. Only the join's type and on attributes
        // are read.
        if (joinEle == null) {
            return null;
        }
        String jType = joinEle.getAttributeValue("type");
        String jOn = joinEle.getAttributeValue("on");
        TableJoin join =
            TableJoin.createTableJoin(table, tableAlias, jType, jOn);
        return join;
    }

    private static Constraint[] parseConstraints(Element ele)
    throws IncorrectInputException {
        Constraint[] constraints = null;
        List<?> list = ele.getChildren("constraint");
        if (list!=null && list.size()>0) {
            constraints = new Constraint[list.size()];
            Iterator<?> constraintIt = list.iterator();
            int i = 0;
            while(constraintIt.hasNext()) {
                Element cEle = (Element)constraintIt.next();
                String sql = cEle.getAttributeValue("sql");
                // An sql attribute that is missing or empty falls back to the text of an sql child
                // element.
                if (sql == null || sql.length() == 0) {
                    sql = cEle.getChildText("sql");
                }
                String[] exclUsages = XMLParser.parseExcludeUsages(cEle);
                constraints[i] = Constraint.createConstraint(sql, exclUsages);
                i++;
            }
        }
        return constraints;
    }

    private static String[] parseExcludeUsages(Element ele)
    {
        String uList = ele.getAttributeValue("notUse");
        String[] exclUsages = null;
        // notUse is a space-separated list. Without the attribute the result is null.
        if (uList != null) {
            exclUsages = uList.split(" ");
        }
        return exclUsages;
    }
    
    private static Message[] addNodeId(String nodeId, Message[] msgs)
    {
        // New Message objects are built with the same level and reference. For example, "Bad type"
        // for node n1 becomes "Bad type NodeId=n1".
        Message[] newMsgs = new Message[msgs.length];
        for (int i=0; i<msgs.length; i++) {
            Message msg = new Message(
                msgs[i].getText()+" NodeId="+nodeId, msgs[i].getLevel(), msgs[i].getReference());
            newMsgs[i] = msg;
        }
        return newMsgs;
    }

    // package level
    static String normalizeSql(String sqlStr) {
        // Whitespace at the end of each line is stripped first. For example, "FROM t   \n" loses
        // the three spaces.
        sqlStr = TRAILINGBlanksPat.matcher(sqlStr).replaceAll("");
        // Without MULTILINE, this removes only line breaks at the very start of the text.
        sqlStr = LEADINGNewLinePat.matcher(sqlStr).replaceAll("");
        // The first match is at the start of the text, so it captures the first line's
        // indentation. That indentation is then removed from the start of every line. For example,
        // "    SELECT a\n    FROM t" becomes "SELECT a\nFROM t".
        Matcher mat = LEADINGBlanksPat.matcher(sqlStr);
        if (mat.find()) {
            // If the first line has no indentation, the pattern is just "^" and removes nothing.
            Pattern leadingPat = Pattern.compile("^"+mat.group(), 
                    Pattern.MULTILINE);
            sqlStr = leadingPat.matcher(sqlStr).replaceAll("");
        }
        return sqlStr;
    }
    /**
     * With MULTILINE, $ matches before each line terminator, so trailing blanks are removed line
     * by line and not only at the end of the text.
     */
    private final static Pattern TRAILINGBlanksPat =
        Pattern.compile("\\s+?$", 
                Pattern.MULTILINE);
    private final static Pattern LEADINGNewLinePat =
        Pattern.compile("^[\\n\\r]+");
    /**
     * normalizeSql uses only the first match of this pattern, which is the indentation of the
     * first line.
     */
    private final static Pattern LEADINGBlanksPat =
        Pattern.compile("^\\s*", 
                Pattern.MULTILINE);
}
