/*
 * Rebuilds a query-builder session from HTTP request parameters, and also writes the current query
 * back out as a parameter string in the same scheme. openURLQuery picks one of two paths. A
 * non-empty "ncs" parameter means the constraints are decoded straight from the request
 * (generateQueryInputs, then generateFieldInputs, then setValues). Otherwise a stored query is
 * found by name, tree and design owner and loaded from the database. Both paths set the tree and
 * hit level on the session data and then resolve a report definition. Problems are recorded as
 * messages on the session data rather than returned.
 */
package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.general.User;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.DAError;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderData;
import com.melbelor.reporting.drReport.queryBuilder.model.FieldInput;
import com.melbelor.reporting.drReport.queryBuilder.model.FieldInputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.FilterInput;
import com.melbelor.reporting.drReport.queryBuilder.model.InputFactory;
import com.melbelor.reporting.drReport.queryBuilder.model.InputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.NodeInput;
import com.melbelor.reporting.drReport.queryBuilder.model.QBModelConstants;
import com.melbelor.reporting.drReport.queryBuilder.model.Query;
import com.melbelor.reporting.drReport.queryBuilder.model.StructureInput;
import com.melbelor.reporting.drReport.queryBuilder.model.TextFieldInput;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class handles the opening of a query from a URL.
 *
 * @pattern State, basic
 */
