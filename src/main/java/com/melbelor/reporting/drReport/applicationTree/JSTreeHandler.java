/*
 * Serves the tree panel of a report page. outputDefaultPage fills a per-instance HTML template and
 * injects a JavaScript array literal built by walking the tree's XML structure, while handleEvent
 * answers filter requests with JSON. The walk recurses through appendElements, appendElement and
 * appendNode, each returning how many fields it emitted, so empty folders and nodes leave no text
 * behind. Every level filters by the current user's privileges and the current usage. The three
 * hasPrivilege overloads share one rule: an item with no listed privileges is visible; otherwise
 * any one matching privilege is enough.
 */
package com.melbelor.reporting.drReport.applicationTree;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.dataRelationship.FieldInterface;
import com.melbelor.reporting.drReport.dataRelationship.ListValueResource;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.servlet.EventHandler;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

public class JSTreeHandler implements EventHandler<DRReportData> {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared template with the global parameter names and request keys already filled in. The
	 * values eFV, nodeId and fieldId must stay equal to the literals used in handleEvent and
	 * handleFilterByEvent.
	 */
	private static final StringTemplate TEMPLATE;

	static {
		String str = IOUtil.getResource(JSTreeHandler.class, "JSTreeTemplate.html");
		Map<String, String> m = new HashMap<String, String>();
		// Global:
		m.put("#SERVLETContext#", '/' + Settings.SERVLET_CONTEXT);
		m.put("#SERVLETDATA_PNAME#", "_d");
		m.put("#TSTAMP_PNAME#", "_tstamp");
		m.put("#TRANSACT_PNAME#", "_t");
		m.put("#FRAME_PNAME#", "_f");
		m.put("#EVENT_PNAME#", "_e");
		// Specific:
		m.put("#FILTEREventVal#", "eFV");
		m.put("#NODEId_name#", "nodeId");
		m.put("#FILTERVal_name#", "filterVal");
		m.put("#FIELDId_name#", "fieldId");
		// Selects the minified script variant in production.
		m.put("#YUIMode#", Settings.ISProduction?"-min":"");
		TEMPLATE = new StringTemplate(str, m);
	}

	private final StringTemplate template;

