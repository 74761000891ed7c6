/*
 * Saves query builder queries to the database and loads them back. handleInput dispatches an event
 * name to open, save, cancel or delete, using one default connection that it closes afterwards.
 * Saving writes the query row and then rebuilds its child rows from scratch in three tiers: sets,
 * constraints per set and values per constraint. Each new row's id is read back by a select on its
 * natural key. Opening walks the same tiers through generateQueryInputs, generateFieldInputs and
 * setValues and replaces the current Query. Element values on QueryBuilderData carry name and
 * confirmation flags between requests, so a warning on one call can be confirmed on the next.
 */
package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.DAError;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.io.dataAccess.SingleValue;
import com.melbelor.io.dataAccess.Updater;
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
import com.melbelor.utility.StringHelper;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class takes care of all saving operations to and loading operations
 * from the database.
 */

public class QuerySavingHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Events accepted by handleInput; the request passes them as strings.
	 */
	public enum QSaveEvent {
        QUERY_OPEN,
        QUERY_SAVE,
        QUERY_CANCEL,
        QUERY_DEL;

        /**
         * Upper-cases before valueOf, so "query_save" maps to QUERY_SAVE. An unknown name returns
         * null instead of throwing. A null argument fails in toUpperCase.
         */
        public static QSaveEvent toQSaveEvent(String str){
            String s = str.toUpperCase();
            try {
                return valueOf(s);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    /**
     * Statements are built once when the class loads, each from a key resolved through
     * createFromLocal against this class. The families used below are: query rows, sets,
     * constraints and values, each with insert, delete and id lookup, and open-time selects for
     * the child tiers.
     */
    private static final SQLStatement INSQuery =
    		SQLStatement.createFromLocal(QuerySavingHandler.class, "insDRQ");
    private static final SQLStatement UPDQuery =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "updDRQ");
    private static final SQLStatement UPDQueryOpenDate =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "updDRQ_oDate");
    private static final SQLStatement DELQuery =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "delDRQ");
    private static final SQLStatement SELQueryId =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "selDRQ_id");
    private static final SQLStatement SELQueryById =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "selDRQ_byId");
    /**
     * The three menu selects are public so other classes can list official, private and public
     * queries. In the rows this class reads, column 2 holds the required privilege name.
     */
    public static final SQLStatement SELQBMenuOff =
    		SQLStatement.createFromLocal(QuerySavingHandler.class,
            "selQB_MenuOff");
    public static final SQLStatement SELQBMenuPri =
    		SQLStatement.createFromLocal(QuerySavingHandler.class,
            "selQB_MenuPri");
    public static final SQLStatement SELQBMenuPub =
    		SQLStatement.createFromLocal(QuerySavingHandler.class,
            "selQB_MenuPub");
    private static final SQLStatement INSConstraintSet =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "insDRS");
    private static final SQLStatement DELConstraintSet =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "delDRS");
    private static final SQLStatement SELConstraintSetId =
            SQLStatement.createFromLocal(QuerySavingHandler.class,
            "selDRS_id");
    private static final SQLStatement SELConstraintSetOpen =
            SQLStatement.createFromLocal(QuerySavingHandler.class,
            "selDRS_open");
    private static final SQLStatement INSConstraint =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "insDRC");
    private static final SQLStatement DELConstraint =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "delDRC");
    private static final SQLStatement SELConstraintId =
            SQLStatement.createFromLocal(QuerySavingHandler.class,
            "selDRC_id");
    private static final SQLStatement SELConstraintOpen =
            SQLStatement.createFromLocal(QuerySavingHandler.class,
            "selDRC_open");
    private static final SQLStatement INSValue =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "insDRV");
    private static final SQLStatement DELValue =
            SQLStatement.createFromLocal(QuerySavingHandler.class, "delDRV");
    private static final SQLStatement SELValueOpen =
            SQLStatement.createFromLocal(QuerySavingHandler.class,
            "selDRV_open");

    /**
     * Element names in QueryBuilderData that keep the name being edited and the pending
     * confirmation flags across requests.
     */
    public static final String PNAM_OLD_QNAM = "old_queryName";
    public static final String PNAM_NEW_QNAM = "new_queryName";
	public static final String NAME_REQ_CONF = "requestConfirmation";
    public static final String CONF_OPEN = "confirmOpen";

    /**
     * Takes care of saving or loading a query definition.
     * @param event Name of a {@link QSaveEvent}.
     */
    public void handleInput(QueryBuilderData data, String event){
        // Both asserts only run with assertions enabled. Without them, an unknown event leaves
        // qsEvent null, no branch matches, and only the connection is opened and closed.
        assert event != null: "Expect an event specification.";
        QSaveEvent qsEvent = QSaveEvent.toQSaveEvent(event);
        assert qsEvent != null: event + ": Unknown query saving event.";
        // The same connection is passed to every open, save and delete step, so all their
        // statements run on it.
        ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
        if(qsEvent == QSaveEvent.QUERY_OPEN){
            openQuery(con, data);
        }else if(qsEvent == QSaveEvent.QUERY_SAVE){
            // the current user is the owner and maintainer of the query
            saveQuery(con, data, data.getUser().getUserDBId());
        }else if(qsEvent == QSaveEvent.QUERY_CANCEL){
            // Cancel drops both pending confirmations and puts the current query's name back as
            // the old name, so the next save or open starts without a prompt.
            data.removeElementValue(CONF_OPEN);
            String queryName = data.getQueryHandler().getQueryNameString();
            data.setElementValue(PNAM_OLD_QNAM, queryName);
            data.setElementValue(PNAM_NEW_QNAM, "");
            data.removeElementValue(NAME_REQ_CONF);
        }else if(qsEvent == QSaveEvent.QUERY_DEL){
            // the current user is the owner and maintainer of the query
            deleteQuery(con, data, data.getUser().getUserDBId());
            // After the delete, the in-memory query loses its inputs, and its resulting name
            // becomes the old name for the form.
            Query query = data.getQueryHandler().getQuery();
            query.removeAllInputs();
            data.setElementValue(PNAM_OLD_QNAM,
		            query.getQueryName());
            data.removeElementValue("searchQueryName");
        }
        // Runs only after a branch returns normally. An exception from a branch propagates before
        // this line.
        ConnectionFactory.closeConnection(con, true);
    }

    /**
     * Gets the records that
     * specify the official queries.
     * @param data This gives access to the current tree and privileges.
     * @return The records of the official queries, or null if none is
     * visible to the user.
     */
    public static Record[] getOfficialQueryRecords(QueryBuilderData data){
        // A null privilege list means the user only sees records that need no privilege.
        String[] userPrivileges = data.getUser().getPrivilegeNames();
        List<Record> recList = new ArrayList<Record>();
        Selecter selecter = Selecter.factory(SELQBMenuOff);
        selecter.select(data.getTree().getTreeId());
        while(selecter.hasNext()){
            Record rec = selecter.next();
            // Visibility rule: a null required privilege makes the row visible to everyone.
            // Otherwise the user needs a privilege with exactly that name. For example, a row
            // needing "SALES" is kept for a user holding {"HR","SALES"} and skipped for a user
            // with no privileges.
            String privilege = rec.getString(2);
            if(privilege == null){
                recList.add(rec);
            }else if(userPrivileges == null){
                continue;
            }else{
                for(String up: userPrivileges){
                    if(privilege.equals(up)){
                        recList.add(rec);
                        break;
                    }
                }
            }
        }
        selecter.close();
        // An empty result is returned as null, not as an empty array, so callers must check for
        // null.
        if(recList.size() == 0){
            return null;
        }
        return recList.toArray(new Record[recList.size()]);
    }

    /**
     * Gets the records that
     * specify the public queries, i.e. all queries that are saved under
     * accessability 'public'.
     * @param data This gives access to the current tree and privileges.
     * @return The records of the public queries. This can be null if no
     * query is visible to the user.
     */
    public static Record[] getPublicQueryRecords(QueryBuilderData data){
        // Applies the same privilege filter as getOfficialQueryRecords, but the select is bound to
        // the user id and the tree id instead of the tree id alone.
        String[] userPrivileges = data.getUser().getPrivilegeNames();
        List<Record> recList = new ArrayList<Record>();
        Selecter selecter = Selecter.factory(SELQBMenuPub);
        selecter.select(
                data.getUser().getUserDBId(),
                data.getTree().getTreeId());
        while(selecter.hasNext()){
            Record rec = selecter.next();
            String privilege = rec.getString(2);
            if(privilege == null){
                recList.add(rec);
            }else if(userPrivileges == null){
                continue;
            }else{
                for(String up: userPrivileges){
                    if(privilege.equals(up)){
                        recList.add(rec);
                        break;
                    }
                }
            }
        }
        selecter.close();
        if(recList.size() == 0){
            return null;
        }
        return recList.toArray(new Record[recList.size()]);
    }

    private static void openQuery(
            ConnectionWrapper con, QueryBuilderData data){
		Query query = data.getQueryHandler().getQuery();
		// Two-step confirmation. The first open on a changed query sets CONF_OPEN to "y", warns
		// and returns. The next open sees the flag, clears it and goes on to open the query.
		if(query.hasChanges()){
			String confirm = data.getElementValue(CONF_OPEN);
			if(confirm == null || confirm.length() == 0){
				// inform the user
				data.setElementValue(CONF_OPEN, "y");
				String s = "Current query is not saved. Do you want to discard it and open the new query?";
				data.addMessage(new Message(s,
						Message.Level.WARNING, null));
				return;
			}else{
				// otherwise continue with the opening
				data.removeElementValue(CONF_OPEN);
			}
		}

        // get the id of this query
        String queryIdTxt = data.getElementValue("searchQueryName");
        // searchQueryName carries the numeric id of the query to open. With assertions off, a
        // missing or non-numeric value fails in Long.parseLong instead.
        assert queryIdTxt != null && DataFormat.isNumeric(queryIdTxt):
                "Missing query name. Cannot open any query.";
        long queryId = Long.parseLong(queryIdTxt);
        // get all input related with this query
        openQuery(con, data, queryId);
	}

    /**
     * Opens the specified query in the query builder.
     * @param con Connection to the database.
     * @param data Current flow data.
     * @param queryId Identifier of the open query.
     */
    public static void openQuery(
            ConnectionWrapper con, QueryBuilderData data, long queryId)
    throws DAError {
        Selecter selecter = null;
        try {
			selecter = Selecter.factory(con, SELQueryById);
		    selecter.select(queryId);
		    // Column layout read below: 0 name, 1 tree id, 2 access level flag, 3 privilege id, 4
		    // owner user id, 5 hit node id.
		    assert selecter.hasNext(): queryId + ": No query with this id.";
		    Record rec = selecter.next();
		    String queryName = rec.getString(0);
		    String treeId = rec.getString(1);
		    String accessLevel = rec.getStrg(2);
		    Long privilegeDBId = rec.getLong(3);
		    String hitNodeId = rec.getString(5);
		    data.setElementValue("accessLevel", accessLevel);
		    // A stored privilege id of zero means no privilege. The Query then gets null, and
		    // accessPrivId keeps whatever it held before.
		    if(privilegeDBId == 0){
		        privilegeDBId = null;
		    }else{
		        data.setElementValue("accessPrivId",
		                String.valueOf(privilegeDBId));
		    }
		    // determine owner of this query
		    boolean isMyQuery = false;
		    // Only the owner keeps the stored access level in the form. Anyone else sees it forced
		    // to private, and since a save reads accessLevel from the form, a save by them would
		    // store private.
		    if(data.getUser().getUserDBId() == rec.getLong(4)){
		        isMyQuery = true;
		    }else{
		        data.setElementValue("accessLevel",
		                    ReportDefinition.AccessLevel.PRIVATE.getFlag());
		    }

		    try{
		        String[] userPrivileges = data.getUser().getPrivilegeNames();
		        // The tree and hit level are set on data before the inputs are generated.
		        // generateQueryInputs and generateFieldInputs read the search field tree and the
		        // tree from data, so this order matters.
		        Tree tree = DRTreeKeeper.getDRTree(treeId, userPrivileges);
		        data.setTree(tree);
		        data.setHitLevelIndex(hitNodeId);
		        Query query = new Query(tree, queryId, queryName,
		                accessLevel, privilegeDBId,
		                generateQueryInputs(con, data, queryId));
		        query.setAsMyQuery(isMyQuery);
		        data.getQueryHandler().replaceQuery(query);
		    }catch(MelbelorError error){
		        // On a load failure the previous query stays in place, and the name fields fall
		        // back to its name instead of the one read from the database.
		        data.addMessages(error.getMessages());
		        queryName = data.getQueryHandler().getQueryNameString();
		    }finally{
		        // Runs whether or not the load succeeded, so the name fields are always reset and
		        // any pending save confirmation is dropped.
		        data.setElementValue(PNAM_OLD_QNAM, queryName);
		        data.setElementValue(PNAM_NEW_QNAM, "");
		        data.removeElementValue(NAME_REQ_CONF);
		    }
		    // change the open date
		    Updater upd = Updater.factory(con, UPDQueryOpenDate);
		    upd.update(queryId);
		    upd.close();
        } finally {
        	if(selecter != null)
        		selecter.close();
        }
    }

    /**
     * Saves the current query in the database.
     * @param dbUserid User identifier of the save owner.
     */
    private static void saveQuery(
            ConnectionWrapper con, QueryBuilderData data, long dbUserid){
        // check if there are input
        if(!data.hasIncludedInputs()){
            // A query with no included input is refused before any database access.
            String s = "There is no search condition included in this query.";
	        data.addMessage(new Message(s,
	                Message.Level.ERROR, null));
            return;
        }

        String oldQNam = data.getElementValue(PNAM_OLD_QNAM);
        String newQNam = data.getElementValue(PNAM_NEW_QNAM);
        String treeId = data.getTree().getTreeId();
        // An empty name asks the user for a name. NAME_REQ_CONF is set so the retry counts as
        // confirmed, and the old name is cleared.
        if(newQNam == null || newQNam.length() == 0){
			data.setElementValue(NAME_REQ_CONF, "y");
			// oldQNam should be reset to zero to avoid wrong overwriting
			data.setElementValue(PNAM_OLD_QNAM, newQNam);
        	String s = "Missing query name input.";
        	data.addMessage(new Message(s,
            		Message.Level.WARNING, null));
            return;
        }
        long queryId = 0;
        // (owner, name, tree) is the natural key of a query row. A queryId of 0 means no such row
        // exists, so the save inserts.
        Object[] params = {dbUserid, newQNam, treeId};
        SingleValue val = SELQueryId.selectSingleValue(con, params);
        if(val.rowsFound()){
            queryId = val.getLong();
        }
        Query query = data.getQueryHandler().getQuery();
        if(queryId > 0){
            // give message and ask confirmation
            String reqConf = data.getElementValue(NAME_REQ_CONF);
            // The && binds tighter than ||. A warning is raised whenever the name differs from the
            // last name shown, or when the query is not the user's own and no confirmation flag is
            // set. Example: the user types "Q1" while the old name is "X" and the user owns a Q1;
            // the first press warns and sets old to "Q1"; the second press passes the check and
            // overwrites.
            if(!newQNam.equals(oldQNam) || !query.isMyQuery() &&
                    !"y".equals(reqConf)){
                Selecter selecter = Selecter.factory(con, SELQueryById);
                selecter.select(queryId);
                assert selecter.hasNext():
                    queryId + ": No query with this id.";
                String accLevelFlag = selecter.next().getStrg(2);
                selecter.close();
                String level =
                    ReportDefinition.AccessLevel.toAccessLevel(accLevelFlag)
                .toString();
                // Setting the old name to the new one makes the next press with the same name pass
                // the name comparison above.
                data.setElementValue(NAME_REQ_CONF, "y");
                data.setElementValue(PNAM_OLD_QNAM, newQNam);
                String s = "One of your " + level +
                " query has this name.<br />" +
                " Do you want to overwrite it?<br />" +
                "If yes, press the SAVE button, if no enter another name.";
                data.addMessage(new Message(s,
                        Message.Level.WARNING, null));
                return;
            }
        }
        // Insert and update both rewrite every set, constraint and value row.
        if(queryId == 0){
            queryId = insertQuery(con, data, dbUserid);
        }else{
            updateQuery(con, data, queryId);
        }
        // The access level and privilege id recorded on the Query come from the form elements, the
        // same values insertQuery or updateQuery just wrote.
        String accessLevel = data.getElementValue("accessLevel");
        String privilege = data.getElementValue("accessPrivId");
        Long pId = null;
        if(privilege != null && privilege.length() > 0){
            pId = Long.parseLong(privilege);
        }
        query.savedQueryAs(queryId, newQNam, accessLevel, pId);
        data.setElementValue(PNAM_OLD_QNAM, newQNam);
        data.setElementValue(PNAM_NEW_QNAM, "");
        data.removeElementValue(NAME_REQ_CONF);
        String s = "Saved Query.";
        data.addMessage(new Message(s,
                Message.Level.COMMENT, null));

        // URL message for administrators
        if(data.getUser().hasPrivilege("ADMIN")){
        	// For users holding ADMIN, the generated query URL is written to standard error.
        	System.err.println(QueryURLHandler.generateQueryURL(data));
        }
    }

    private static long insertQuery(
            ConnectionWrapper con, QueryBuilderData data, long dbUserid){
        // Eleven insert parameters, in the order the insert statement expects them. Position 9 is
        // the privilege id or null, and position 10 is the remark.
        Object[] vals = new Object[11];
        // create the record for query
        vals[0] = dbUserid;
        // The user id is bound twice, at positions 0 and 1.
        vals[1] = dbUserid;
        String newQNam = data.getElementValue(PNAM_NEW_QNAM);
        vals[2] = newQNam;
        vals[3] = data.getTree().getTreeId();
        TreeNode hitNode = data.getTree().getHitNode(data.getHitLevelIndex());
        vals[4] = hitNode.getNodeId();
        // Stored as "table.column" of the hit node's primary key, for example a table ORDERS with
        // key ID gives "ORDERS.ID".
        vals[5] = hitNode.getPrimaryKeyTableName() + '.' +
                hitNode.getPrimaryKeyColumnName();
        vals[6] = data.getSearchSQL();
        vals[7] = data.getQueryHandler().hashCode();
        vals[8] = data.getElementValue("accessLevel");
        String pId = data.getElementValue("accessPrivId");
        if(pId == null || pId.length() == 0){
            vals[9] = null;
        }else{
            vals[9] = Long.parseLong(pId);
        }
		String rem = data.getElementValue("remark");
		vals[10] = StringHelper.emptyStringToNull(rem);
        Updater inserter = Updater.factory(con, INSQuery);
        inserter.update(vals);
        inserter.close();
        // get the query id
        String treeId = data.getTree().getTreeId();
        // The new id is read back with the same owner, name and tree key that saveQuery used, so
        // the save relies on that key matching a single row.
        Object[] params = {dbUserid, newQNam, treeId};
        long queryId =
            SELQueryId.selectSingleValue(con, params).getLong();
        // create the sets of inputs
        insertSets(con, data, queryId);
        return queryId;
    }

    private static void updateQuery(
            ConnectionWrapper con, QueryBuilderData data, long queryId){
        // Ten update parameters. The current user id goes first and the query id last, as the
        // WHERE key.
        Object[] vals = new Object[10];
        vals[0] = data.getUser().getUserDBId();
        vals[1] = data.getElementValue(PNAM_NEW_QNAM);
        vals[2] = data.getTree().getTreeId();
        TreeNode hitNode = data.getTree().getHitNode(data.getHitLevelIndex());
        vals[3] = hitNode.getNodeId();
        vals[4] = hitNode.getPrimaryKeyTableName() + '.' +
                hitNode.getPrimaryKeyColumnName();
        vals[5] = data.getSearchSQL();
        vals[6] = data.getElementValue("accessLevel");
        String pId = data.getElementValue("accessPrivId");
        if(pId == null || pId.length() == 0){
            vals[7] = null;
        }else{
            vals[7] = Long.parseLong(pId);
        }
		String rem = data.getElementValue("remark");
		vals[8] = StringHelper.emptyStringToNull(rem);
        // The existing children are then deleted and inserted again, so set and constraint ids
        // change on every save.
        vals[9] = queryId;
        Updater updater = Updater.factory(con, UPDQuery);
        updater.update(vals);
        updater.close();
        // delete sets of this query
        deleteSets(con, queryId);
        // insert sets again
        insertSets(con, data, queryId);
    }

    private static void deleteQuery(
            ConnectionWrapper con, QueryBuilderData data, long dbUserid){
        // Deletion works by name. The id is resolved from the current user, the query name and the
        // tree, so only the user's own query with that name is removed.
        String queryName = data.getQueryHandler().getQueryNameString();
        assert queryName.length() > 0:
                "Cannot remove an unsaved query.";
        String treeId = data.getTree().getTreeId();
        Object[] params = {dbUserid, queryName, treeId};
        long queryId =
            SELQueryId.selectSingleValue(con, params).getLong();
        assert queryId != 0: queryName + ": Unknown query.";
        // Child rows are removed through deleteSets before the query row itself.
        deleteSets(con, queryId);
        Updater qDelete = Updater.factory(con, DELQuery);
        qDelete.update(queryId);
        qDelete.close();
        String s = "Removed the query from database.";
        data.addMessage(new Message(s,
                Message.Level.COMMENT, null));
        data.getQueryHandler().getQuery().removedQueryFromDatabase();
    }

    /**
     * Checks if this user has a saved query.
     * The following queries are checked:
     * official queries, then the private queries of the user for this tree
     * and finally the public queries. At least one query has to be assigned
     * to any privilege or to one privilege that this user also has in order
     * to succeed.
     * @param data Current data of the Query Builder flow.
     * @return True if there is at least one valid query that can be opened.
     */
    public static boolean hasSavedQuery(QueryBuilderData data){
    	// Official queries need only a tree id and pass through the privilege filter in hasQuery.
    	Selecter selecter = Selecter.factory(SELQBMenuOff);
    	selecter.select(data.getTree().getTreeId());
    	if(hasQuery(selecter, data)){
    		selecter.close();
    		return true;
    	}
    	selecter.close();

        // The private check ignores privileges: any row for this user and tree counts.
        long userId = data.getUser().getUserDBId();
		String treeId = data.getTree().getTreeId();
		Object[] params = {userId, treeId};
    	selecter = Selecter.factory(SELQBMenuPri);
    	selecter.select(params);
    	if(selecter.hasNext()){
    		selecter.close();
    		return true;
    	}
		selecter.close();

    	// Public queries reuse the user and tree parameters and the same privilege filter as
    	// official ones.
    	selecter = Selecter.factory(SELQBMenuPub);
    	selecter.select(params);
    	if(hasQuery(selecter, data)){
    		selecter.close();
    		return true;
    	}
		selecter.close();
	    return false;
    }

    /**
     * Uses the same privilege rule as getOfficialQueryRecords, but stops at the first visible row.
     * The rows it reads are consumed from the selecter.
     */
    private static boolean hasQuery(Selecter selecter, QueryBuilderData data){
        String[] userPrivileges = data.getUser().getPrivilegeNames();
        while(selecter.hasNext()){
        	String privilege = selecter.next().getString(2);
        	if(privilege == null){
                return true;
            }else if(userPrivileges == null){
            	continue;
            }else{
                for(String up: userPrivileges){
                    if(privilege.equals(up)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Retrieves the inputs that have been saved with the given query id
     * from the database.
     * @param data Current flow data.
     * @param queryId Identifier of this query.
     * @return Inputs on this query.
     */
    private static List<InputInterface> generateQueryInputs(
    		ConnectionWrapper con, QueryBuilderData data, long queryId){
    	// Inputs are added in the order the set select returns them.
    	List<InputInterface> inputs =
            new ArrayList<InputInterface>(10);
        // Node inputs are built against the search field tree, while their field inputs use
        // data.getTree().
        Tree tree = data.getSearchFieldTree();
        Selecter selecter = null;
        try {
        	selecter = Selecter.factory(con, SELConstraintSetOpen);
            selecter.select(queryId);
            while(selecter.hasNext()){
            	Record rec = selecter.next();
            	// Set row columns: 0 set id, 1 node id, 3 multi flag, 4 include flag. Column 2 is
            	// not read.
            	long setId = rec.getLong(0);
            	String nodeId = rec.getString(1);
            	String isMulti = rec.getString(3);
            	String isIncl = rec.getString(4);
            	NodeInput nInput;
                try{
                	// A node the factory rejects is reported as a comment and skipped, together
                	// with its stored fields.
                	nInput = InputFactory.create(nodeId, tree, data.getUser());
                }catch(IncorrectInputException ex){
                    String s = "Search field set " +
                        nodeId +
                        " is not in use anymore. Save this query now" +
                        " to overwrite the incorrect one stored in the database.";
                    data.addMessage(new Message(s,
                            Message.Level.COMMENT, null));
                    continue;
                }
                // A deprecated node is still loaded, with a comment asking the user to replace it.
                if(nInput.isDeprecated()){
                	String s = "Search field set '" + nInput.getNodeName() +
                	"' is deprecated. Please replace this node and save the query.";
                	data.addMessage(new Message(s, Message.Level.COMMENT, null));
                }
            	// Field inputs the user may not see or that no longer exist are already left out
            	// of fList.
            	List<FieldInputInterface> fList =
            			generateFieldInputs(con, data, setId, nodeId);
            	InputInterface input;
            	// A multi set ("y") merges each field input into the NodeInput and keeps it even
            	// if fList is empty. Any other set becomes its first field input, and a set with
            	// no fields left is dropped.
            	if("y".equals(isMulti)){
            		for(int i = 0; i < fList.size(); i++){
            			nInput.updateFieldInput(fList.get(i));
            		}
            		input = nInput;
            	}else if(fList.size() == 0){
            		continue;
            	}else{
            		input = fList.get(0);
            	}
            	// Only "y" includes the input. Any other stored value, including null, excludes
            	// it.
            	if("y".equals(isIncl)){
            		input.includeInput();
            	}else{
            		input.excludeInput();
            	}
        		inputs.add(input);
            }
        } finally {
        	if(selecter != null)
        		selecter.close();
        }
        return inputs;
	}

    private static List<FieldInputInterface> generateFieldInputs(
            ConnectionWrapper con,
    		QueryBuilderData data, long setId, String nodeId){
    	// Constraint row columns: 0 constraint id, 1 field id, 2 include flag.
    	List<FieldInputInterface> inputs =
            new ArrayList<FieldInputInterface>();
        Selecter selecter = null;
        try {
        	selecter = Selecter.factory(con, SELConstraintOpen);
            selecter.select(setId);
            while(selecter.hasNext()){
            	Record rec = selecter.next();
            	long sFid = rec.getLong(0);
            	String fid = rec.getString(1);
            	String isIncl = rec.getString(2);
            	FieldInputInterface fInput;
                try{
                	fInput = InputFactory.create(
                            nodeId, fid, data.getTree());
                    // Fields whose required privileges the user lacks are skipped without a
                    // message, unlike unknown fields below.
                    String[] privileges = fInput.getField().getRequiredPrivileges();
	                if(!data.getUser().hasAnyPrivilege(privileges)){
                        continue;
                    }
                }catch(IncorrectInputException ex){
                	String s = "Search field " + nodeId + '.' + fid +
                        " is not in use anymore. Save this query to update the database.";
                	data.addMessage(new Message(s,
                            Message.Level.COMMENT, null));
                	continue;
                }
                try{
                	// If the values are rejected, the messages are shown but the field input is
                	// still kept, without those values.
                	fInput.setAllValues(setValues(con, sFid));
                }catch(IncorrectInputException ex){
                	data.addMessages(ex.getMessages());
                }
                if("y".equals(isIncl)){
            		fInput.includeInput();
            	}else{
            		fInput.excludeInput();
            	}
            	inputs.add(fInput);
            }
        } finally {
        	if(selecter != null)
        		selecter.close();
        }
        return inputs;
	}

    private static Map<String, String[]> setValues(
            ConnectionWrapper con, long constraintId){
		// Rebuilds a name-to-values map from value rows. Each row appends one value to the array
		// for its name.
		Map<String, String[]> allValues =
    		new HashMap<String, String[]>();
        Selecter selecter = null;
		try {
			selecter = Selecter.factory(con, SELValueOpen);
		    selecter.select(constraintId);
		    while(selecter.hasNext()){
		    	Record rec = selecter.next();
		    	String name = rec.getString(0);
		    	String value = rec.getStrg(1);
		    	int posIdx = rec.getInt(2);
		    	// Example: the rows (op,"=",0), (val,"a",0), (val,"b",1) give {op:["="],
		    	// val:["a","b"]}.
		    	String[] values = allValues.get(name);
		    	if(values == null){
		    		allValues.put(name, new String[]{value});
		    		continue;
		    	}
		    	// The array grows by copying, one slot per row.
		    	String[] oldValues = values;
		    	values = new String[oldValues.length + 1];
		    	for(int i = 0; i < oldValues.length; i++){
		    		values[i] = oldValues[i];
		    	}
		    	values[oldValues.length] = value;
		    	// The position index must equal the slot being filled, so the select must return
		    	// each name's rows in position order. A name's first row is not checked.
		    	assert posIdx == oldValues.length:
		    		"Should not happened. Check SELVopen statement.";
		    	allValues.put(name, values);
		    }
		} finally {
			if(selecter != null)
				selecter.close();
		}
        return allValues;
	}

    private static void insertSets(
            ConnectionWrapper con,
            QueryBuilderData data, long queryId) throws DAError{
        // The three updaters are reused for every set, constraint and value of the query and
        // closed at the end.
        Updater sInsert = Updater.factory(con, INSConstraintSet);
        Updater cInsert = Updater.factory(con, INSConstraint);
        Updater vInsert = Updater.factory(con, INSValue);
        Query query = data.getQueryHandler().getQuery();
        Object[] vals = new Object[5];
        // vals[0] stays the query id for every set row. Only the other four slots change per
        // input.
        vals[0] = queryId;
        for(int i = 0; i < query.getInputCount(); i++){
    		InputInterface input = query.getInput(i);
        	String isNodeInput = "n";
        	if(input.isNodeInput()){
        		isNodeInput = "y";
        	}
        	String isIncluded = "n";
        	if(input.isIncluded()){
        		isIncluded = "y";
        	}
            vals[1] = input.getNodeId();
            // The input's list position is stored as the set order. It also makes the set key
            // unique when the same node appears twice.
            vals[2] = i;
            vals[3] = isNodeInput;
            vals[4] = isIncluded;
            sInsert.update(vals);
            // get the id of this set
            Object[] params = {queryId, input.getNodeId(), i};
            // The set id is read back by (query, node, position), the three values just inserted.
            long setId =
                SELConstraintSetId.selectSingleValue(con, params).getLong();
            // Node inputs store only the fields that carry query input. A plain field input
            // becomes a single constraint in its own set.
            if(input.isNodeInput()){
                // make sets for all query inputs
                NodeInput nInput = (NodeInput) query.getInput(i);
                for(int j = 0; j < nInput.getFieldCount(); j++){
                	FieldInputInterface fInput = nInput.getFieldInput(j);
                    if(fInput.hasQueryInput()){
                        insertConstraint(fInput, setId, cInsert, vInsert, con);
                    }
                }
            }else{
                insertConstraint((FieldInput) input, setId, cInsert, vInsert, con);
            }
        }
		// The updaters are closed in the reverse order of their creation.
		vInsert.close();
		cInsert.close();
		sInsert.close();
    }

    private static void deleteSets(ConnectionWrapper con, long queryId)
        throws DAError{
		// All three deletes are keyed by query id and run in the order values, constraints, sets.
		Updater svDelete = Updater.factory(con, DELValue);
        svDelete.update(queryId);
        svDelete.close();

		Updater sfDelete = Updater.factory(con, DELConstraint);
        sfDelete.update(queryId);
        sfDelete.close();

        Updater sDelete =
                Updater.factory(con, DELConstraintSet);
        sDelete.update(queryId);
        sDelete.close();
	}

    private static void insertConstraint(
            FieldInputInterface input,
            long setId,
            Updater constraintInsert, Updater valueInsert,
            ConnectionWrapper con){
        // Included fields are stored as "y" and excluded ones as "n", matching the check in
        // generateFieldInputs.
        String isIncluded = "n";
    	if(input.isIncluded()){
    		isIncluded = "y";
    	}
        Object[] values = new Object[3];
        values[0] = setId;
        values[1] = input.getFieldId();
        values[2] = isIncluded;
        constraintInsert.update(values);
        // get the id of this constraint
        values = new Object[] {setId, input.getFieldId()};
        // The constraint id is read back by (set, field id), so a field is expected at most once
        // per set.
        long constraintId =
            SELConstraintId.selectSingleValue(con, values).getLong();

        insertValues(input, constraintId, valueInsert);
    }

    private static void insertValues(
            FieldInputInterface input,
            long constraintId, Updater valueInsert){
        // Value row layout: constraint id, name, value, position.
        Object[] values = new Object[4];
        values[0] = constraintId;

        QBModelConstants.InputType inputType = input.getFieldInputType();
        // A structure input writes two rows, both at position 0. The first holds the search type
        // name with the first selected value; the second holds the "_ANYFragment_" attribute.
        if(QBModelConstants.InputType.STRUCTURE == inputType){
            StructureInput sInput = (StructureInput) input;
            values[1] = sInput.getSelectedSearchType().toString();
            values[2] = sInput.getSelectedSearchValues()[0];
            values[3] = 0;
            valueInsert.update(values);
            values[1] = "_ANYFragment_";
            values[2] = sInput.getAttributeValue("_ANYFragment_");
            values[3] = 0;
            valueInsert.update(values);
            return;
        }
        // A filter input writes one row per option name and value, all at position 0.
        if(QBModelConstants.InputType.FILTER == inputType){
	        FilterInput fInput = (FilterInput) input;
	        List<NameValuePair<String, String>> optVals =
	                fInput.getFilterOptionInput();
	        for(int i = 0; i < optVals.size(); i++){
	            values[1] = optVals.get(i).getName();
	            values[2] = optVals.get(i).getValue();
	            values[3] = 0;
	            valueInsert.update(values);
	        }
	        return;
	    }

        //TextFieldInput
        TextFieldInput tInput = (TextFieldInput) input;
        // Every other input type is treated as a text field. Each value of each name is written
        // with its array index as the position, so setValues can rebuild the same arrays.
        Map<String, String[]> allValues = tInput.getAllValues();
        Iterator<Map.Entry<String, String[]>> it =
            allValues.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String[]> entry = it.next();
            String[] vals = entry.getValue();
            assert vals != null:
                "Should not happened. Check TextFieldInput.getAllValues.";
            // Example: {"val":["a","b"]} writes (val,a,0) and (val,b,1).
            for(int i = 0; i < vals.length; i++){
                values[1] = entry.getKey();
                values[2] = vals[i];
                values[3] = i;
                valueInsert.update(values);
            }
        }
    }
}