public class QueryURLHandler implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These parameter names are shared by the parsing and the generating methods, so renaming one
	 * makes URLs generated earlier unreadable.
	 */
	private final static String QRYUrlName = "qn";
	private final static String QRYUrlTree = "_tree";
	private final static String QRYUrlHitNode = "ht";
	private final static String QRYUrlNodeConstraint = "cs";
	private final static String QRYUrlFldConstraint = "cf";
	private final static String QRYUrlNConstraint = "ncs";
	private final static String QRYRprtName = "rn";
	private final static String QRYRprtUser = "ru";
	private final static String QRYGeneratorId = "gid";

	/**
	 * Both statements are run with five arguments (tree id, name, tree id, name, owner); column 0
	 * is the id and column 1 a privilege key, where 0 means no privilege is needed.
	 */
	private final static SQLStatement SELReportId = SQLStatement.createFromLocal(QueryURLHandler.class, "selURLDesign");
	private final static SQLStatement SELQueryId = SQLStatement.createFromLocal(QueryURLHandler.class, "selURLQuery_id");

	/**
	 * Session element key that handleInput clears.
	 */
	public static final String OPEN_URL = "urlOpen";

	/**
	 * Called when the user tries to open an URL query. If URL cannot be parsed
	 * error message are stored into data.
	 *
	 * @param data Session data
	 * @param req HTTP request
	 * @return true if no error occurred while opening, false otherwise.
	 */
	public boolean openURLQuery(HttpServletRequest req, QueryBuilderData data) {
		Query currentQuery = data.getQueryHandler().getQuery();
		if (currentQuery.hasChanges())
			// Not implemented yet
			;

		// A null or empty "ncs" sends the request to the saved-query path, which reads no
		// constraint parameters at all.
		String nConstraints = req.getParameter(QRYUrlNConstraint);
		if (nConstraints != null && nConstraints.length() != 0)
			readQueryFromUrlConstraints(data, req);
		else
			readQueryFromDB(data, req);

		// Counts every ERROR message held by data, including any added before this call, since
		// nothing here clears them.
		return data.getMessages(Message.Level.ERROR).size() == 0;
	}

	private static void readQueryFromDB(QueryBuilderData data, HttpServletRequest req) {
		String queryName = req.getParameter(QRYUrlName);
		String treeId = req.getParameter(QRYUrlTree);
		String hitNodeId = req.getParameter(QRYUrlHitNode);
		String designName = req.getParameter(QRYRprtName);
		String designUser = req.getParameter(QRYRprtUser);
		String generatorId = req.getParameter(QRYGeneratorId);

		String[] userPrivileges = data.getUser().getPrivilegeNames();
		// The tree is fetched for the user's privilege names before anything else, because both
		// the query lookup and the report lookup key on its id.
		Tree tree = DRTreeKeeper.getDRTree(treeId, userPrivileges);
		data.setTree(tree);
		data.setHitLevelIndex(hitNodeId);

		// Design owner defaults to the logged-in user
		String dUsr = data.getUser().getLoginUserid();
		// An empty "ru" value is treated like an absent one, so the logged-in user owns the
		// design.
		if (designUser != null && designUser.length() > 0)
			dUsr = designUser;

		// A result of 0 means no accessible query; getQueryId has already recorded an ERROR, so no
		// connection is opened and no report is resolved.
		long qId = getQueryId(data.getUser(), data, tree, queryName, dUsr);
		if (qId == 0L)
			return;

		// The connection is opened only for openQuery and is handed back to the factory right
		// after.
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		QuerySavingHandler.openQuery(con, data, qId);
		ConnectionFactory.closeConnection(con, true);

		// The report is looked up with the same owner that was used to find the query.
		setReportDefinition(data, tree, generatorId, designName, dUsr);
	}

	/**
	 *
	 * @param data Input/Output session data
	 * @param req HTTP request
	 * @throws DAError if errors occurs with the database
	 */
	private static void readQueryFromUrlConstraints(QueryBuilderData data, HttpServletRequest req) throws DAError {
		String queryName = req.getParameter(QRYUrlName);
		String treeId = req.getParameter(QRYUrlTree);
		String hitNodeId = req.getParameter(QRYUrlHitNode);
		String designName = req.getParameter(QRYRprtName);
		String designUser = req.getParameter(QRYRprtUser);
		String generatorId = req.getParameter(QRYGeneratorId);

		// A missing name becomes an empty string, so the finally block stores "" rather than null
		// as the new name.
		if (queryName == null)
			queryName = "";

		try {
			String[] userPrivileges = data.getUser().getPrivilegeNames();
			Tree tree = DRTreeKeeper.getDRTree(treeId, userPrivileges);
			data.setTree(tree);
			data.setHitLevelIndex(hitNodeId);

			// Add a new Query handler in the Data Object
			long queryId = Integer.parseInt("-1");
			String accessLevelFlag = ReportDefinition.AccessLevel.PRIVATE.getFlag();
			Long privilegeId = null;

			// The inputs are decoded while the constructor arguments are evaluated, so a decoding
			// error is thrown before replaceQuery and the handler keeps its previous query.
			Query newQuery = new Query(tree, queryId, queryName, accessLevelFlag, privilegeId, generateQueryInputs(req, data));

			data.getQueryHandler().replaceQuery(newQuery);
			String dUsr = data.getUser().getLoginUserid();
			if (designUser != null && designUser.length() > 0)
				dUsr = designUser;
			setReportDefinition(data, tree, generatorId, designName, dUsr);
		} catch (MelbelorError e) {
			data.addMessages(e.getMessages());
			// After a failure, the name comes from the query the handler still holds, which is the
			// previous one.
			queryName = data.getQueryHandler().getQueryNameString();
		} finally {
			// Runs on success and failure alike: the old name is cleared, the new name is set and
			// any pending confirmation request is dropped.
			data.setElementValue("old_queryName", null);
			data.setElementValue("new_queryName", queryName);

			data.removeElementValue("requestConfirmation");
		}
	}

	private static long getQueryId(User user, QueryBuilderData data, Tree tree, String queryName, String dUsr)
			throws DAError {
		// Look for the queryId as public query
		Selecter sel = Selecter.factory(SELQueryId);
		// Only the first row whose privilege the user holds is used, so the order of the SQL
		// result decides between several matches.
		sel.select(tree.getTreeId(), queryName, tree.getTreeId(), queryName, dUsr);
		boolean queryFound = false;
		while (sel.hasNext()) {
			Record rec = sel.next();
			long privilege = rec.getLong(1);
			if (privilege == 0L || data.getUser().hasPrivilege(privilege)) {
				long queryId = rec.getLong(0);
				long privilegePk = rec.getLong(1);
				if (privilegePk == 0L || user.hasPrivilege(privilegePk)) {
					// Closed here because the early return skips the close after the loop.
					sel.close();
					return queryId;
				}
			}
		}

		sel.close();
		if (!queryFound) {
			// Reached only when no row passed the privilege test; the ERROR message makes
			// openURLQuery return false.
			String msg = "Unknown public query: " + queryName;

			data.addMessage(new Message(msg, Message.Level.ERROR, null));
		}

		// 0 is the "not found" value that readQueryFromDB checks.
		return 0L;
	}

	private static void setReportDefinition(
		QueryBuilderData data,
		Tree tree,
		String generatorId,
		String designName,
		String designUser)
		throws DAError {
		// set the run design
		Selecter sel = Selecter.factory(SELReportId);
		sel.select(tree.getTreeId(), designName, tree.getTreeId(), designName, designUser);
		boolean reportFound = false;
		// Takes the first row the user may access; break stops further rows from overwriting the
		// report definition.
		while (sel.hasNext()) {
			Record rec = sel.next();
			long privilege = rec.getLong(1);
			if (privilege == 0L || data.getUser().hasPrivilege(privilege)) {
				String reportId = rec.getStrg(0);
				Long privilegePk = rec.getLong(1);
				data.setReportDefinition(generatorId, reportId, privilegePk);
				reportFound = true;
				break;
			}
		}

		// A missing report is printed to standard error and also stored as an ERROR, so
		// openURLQuery returns false even though the query itself was set.
		if (!reportFound) {
			String msg = "Unknown report: " + designName;
			System.err.println(msg);
			data.addMessage(new Message(msg, Message.Level.ERROR, null));
		}

		// Closed after the loop whether or not a row matched.
		sel.close();
	}

	/**
	 * @throws MelbelorError if a problem happens while decoding the URL
	 */
	private static List<InputInterface> generateQueryInputs(HttpServletRequest req, QueryBuilderData data) {
		List<InputInterface> inputs = new ArrayList<InputInterface>(10);

		// Add the field to the query
		Tree tree = data.getSearchFieldTree();

		String tmpStr = req.getParameter(QRYUrlNConstraint);

		// A non-integer or 0 count aborts the whole decode through throwError;
		// readQueryFromUrlConstraints catches it.
		if (!DataFormat.isInteger(tmpStr))
			throwError("Invalid constraint number in URL: " + tmpStr);

		int nConstraint = Integer.parseInt(tmpStr);
		if (nConstraint == 0)
			throwError("Invalid constraint number in URL: " + tmpStr);

		for (int cnstIdx = 0; cnstIdx < nConstraint; cnstIdx++) {
			// Example: cs0=y.2.N1 describes a node constraint with two fields on node N1; its
			// fields are cf0.0 and cf0.1.
			tmpStr = req.getParameter(QRYUrlNodeConstraint + cnstIdx);

			if (tmpStr == null)
				throwError("Empty node constraint: " + cnstIdx);

			// Split the node constraint
			String[] parts = tmpStr.split("\\.");
			if (parts.length != 3
					|| !("n".equals(parts[0]) || "y".equals(parts[0]))
					|| !DataFormat.isInteger(parts[1]))
				throwError("Invalid node constraint: " + tmpStr);

			boolean isNodeConstraint = "y".equals(parts[0]);
			int nFields = Integer.parseInt(parts[1]);
			String nodeId = parts[2];

			NodeInput nInput;
			try {
				// A node the tree no longer has produces only a COMMENT message and its set is
				// skipped, so it does not make openURLQuery fail.
				nInput = InputFactory.create(nodeId, tree, data.getUser());
			} catch (IncorrectInputException e) {
				// The node may no longer exist in the tree
				String s = "Search field set "
						+ nodeId
						+ " is not in use anymore. Save this query now"
						+ " to overwrite the incorrect one stored in the database.";
				data.addMessage(new Message(s, Message.Level.COMMENT, null));
				continue;
			}

			List<FieldInputInterface> fList = generateFieldInputs(req, data, nodeId, cnstIdx, nFields);

			// Empty when nFields is 0 or when every field failed to resolve; the set is then
			// dropped with a WARNING.
			if (fList.size() == 0) {
				data.addMessage(new Message("Unknown node: " + nodeId, Message.Level.WARNING, null));
				continue;
			}

			InputInterface input;

			// With "y", all decoded fields are merged into the node input and the node is
			// included; with "n", only the first field becomes a standalone input and any others
			// are discarded.
			if (isNodeConstraint) {
				for (int i = 0; i < fList.size(); i++) {
					nInput.updateFieldInput(fList.get(i));
				}
				input = nInput;
				input.includeInput();
			} else
				input = fList.get(0);

			inputs.add(input);
		}

		return inputs;
	}

	private static List<FieldInputInterface> generateFieldInputs(
		HttpServletRequest req,
		QueryBuilderData data,
		String nodeId,
		int cnstIdx,
		int nFields) {
		List<FieldInputInterface> inputs = new ArrayList<FieldInputInterface>(nFields);

		// For cnstIdx 0 the prefix is "cf0.", so field 1 reads cf0.1 for its id and cf0.1.i for
		// its inactive flag.
		String prefix = QRYUrlFldConstraint + cnstIdx + '.';
		for (int fldIdx = 0; fldIdx < nFields; fldIdx++) {
			String fldId = req.getParameter(prefix + fldIdx);
			// A field is active unless its ".i" parameter is exactly "y"; an absent flag means
			// active.
			boolean isActive = !("y".equals(req.getParameter(prefix + fldIdx + ".i")));

			FieldInputInterface fInput;

			// Unresolvable fields are skipped with a COMMENT, so the list can be shorter than
			// nFields.
			try {
				fInput = InputFactory.create(nodeId, fldId, data.getTree());
			} catch (IncorrectInputException e) {
				// The field may no longer exist in the tree
				String s =
						"Search field "
								+ nodeId
								+ '.'
								+ fldId
								+ " is not in use anymore. Save this query to update the database.";
				data.addMessage(new Message(s, Message.Level.COMMENT, null));
				continue;
			}

			// Bad values are reported, but the field is still added with whatever values it ended
			// up holding.
			try {
				fInput.setAllValues(setValues(req, prefix + fldIdx));
			} catch (IncorrectInputException e) {
				data.addMessages(e.getMessages());
			}

			if (isActive)
				fInput.includeInput();
			inputs.add(fInput);
		}

		return inputs;
	}

	private static Map<String, String[]> setValues(HttpServletRequest req, String prefix) {
		Map<String, String[]> allValues = new HashMap<String, String[]>();

		// For prefix "cf0.1", pairs are read as cf0.1.K0/cf0.1.V0, cf0.1.K1/cf0.1.V1 and so on,
		// stopping at the first missing K. K0 must exist, and a key without any V maps to null.
		// Example: cf0.1.K0=a&cf0.1.V0=x&cf0.1.V0=y gives {a:[x,y]}.
		prefix += '.';

		int itemIdx = 0;
		String name = null;
		do {
			name = req.getParameter(prefix + 'K' + itemIdx);
			if (name == null)
				throwError("Value missing for field " + name);

			String[] vals = req.getParameterValues(prefix + 'V' + itemIdx);
			allValues.put(name, vals);

			itemIdx++;
			name = req.getParameter(prefix + 'K' + itemIdx);
		} while (name != null);

		return allValues;
	}

	/**
	 * This method is called when the user generates an URL of the current
	 * report.
	 *
	 * @param data
	 * @return the URL parameters, or null if no search condition is included
	 */
	public static String generateQueryURL(QueryBuilderData data) {
		// Get the list of all item that should be conidered for the URL
		if (!data.hasIncludedInputs()) {
			String s = "There is no search condition included in this query.";
			data.addMessage(new Message(s, Message.Level.ERROR, null));
			return null;
		}

		StringBuilder sb = new StringBuilder(200);

		String newQNam = data.getElementValue("new_queryName");
		// The query name is written only when it is non-empty, and it is URL-encoded as UTF-8; the
		// tree and hit-node ids below are appended unencoded.
		if (newQNam != null && newQNam.length() > 0)
			try {
				sb.append(QRYUrlName).append('=').append(URLEncoder.encode(newQNam, "UTF-8")).append('&');
			} catch (UnsupportedEncodingException e) {
				// Should not happen
				throw new Error(e);
			}

		sb.append("_e").append('=').append("url").append(
			'&');

		String treeID = data.getTree().getTreeId();
		sb.append(QRYUrlTree).append('=').append(treeID).append('&');

		TreeNode hitNode = data.getTree().getHitNode(data.getHitLevelIndex());
		sb.append(QRYUrlHitNode).append('=').append(hitNode.getId()).append('&');

		// Counts only included inputs, so the cs indices run 0, 1, 2 … without gaps, as the
		// decoding loop over 0..ncs-1 requires.
		int setIdx = 0;

		Query query = data.getQueryHandler().getQuery();
		for (int i = 0; i < query.getInputCount(); i++) {
			InputInterface input = query.getInput(i);
			if (input.isIncluded()) {
				sb.append(createSetUrl(input, setIdx));
				setIdx++;
			}
		}

		// The count goes last and without a trailing '&', matching the '&' each set string ends
		// with.
		sb.append(QRYUrlNConstraint).append('=').append(setIdx);

		return sb.toString();
	}

	private static String createSetUrl(InputInterface input, int setIdx) {
		StringBuilder sb = new StringBuilder(200);

		String nodeId = input.getNodeId();

		String isNodeInput = "n";
		if (input.isNodeInput())
			isNodeInput = "y";

		// Create the search constraint
		int nField = 0;
		// Only fields that have query input and are included are written, numbered without gaps,
		// so nField equals the count placed in the cs entry. Example: two such fields in set 0
		// give cf0.0…, cf0.1… and then cs0=y.2.<nodeId>&.
		if (input.isNodeInput()) {
			NodeInput nInput = (NodeInput) input;
			for (int j = 0; j < nInput.getFieldCount(); j++) {
				FieldInputInterface fInput = nInput.getFieldInput(j);
				if (!fInput.hasQueryInput() || !fInput.isIncluded())
					continue;

				sb.append(createConstraint(fInput, setIdx, nField));

				nField++;
			}
		} else {
			// A standalone field always encodes as exactly one field at index 0, which the decoder
			// reads back as the set's first field.
			nField = 1;
			sb.append(createConstraint((FieldInput) input, setIdx, 0));
		}

		sb.append(QRYUrlNodeConstraint).append(setIdx).append('=');

		sb.append(isNodeInput).append('.').append(nField).append('.').append(nodeId);

		if (!input.isIncluded())
			sb.append(".i");

		sb.append('&');

		return sb.toString();
	}

	private static String createConstraint(FieldInputInterface input, int setIdx, int fldIdx) {
		StringBuilder sb = new StringBuilder(30);

		sb.append(QRYUrlFldConstraint).append(setIdx).append('.').append(fldIdx);
		// The prefix is taken before '=' is appended, so the values become cf<set>.<fld>.K<i> and
		// cf<set>.<fld>.V<i>.
		String valPrefix = sb.toString();

		sb.append('=').append(input.getFieldId()).append('&');

		sb.append(createValues(input, valPrefix));

		return sb.toString();
	}

	private static String createValues(FieldInputInterface input, String prefix) {
		StringBuilder sb = new StringBuilder(40);
		try {

			QBModelConstants.InputType inputType = input.getFieldInputType();

			// StructureInput
			if (QBModelConstants.InputType.STRUCTURE == inputType) {

				StructureInput sInput = (StructureInput) input;

				// A structure input writes one pair: its search type as K0 and only the first
				// selected search value as V0.
				sb.append(prefix).append(".").append("K0").append('=').append(
					sInput.getSelectedSearchType().toString()).append('&');

				sb.append(prefix).append(".").append("V0").append('=').append(
					URLEncoder.encode(sInput.getSelectedSearchValues()[0], "UTF-8")).append('&');

				return sb.toString();
			}

			// FilterInput
			if (QBModelConstants.InputType.FILTER == inputType) {

				FilterInput fInput = (FilterInput) input;

				List<NameValuePair<String, String>> optVals = fInput.getFilterOptionInput();

				// A filter writes one K/V pair per option, in list order, with only the value
				// URL-encoded.
				for (int i = 0; i < optVals.size(); i++) {
					sb.append(prefix).append(".").append('K').append(i).append('=').append(
						optVals.get(i).getName()).append('&');

					sb.append(prefix).append(".").append('V').append(i).append('=').append(
						URLEncoder.encode(optVals.get(i).getValue(), "UTF-8")).append('&');
				}

				return sb.toString();
			}

			// TextFieldInput
			TextFieldInput tInput = (TextFieldInput) input;

			Map<String, String[]> allValues = tInput.getAllValues();

			int itemIdx = 0;
			Iterator<Map.Entry<String, String[]>> it = allValues.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, String[]> entry = it.next();

				// Each map entry gets one K, and one repeated V parameter per value, so setValues
				// can read the values back as an array with getParameterValues; K indices follow
				// the map's iteration order.
				sb.append(prefix).append(".").append('K').append(itemIdx).append('=').append(entry.getKey()).append('&');

				String[] vals = entry.getValue();

				assert vals != null : "Should not happened. Check TextFieldInput.getAllValues.";

				for (int i = 0; i < vals.length; i++)
					sb.append(prefix).append(".").append('V').append(itemIdx).append('=').append(
						URLEncoder.encode(vals[i], "UTF-8")).append('&');

				itemIdx++;
			}

		} catch (UnsupportedEncodingException e) {
			// Should not happen
			throw new Error(e);
		}

		return sb.toString();
	}

	private static void throwError(String msg) {
		// Always throws, so nothing after a call to it runs; for example a null node constraint is
		// never split.
		throw new MelbelorError(new Message(msg, Message.Level.ERROR, null));
	}

	// Input ignored....
	public void handleInput(QueryBuilderData data, String event) {
		// The event is ignored; the only effect is clearing the open-URL flag.
		data.removeElementValue(OPEN_URL);
	}

}