	public JSTreeHandler(String appId, String transactId, String formUrl, String event,
			String treeFrameId, String targetFrameId, String targetFrameName) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("#APPId#", appId);
		m.put("#transact_value#", transactId);
		m.put("#FORMActionUrl#", Settings.SERVLET_BASE + '/' + formUrl);
		m.put("#EVENT_value#", event);
		m.put("#TREEFrameId#", treeFrameId);
		m.put("#TARGETFrameId#", targetFrameId);
		m.put("#TARGETFrameName#", targetFrameName);
		// Per-instance placeholders are filled on top of the shared template, so each handler
		// carries its own frame ids, transaction and form action.
		this.template = new StringTemplate(TEMPLATE, m);
	}

	@Override
	public boolean handleEvent(DRReportData data, HttpServletRequest req,
				HttpServletResponse res, String event) throws IOException, MelbelorError {
		// Any event other than the filter event falls back to rendering the full page.
		if ("eFV".equals(event)) {
			return handleFilterByEvent(data, req, res);
		}
		outputDefaultPage(data, res);
		return true;
	}

	/**
	 * Answers with a JSON array. Without fieldId, it lists each auto-filter field of the node that
	 * the user may see, each wrapped in its own one-element array. With fieldId, it lists the
	 * entries of that field's value list. For two visible fields the reply looks like
	 * [[{...}],[{...}]].
	 */
	private static boolean handleFilterByEvent(DRReportData data,
			HttpServletRequest req, HttpServletResponse res) throws IOException {
		String nodeId = req.getParameter("nodeId");
		TreeNode node = data.getTree().getNode(nodeId);
		String filterBy = req.getParameter("fieldId");

		StringBuilder json = new StringBuilder();
		json.append("[");
		if (filterBy == null || filterBy.length() == 0) {
			for (FieldInterface f : node.getFields(data.getCurrentUsage())) {
				if (f.hasAutoFilter() && hasPrivilege(data.getUser(), node) && hasPrivilege(data.getUser(), f)) {
					// style, label, [aeInfo]
					json.append("[{\"styleSuffix\":\"F\", \"html\":\"").append(jsonEncode(f.getFieldName()))
					.append("\", \"aeInfo\":[\"").append(jsonEncode(node.getId()))
					.append("\",\"").append(jsonEncode(f.getFieldId())).append("\"]}],");
				}
			}
		} else if (hasPrivilege(data.getUser(), node)
				&& hasPrivilege(data.getUser(), node.getField(filterBy, data.getCurrentUsage()))) {
			FieldInterface f = node.getField(filterBy, data.getCurrentUsage());
			ListValueResource lofR = f.getListOfValuesResource();
			assert lofR != null;
			// Each value row is read as an id at index 0 and a label at index 1.
			for (String[] v : lofR.fetchListValues()) {
				String id = v[0];
				String label = v[1];
				json.append("{\"html\":\"").append(jsonEncode(label))
				.append("\",\"aeInfo\":[\"").append(jsonEncode(node.getId()))
				.append("\",\"").append(jsonEncode(f.getFieldId())).append("\",\"").append(jsonEncode(id))
				.append("\"]},");
			}
		}
		// Drops the trailing comma after the last entry. A length of 1 means only the opening
		// bracket was written, so there is nothing to drop.
		if (json.length() > 1) {
			json.setLength(json.length() - 1);
		}

		json.append(']');

		res.setContentType("application/json");
		ServletOutputStream out = res.getOutputStream();
		out.print(json.toString());
		out.close();
		return true;
	}

	private static String jsonEncode(String fieldName) {
		// Backslashes are doubled before quotes are escaped; otherwise the backslash added for a
		// quote would be doubled too. For example, a"b becomes a\"b.
		return fieldName.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String jsEncode(String text) {
		// Uses the same scheme as jsonEncode but escapes single quotes, because the tree literal
		// uses single-quoted strings.
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public void outputDefaultPage(DRReportData data, HttpServletResponse res) throws IOException, MelbelorError {
		Tree tree = data.getTree();
		// The returned tree is not used. The call throws NoSuchDRTreeError or
		// MissingPrivilegeError when the id is unknown or the user lacks the tree's privilege,
		// which stops output before anything is written.
		DRTreeKeeper.getDRTree(tree.getTreeId(), data.getUser().getPrivilegeNames());

		// Lets the browser cache the page for 7200 seconds, two hours.
		res.setHeader("Cache-Control", "max-age=7200");
		Element xmlRoot = tree.getXMLRoot();
		// The template must contain #jsTree# once and, after it, #treeName# once. The page is
		// written as head, tree array, heading, tail.
		String[] html = template.getTemplateText().split("#jsTree#");
		PrintWriter out = res.getWriter();
		XMLConstants.Usage use = data.getCurrentUsage();
		// QB marks search usage; RD marks any other usage.
		html[0] = html[0].replace("#treeType#", use==XMLConstants.Usage.SEARCH?"QB":"RD");
		out.println(html[0]);

		out.print('[');
		StringBuilder treeSb = new StringBuilder(50000);
		appendElements(treeSb, data, xmlRoot.getChild("structure").getChildren());
		out.print(treeSb);
		out.print(']');

		StringBuilder sb = new StringBuilder(500);
		sb.append("<h3>");
		String name = tree.getTreeName();
		String url = tree.getURL();
		// An empty or missing name gives an empty heading.
		if (name != null && name.length() > 0) {
			if (url == null) {
				sb.append(name);
			} else {
				sb.append("<a href='").append(url).append("' target='new'>").append(name).append("</a>");
			}
		}
		sb.append("</h3>");
		html = html[1].split("#treeName#");
		out.println(html[0]);
		out.println(sb.toString());
		out.println(html[1]);
		out.close();
	}

	/**
	 * Emits the visible elements of a list, separated by commas, and returns their total field
	 * count. Elements that contribute no fields add nothing, and the separator written after the
	 * last contributing element is cut off at its comma.
	 */
	private int appendElements(StringBuilder sb, DRReportData data, List<Element> ele) {
		int nFields = 0;
		for (int i=0; i<ele.size(); i++) {
			Element el = ele.get(i);
			if ("privilege".equals(el.getName())) continue; // Privileges are already taken in account
			if (hasPrivilege(data.getUser(), el)) {
				int n = appendElement(sb, data, el);
				if (n > 0) {
					sb.append(",\n");
					nFields += n;
				}
			}
		}
		if (nFields > 0) sb.setLength(sb.lastIndexOf(","));
		return nFields;
	}

	/**
	 * Dispatches on the element name: folder, nodeGroup, or otherwise node.
	 */
	private int appendElement(StringBuilder sb, DRReportData data, Element el) {
		User user = data.getUser();
		int nFields = 0;
		if ("folder".equals(el.getName())) {
			if ("y".equals(el.getAttributeValue("isDeprecated"))) return 0;
			// Children go into a separate buffer, so a folder whose contents are all hidden or
			// empty is left out entirely rather than written as an empty entry. Deprecated folders
			// are skipped before this.
			StringBuilder subSb = new StringBuilder(10000);
			nFields += appendElements(subSb, data, el.getChildren());
			if (nFields > 0) {
				// A folder is written as ['label', child, child...].
				sb.append("\n['");
				sb.append(jsEncode(el.getAttributeValue("label")));
				sb.append("',");
				sb.append(subSb);
				if (sb.charAt(sb.length()-1) == ',') sb.setLength(sb.length()-1);
				sb.append("]\n");
			}
		} else if ("nodeGroup".equals(el.getName())) {
			String grp = el.getAttributeValue("group");
			// Each node of the named group is rendered with the nodeGroup element as its XML, so
			// that element's children and its suppressFolder flag apply to every group node.
			TreeNode[] grpNodes = data.getTree().getGroupNodes(grp);
			for (int i=0; i<grpNodes.length; i++) {
				if (hasPrivilege(user, grpNodes[i])) {
					int n = appendNode(sb, data, grpNodes[i], el);
					if (n > 0) {
						sb.append(",\n");
						nFields += n;
					}
				}
			}
			if (nFields > 0) {
				sb.setLength(sb.lastIndexOf(","));
				sb.append("\n\n");
			}
		} else {
			assert "node".equals(el.getName()) : "Not a node: "+el.getName();
			String nodeId = el.getAttributeValue("id");
			// A node element names its tree node by id or, failing that, by graphNode.
			if (nodeId == null) nodeId = el.getAttributeValue("graphNode");
			TreeNode node = data.getTree().getNode(nodeId);
			if (hasPrivilege(user, node)) {
				nFields += appendNode(sb, data, node, el);
			}
		}
		return nFields;
	}

	/**
	 * Writes a node as [header, optional filter entry, fields..., child elements...] and returns
	 * its field count. With suppressFolder set, the header and brackets are left out, so the
	 * fields and children join the enclosing list. If no fields result, the buffer is reset to its
	 * starting length, which discards a header already written.
	 */
	private int appendNode(StringBuilder sb, DRReportData data, TreeNode node, Element nodeElement) {
		boolean suppressFolder = "y".equals(nodeElement.getAttributeValue("suppressFolder"));

		int nFields = 0;
		int startLength = sb.length();
		if (!suppressFolder) {
			sb.append("[{styleSuffix:'N',html:'").append(jsEncode(node.getNodeName()))
				.append("',aeInfo:['").append(jsonEncode(node.getId())).append("']}, ");
			// The Filtered By entry appears only in report usage, and only for nodes that have an
			// auto-filter field.
			if (XMLConstants.Usage.REPORT == data.getCurrentUsage()
					&& node.hasFieldWithAutoFilter()) {
				sb.append("[{styleSuffix:'F', html:'Filtered By', aeInfo:['")
					.append(jsonEncode(node.getId())).append("']}], ");
			}
		}
		User user = data.getUser();
		FieldInterface[] fields = node.getFields(data.getCurrentUsage());
		for (int i=0; i<fields.length; i++) {
			FieldInterface fld = fields[i];
			if (hasPrivilege(user, fld)) {
				appendField(sb, node.getId(), fld);
				nFields++;
				sb.append(',');
			}
		}
		// Removes the comma after the last field.
		if (nFields > 0) sb.setLength(sb.length()-1);
		if (nodeElement != null) {
			List<Element> children = nodeElement.getChildren();
			if (children != null && children.size() > 0) {
				// The separator is written before it is known whether the children produce
				// anything. When they add no fields, it is removed again.
				if (nFields > 0) sb.append(',');
				int n = appendElements(sb, data, children);
				if (n > 0) {
					nFields += n;
				} else if (nFields > 0) {
					sb.setLength(sb.length()-1);
				}
			}
		}
		if (!suppressFolder) sb.append(']');
		if (nFields == 0) sb.setLength(startLength);
		return nFields;
	}

	private static void appendField(StringBuilder sb, String nodeId,
			FieldInterface fld) {
		sb.append("{html:'").append(jsEncode(fld.getFieldName()))
			.append("',aeInfo:['").append(jsonEncode(nodeId)).append("','")
				.append(jsonEncode(fld.getFieldId())).append("']}");
	}

	/**
	 * Checks the element's privilege children. The element is visible when it has none, or when
	 * the user holds any one of the named privileges. For privileges A and B and a user holding
	 * only B, the loop returns true on B.
	 */
	private static boolean hasPrivilege(User user, Element el) {
		int nPriv = 0;
		List<Element> privs = el.getChildren("privilege");
		for (Element pEl : privs) {
			if (user.hasPrivilege(pEl.getAttributeValue("name"))) {
				return true;
			}
			nPriv++;
		}
		// If Element has no privileges it can be viewed!
		if (nPriv == 0) return true;
		return false;
	}

	private static boolean hasPrivilege(User user, TreeNode node) {
		int nPriv = 0;
		for (String priv : node.getRequiredPrivileges()) {
			if (user.hasPrivilege(priv)) {
				return true;
			}
			nPriv++;
		}
		// If Element has no privileges it can be viewed!
		if (nPriv == 0) return true;
		return false;
	}

	private static boolean hasPrivilege(User user, FieldInterface fld) {
		int nPriv = 0;
		for (String priv : fld.getRequiredPrivileges()) {
			if (user.hasPrivilege(priv)) {
				return true;
			}
			nPriv++;
		}
		// If Element has no privileges it can be viewed!
		if (nPriv == 0) return true;
		return false;
	}
}
