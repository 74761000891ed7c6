/*
 * Loads, saves and deletes table designs kept in a relational store, and lists the saved designs a
 * user may see for a data tree. handleInput is the entry point for designer requests. It turns an
 * event name into OPEN, SAVE, CANCEL or DELETE, runs the matching step on one default connection,
 * and closes that connection at the end. Saving writes a design header row and then a tree of
 * child rows: design objects, their columns and column formats, column set formats, restrictions
 * and restriction values, each child keyed by an id read back after its insert. Loading walks the
 * same tree back into a TableDesign, while form element values on the request data carry names,
 * access settings and two-step confirmation flags between requests.
 */
package com.melbelor.reporting.drReport.tableReport.designer.controller;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.io.dataAccess.SingleValue;
import com.melbelor.io.dataAccess.Updater;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.queryBuilder.model.QBModelConstants;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSet;
import com.melbelor.reporting.drReport.tableReport.designer.model.ColumnSetRestriction;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectFactory;
import com.melbelor.reporting.drReport.tableReport.designer.model.DesignObjectInterface;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants;
import com.melbelor.reporting.drReport.tableReport.designer.model.TableDesign;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.servlet.element.CheckInputElement;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.StringHelper;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state: every method works only on the request data passed in and on the
 * database, and most methods are static.
 */
public class TableDesignSavingHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Events that handleInput accepts; they arrive as text from the request.
     */
    public enum TDSaveEvent {
        OPEN, SAVE, CANCEL, DELETE;
        /**
         * Matches without regard to case by upper-casing first, so "open" or "Open" give OPEN. Any
         * other name gives null instead of an exception, and handleInput asserts the result is not
         * null.
         */
        public static TDSaveEvent toTDSaveEvent(String name) {
            String upper = name.toUpperCase();
            try {
                return valueOf(upper);
            } catch (IllegalArgumentException e) {}
            return null;
        }
    }

    /**
     * Each statement is built once when the class loads, from this class and a key. The insert,
     * update, delete and id-lookup statements are private to this class, while the by-id and menu
     * queries further down are public.
     */
    private static final SQLStatement INSDesign = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "insTD");
    private static final SQLStatement UPDDesign = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "updTD");
    private static final SQLStatement UPDDesignOpenDate = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "updD_oDate");
    private static final SQLStatement DELDesign = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "delTD");
    private static final SQLStatement SELDesignId = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selTD_id");

    /**
     * Rows are read as name (0), tree id (1), access level flag (2), privilege id with 0 meaning
     * none (3) and owner user id (4) by openDesign, saveDesign and retrieveSavedDesign.
     */
    public static final SQLStatement SELDesignById = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selTD_byId");

    /**
     * The three menu queries feed the record getters and hasSavedDesign, which read column 2 as
     * the privilege name guarding a design, with null meaning unguarded. The official query takes
     * only the tree id; the private and public ones take the user id and then the tree id.
     */
    public static final SQLStatement SELTDMenuOff = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selTD_MenuOff");
    public static final SQLStatement SELTDMenuPri = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selTD_MenuPri");
    public static final SQLStatement SELTDMenuPub = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selTD_MenuPub");

    /**
     * The id lookups below are keyed as the calls show: SELDesignObjectId by design id and object
     * index, SELColumnId by object id and position, and SELRestrictionId by object id and field
     * id.
     */
    private static final SQLStatement INSDesignObject = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "insDO");
    private static final SQLStatement DELDesignObject = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "delDO");
    private static final SQLStatement SELDesignObjectId = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selDO_id");
    private static final SQLStatement SELDesignObjectOpen = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selDO_open");

    private static final SQLStatement INSColumn = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "insCOL");
    private static final SQLStatement DELColumn = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "delCOL");
    private static final SQLStatement SELColumnId = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selCOL_id");
    private static final SQLStatement SELColumnOpen = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selCOL_open");

    private static final SQLStatement INSColumnFormat = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "insCF");
    private static final SQLStatement DELColumnFormat = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "delCF");
    private static final SQLStatement selColumnFormatOpen = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selCF_open");

    private static final SQLStatement INSColSetFormat = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "insCSF");
    private static final SQLStatement DELColSetFormat = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "delCSF");
    private static final SQLStatement SELColSetFormatOpen = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selCSF_open");

    private static final SQLStatement INSRestriction = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "insRES");
    private static final SQLStatement DELRestriction = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "delRES");
    private static final SQLStatement SELRestrictionId = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selRES_id");
    private static final SQLStatement SELRestrictionOpen = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selRES_open");

    private static final SQLStatement INSRestrValue = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "insRV");
    private static final SQLStatement DELRestrValue = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "delRV");
    private static final SQLStatement SELRestrValueOpen = SQLStatement.createFromLocal(TableDesignSavingHandler.class, "selRV_open");

    /**
     * Form element names shared with the designer page. The old name is the starting value shown
     * in the name field, the new name is what the user typed, and the two flags mark that the next
     * SAVE or OPEN answers a question.
     */
    public static final String PNAM_OLD_TDNAM = "old_designName";
    public static final String PNAM_NEW_TDNAM = "new_designName";
    public static final String NAME_REQ_CONF = "requestConfirmation";
    public static final String CONF_OPEN = "confirmOpen";
    /**
     * Names under which restriction search values are stored. setRestrictionCondition reads any
     * other name as a restriction attribute, so an attribute stored under one of these names would
     * come back as a search value.
     */
    private static final String VAL_1 = "value 1";
    private static final String VAL_2 = "value 2";

    public void handleInput(final TableDesignerData data, final String event) {
        assert event != null : "Expect an event specification.";
        final TDSaveEvent tdsEvent = TDSaveEvent.toTDSaveEvent(event);
        assert tdsEvent != null : event + ": Unknown table design saving event.";

        // One connection serves the whole event and is closed after the branch, so every statement
        // an event runs, including the nested loads and inserts, shares it.
        final ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
        if (tdsEvent == TDSaveEvent.OPEN) {
            openDesign(con, data);
        } else if (tdsEvent == TDSaveEvent.SAVE) {
            saveDesign(con, data, data.getUser().getUserDBId());
        } else if (tdsEvent == TDSaveEvent.CANCEL) {
            // cancel any changes to design name and access
            final TableDesignHandler handler = data.getDesignHandler();
            final String designName = handler.getDesignNameString();
            String accessLevel = handler.getDesignAccessLevelFlag();
            // A design owned by another user is shown as private, as openDesign does, because
            // saveDesign looks the name up under the current user's id.
            if (!handler.isMyDesign()) {
                accessLevel = ReportDefinition.AccessLevel.PRIVATE.getFlag();
            }
            data.setElementValue(PNAM_OLD_TDNAM, designName); // set this as starting name in design name element
            // Clearing the new name and both confirmation flags ends any pending overwrite or
            // discard question.
            data.setElementValue(PNAM_NEW_TDNAM, "");
            data.removeElementValue(NAME_REQ_CONF);
            data.removeElementValue(CONF_OPEN);
            data.setElementValue("accessLevel", accessLevel);
            // The privilege element is only overwritten when the handler has a privilege id;
            // otherwise its previous value stays as it was.
            if (handler.getDesignAccessPrivilegeId() != null) {
                final String privilegeText = String.valueOf(handler.getDesignAccessPrivilegeId());
                data.setElementValue("accessPrivId", privilegeText);
            }
        } else { // delete
            // The database rows are removed first, using the name the handler still holds. Only
            // then is the in-memory design emptied, and the old-name element gets whatever name
            // the design keeps after removedDesignFromDatabase.
            deleteDesign(con, data, data.getUser().getUserDBId());
            final TableDesign design = data.getDesignHandler().getDesign(); // remove all design objects and reset private access
            design.removeAllDesignObjects();
            data.setElementValue(PNAM_OLD_TDNAM, design.getDesignName());
            // Without a designId element, a later OPEN needs a new selection before it can run.
            data.removeElementValue("designId");
        }
        ConnectionFactory.closeConnection(con, true);
    }

    /**
     * Keeps an official design of this tree when its privilege (column 2) is null, or when that
     * name equals one of the user's privilege names. With user privileges {"sales","hr"}, rows
     * guarded by null, "hr" and "finance" keep the first two. A user with no privilege names sees
     * only unguarded rows. Returns null instead of an empty array when nothing passes.
     */
    public static Record[] getOfficialDesignRecords(final DRReportData data) {
        final String[] userPrivileges = data.getUser().getPrivilegeNames();
        final List<Record> recList = new ArrayList<Record>();
        final Selecter selecter = Selecter.factory(SELTDMenuOff);
        selecter.select(data.getTree().getTreeId());
        while (selecter.hasNext()) {
            final Record rec = selecter.next();
            final String privilege = rec.getString(2);
            if (privilege == null) {
                recList.add(rec);
            } else {
                if (userPrivileges == null) {
                    continue;
                }
                for (String up : userPrivileges) {
                    if (privilege.equals(up)) {
                        recList.add(rec);
                        break;
                    }
                }
            }
        }
        // The selecter is closed after all rows are read, before the list is turned into an array.
        selecter.close();
        if (recList.size() == 0) { return null; }
        return recList.toArray(new Record[recList.size()]);
    }

    /**
     * Private designs get no privilege check; the query is keyed by user id and tree id. Returns
     * null when it finds no rows.
     */
    public static Record[] getPrivateDesignRecords(final DRReportData data) {
        final List<Record> recList = new ArrayList<Record>();
        final Selecter selecter = Selecter.factory(SELTDMenuPri);
        selecter.select(data.getUser().getUserDBId(), data.getTree().getTreeId());
        while (selecter.hasNext()) {
            recList.add(selecter.next());
        }
        selecter.close();
        if (recList.size() == 0) { return null; }
        return recList.toArray(new Record[recList.size()]);
    }

    /**
     * Applies the same privilege filter as getOfficialDesignRecords to the public query, which
     * also takes the user id; returns null when nothing passes.
     */
    public static Record[] getPublicDesignRecords(final DRReportData data) {
        final String[] userPrivileges = data.getUser().getPrivilegeNames();
        final List<Record> recList = new ArrayList<Record>();
        final Selecter selecter = Selecter.factory(SELTDMenuPub);
        selecter.select(data.getUser().getUserDBId(), data.getTree().getTreeId());
        while (selecter.hasNext()) {
            final Record rec = selecter.next();
            final String privilege = rec.getString(2);
            if (privilege == null) {
                recList.add(rec);
            } else {
                if (userPrivileges == null) {
                    continue;
                }
                for (String up : userPrivileges) {
                    if (privilege.equals(up)) {
                        recList.add(rec);
                        break;
                    }
                }
            }
        }
        selecter.close();
        if (recList.size() == 0) { return null; }
        return recList.toArray(new Record[recList.size()]);
    }

    private static void openDesign(final ConnectionWrapper con, final TableDesignerData data) {
        TableDesign design = data.getDesignHandler().getDesign();
        // Unsaved changes need confirmation unless the saved design is being appended. The first
        // OPEN sets CONF_OPEN to "y", warns and stops; the next OPEN finds the flag, clears it and
        // goes on.
        if (design.hasChanges() && !CheckInputElement.isChecked(data, "addToCurrent")) {
            final String confirm = data.getElementValue(CONF_OPEN);
            if (confirm == null || confirm.length() == 0) {
                data.setElementValue(CONF_OPEN, "y");
                final String msg = "Current table design is not saved. Do you want to discard it?";
                data.addMessage(new Message(msg, Message.Level.WARNING, null));
                return;
            }
            data.removeElementValue(CONF_OPEN);
        }

        final String designIdTxt = data.getElementValue("designId");
        assert designIdTxt != null && DataFormat.isNumeric(designIdTxt) : "Missing table design name. Cannot open table design.";

        final Long designId = Long.parseLong(designIdTxt);

        Selecter selecter = null;
        try {
            selecter = Selecter.factory(con, SELDesignById);
            selecter.select(designId);
            assert selecter.hasNext() : designId + ": No table design with this id.";

            final Record rec = selecter.next();
            String designName = rec.getStrg(0);
            final String treeId = rec.getString(1);
            String accessLevel = rec.getStrg(2);
            Long privilegeDBId = rec.getLong(3);
            data.setElementValue("accessLevel", accessLevel);
            // A stored privilege id of 0 means no privilege. It becomes null and the element is
            // removed, so the page shows none.
            if (privilegeDBId == 0) {
                privilegeDBId = null;
                data.removeElementValue("accessPrivId");
            } else {
                data.setElementValue("accessPrivId", String.valueOf(privilegeDBId));
            }
            boolean isMyDesign = false;
            // Column 4 is the owner. For another user's design the access element is forced to
            // private, while the model below still gets the stored access level.
            if (data.getUser().getUserDBId() == rec.getLong(4)) {
                isMyDesign = true;
            } else {
                data.setElementValue("accessLevel", ReportDefinition.AccessLevel.PRIVATE.getFlag());
            }
            try {
                final String[] usersPrivileges = data.getUser().getPrivilegeNames();
                final TableDesign curDesign = data.getDesignHandler().getDesign();
                // Appending happens only when addToCurrent is checked and the current design
                // already has objects. The saved objects are then resolved against the current
                // design's tree, not the saved tree id, and passed to setDesignObject with -1.
                // Otherwise the saved tree is fetched for the user's privileges, set on data, and
                // a fresh design replaces the current one.
                if (CheckInputElement.isChecked(data, "addToCurrent") && curDesign != null && curDesign.getDesignObjectCount() > 0) {
                    final Tree tree = curDesign.getTree();
                    final List<DesignObjectInterface> newList = retrieveDesignObjects(con, data, tree, designId);
                    for (DesignObjectInterface dObj : newList) {
                        curDesign.setDesignObject(dObj, -1);
                    }
                } else {
                    final Tree tree = DRTreeKeeper.getDRTree(treeId, usersPrivileges);
                    data.setTree(tree);
                    design = new TableDesign(tree, designId, designName, accessLevel, privilegeDBId, retrieveDesignObjects(con, data, tree, designId));
                    design.setAsMyDesign(isMyDesign);
                    design.isSaved();
                    data.getDesignHandler().replaceDesign(design);
                }
            } catch (MelbelorError e) {
                data.addMessages(e.getMessages());
                designName = data.getDesignHandler().getDesignNameString();
            } finally {
                data.setElementValue(PNAM_OLD_TDNAM, designName); // set this as starting name in design name element
                data.setElementValue(PNAM_NEW_TDNAM, "");
                data.removeElementValue(NAME_REQ_CONF);
            }
        } finally {
            // The outer finally closes the by-id selecter even when an assertion or loading error
            // escapes the inner block.
            if (selecter != null) {
                selecter.close();
            }
        }
    }

    private static void saveDesign(final ConnectionWrapper con, final TableDesignerData data, final long dbUserid) {
        // Nothing is written when no design object is included; the user gets an error and the
        // database is left unchanged.
        if (!data.hasIncludedDesignObjects()) {
            final String msg = "There is no design column included in this design.";
            data.addMessage(new Message(msg, Message.Level.ERROR, null));
            return;
        }
        final String oldTDNam = data.getElementValue(PNAM_OLD_TDNAM);
        final String newTDNam = data.getElementValue(PNAM_NEW_TDNAM);
        final String treeId = data.getTree().getTreeId();
        // An empty new name sets the confirmation flag and copies the empty name into the old-name
        // element, then stops with an error.
        if (newTDNam == null || newTDNam.length() == 0) {
            data.setElementValue(NAME_REQ_CONF, "y");
            data.setElementValue(PNAM_OLD_TDNAM, newTDNam);
            final String msg = "Missing design name input.";
            data.addMessage(new Message(msg, Message.Level.ERROR, null));
            return;
        }
        long designId = 0;
        // Looks for a design with the typed name in the same tree owned by this user. designId
        // stays 0 when none exists, which later selects insert over update.
        SingleValue val = SELDesignId.selectSingleValue(con, dbUserid, newTDNam, treeId);
        if (val.rowsFound()) {
            designId = val.getLong();
        }
        final TableDesign design = data.getDesignHandler().getDesign();
        if (designId > 0) {
            final String reqConf = data.getElementValue(NAME_REQ_CONF);
            // Overwriting an existing design needs confirmation when the typed name differs from
            // the starting name, or when the edited design belongs to someone else and the flag is
            // not yet set. The warning stores the typed name as the starting name and sets the
            // flag, so pressing SAVE again with that name passes. Example: editing "Draft" and
            // typing "Q1" where the user has "Q1" warns once, and the second SAVE has old = new =
            // "Q1" and updates that row.
            if (!newTDNam.equals(oldTDNam) || (!design.isMyDesign() && !"y".equals(reqConf))) {
                final Selecter selecter = Selecter.factory(con, SELDesignById);
                selecter.select(designId);
                assert selecter.hasNext() : designId + ": No table design with this id.";
                // Only the access level flag of the clashing design is read, to name its level in
                // the warning.
                final String accLevelFlag = selecter.next().getStrg(2);
                selecter.close();
                final String level = ReportDefinition.AccessLevel.toAccessLevel(accLevelFlag).toString();
                data.setElementValue(NAME_REQ_CONF, "y");
                data.setElementValue(PNAM_OLD_TDNAM, newTDNam);
                final String msg = new StringBuilder()
                        .append("One of your ").append(level)
                        .append(" table design has this name.<br />")
                        .append(" Do you want to overwrite it?<br />")
                        .append("If yes, press the SAVE button, if no enter another name.")
                        .toString();
                data.addMessage(new Message(msg, Message.Level.WARNING, null));
                return;
            }
        }
        // A design id of 0 here means no stored design of this user has the name, so a new header
        // is inserted; otherwise the found row is rewritten.
        if (designId == 0) {
            designId = insertDesign(con, data, dbUserid);
        } else {
            updateDesign(con, data, designId);
        }
        // The model is updated from the same element values the insert or update just wrote, with
        // an empty privilege text meaning none.
        final String accessLevel = data.getElementValue("accessLevel");
        final String privilege = data.getElementValue("accessPrivId");
        Long pId = null;
        if (privilege != null && privilege.length() > 0) {
            pId = Long.parseLong(privilege);
        }
        design.savedDesignAs(designId, newTDNam, accessLevel, pId);
        data.setElementValue(PNAM_OLD_TDNAM, newTDNam); // set this as starting name in design name element
        data.setElementValue(PNAM_NEW_TDNAM, "");
        data.removeElementValue(NAME_REQ_CONF);
        final String msg = "Saved Table Design.";
        data.addMessage(new Message(msg, Message.Level.COMMENT, null));
    }

    private static long insertDesign(final ConnectionWrapper con, final TableDesignerData data, final long dbUserid) {
        // Values go to the insert in a fixed order: user id twice, name, tree id, the design
        // handler's hash code, access level flag, privilege id or null, and the remark after
        // StringHelper.emptyStringToNull.
        final Object[] vals = new Object[8];
        vals[0] = dbUserid;
        vals[1] = dbUserid;
        final String newTDNam = data.getElementValue(PNAM_NEW_TDNAM);
        vals[2] = newTDNam;
        vals[3] = data.getTree().getTreeId();
        vals[4] = data.getDesignHandler().hashCode();
        vals[5] = data.getElementValue("accessLevel");
        final String pId = data.getElementValue("accessPrivId");
        if (pId == null || pId.length() == 0) {
            vals[6] = null;
        } else {
            vals[6] = Long.parseLong(pId);
        }
        final String rem = data.getElementValue("remark");
        vals[7] = StringHelper.emptyStringToNull(rem);
        final Updater inserter = Updater.factory(con, INSDesign);
        inserter.update(vals);
        inserter.close();
        final String treeId = data.getTree().getTreeId();
        // The insert gives back no key, so the new id is read back by user, name and tree, and
        // every child row is attached to whatever id this lookup returns.
        final long designId = SELDesignId.selectSingleValue(con, dbUserid, newTDNam, treeId).getLong();
        insertDesignObjects(con, data, designId);
        return designId;
    }

    private static void updateDesign(final ConnectionWrapper con, final TableDesignerData data, final long designId) {
        // Rewrites the header by id with the current user, name, tree, access level, privilege and
        // remark. The child rows are then replaced as a whole, so their ids differ after each
        // save.
        final Object[] vals = new Object[7];
        vals[0] = data.getUser().getUserDBId();
        final String newTDNam = data.getElementValue(PNAM_NEW_TDNAM);
        vals[1] = newTDNam;
        vals[2] = data.getTree().getTreeId();
        vals[3] = data.getElementValue("accessLevel");
        final String pId = data.getElementValue("accessPrivId");
        if (pId == null || pId.length() == 0) {
            vals[4] = null;
        } else {
            vals[4] = Long.parseLong(pId);
        }
        final String rem = data.getElementValue("remark");
        vals[5] = StringHelper.emptyStringToNull(rem);
        vals[6] = designId;
        final Updater updater = Updater.factory(con, UPDDesign);
        updater.update(vals);
        updater.close();
        // Deleting must come before inserting: the new object rows reuse indexes 0 to n-1, and the
        // id lookups by design id and index would otherwise meet the old rows too.
        deleteDesignObjects(con, designId);
        insertDesignObjects(con, data, designId);
    }

    private static void deleteDesign(final ConnectionWrapper con, final TableDesignerData data, final long dbUserid) {
        final String designName = data.getDesignHandler().getDesignNameString();
        assert designName.length() > 0 : "Cannot remove an unsaved design.";
        final String treeId = data.getTree().getTreeId();
        // The stored id is found from the handler's current name, the tree and this user's id, so
        // the lookup is limited to this user's designs.
        final Long designId = SELDesignId.selectSingleValue(con, dbUserid, designName, treeId).getLong();
        assert designId != null : designName + "Cannot retrieve a design with this name.";
        // Child rows are removed before the header row, which goes last.
        deleteDesignObjects(con, designId);
        final Updater qDelete = Updater.factory(con, DELDesign);
        qDelete.update(designId);
        qDelete.close();
        final String msg = "Removed the table design from database.";
        data.addMessage(new Message(msg, Message.Level.COMMENT, null));
        // Once the rows are gone, the model is marked as removed and the page access is reset to
        // private with no privilege.
        data.getDesignHandler().getDesign().removedDesignFromDatabase();
        data.setElementValue("accessLevel", ReportDefinition.AccessLevel.PRIVATE.getFlag()); // private
        data.removeElementValue("accessPrivId");
    }

    public static boolean hasSavedDesign(final DRReportData data) {
        // Reports whether any design would be listed for this tree, checking official, then
        // private, then public designs and returning at the first hit. Each selecter is closed
        // before the next query opens. Official and public rows pass the same privilege test as
        // the record getters; a single private row is enough.
        Selecter selecter = Selecter.factory(SELTDMenuOff);
        selecter.select(data.getTree().getTreeId());
        if (hasDesign(selecter, data)) {
            selecter.close();
            return true;
        }
        selecter.close();
        final long userId = data.getUser().getUserDBId();
        final String treeId = data.getTree().getTreeId();
        Object[] params = {userId, treeId};
        selecter = Selecter.factory(SELTDMenuPri);
        selecter.select(params);
        if (selecter.hasNext()) {
            selecter.close();
            return true;
        }
        selecter.close();
        selecter = Selecter.factory(SELTDMenuPub);
        selecter.select(params);
        if (hasDesign(selecter, data)) {
            selecter.close();
            return true;
        }
        selecter.close();
        return false;
    }

    /**
     * Returns on the first row the user may see. Any rows left unread stay with the selecter,
     * which the caller closes in every case.
     */
    private static boolean hasDesign(final Selecter selecter, final DRReportData data) {
        final String[] userPrivileges = data.getUser().getPrivilegeNames();
        while (selecter.hasNext()) {
            final String privilege = selecter.next().getString(2);
            if (privilege == null) { return true; }
            if (userPrivileges == null) {
                continue;
            }
            for (String up : userPrivileges) {
                if (privilege.equals(up)) { return true; }
            }
        }
        return false;
    }

    //=====================================================================================================================
    // retrieve saved design
    //=====================================================================================================================

    public static TableDesign retrieveSavedDesign(final long designId, final DRReportData data) {
        // Loads a design by id on a connection of its own, without openDesign's confirmation and
        // append handling. The id has to exist, because the first row is read without a hasNext
        // check.
        final ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
        final Selecter selecter = Selecter.factory(con, SELDesignById);
        selecter.select(designId);
        final Record rec = selecter.next();
        selecter.close();
        final String designName = rec.getString(0);
        final String treeId = rec.getString(1);
        final String accessLevel = rec.getStrg(2);
        Long privilegeDBId = rec.getLong(3);
        // As in openDesign, a stored privilege id of 0 becomes null.
        if (privilegeDBId == 0) {
            privilegeDBId = null;
        }
        boolean isMyDesign = false;
        if (data.getUser().getUserDBId() == rec.getLong(4)) {
            isMyDesign = true;
        }
        // The tree is resolved with the user's privileges, and the design objects are built
        // against it.
        final Tree tree = DRTreeKeeper.getDRTree(treeId, data.getUser().getPrivilegeNames());
        final List<DesignObjectInterface> doList = retrieveDesignObjects(con, data, tree, designId);
        // The connection is closed only after the objects are loaded, which includes the open-date
        // update done by retrieveDesignObjects on the same connection.
        ConnectionFactory.closeConnection(con, true);
        final TableDesign design = new TableDesign(tree, designId, designName, accessLevel, privilegeDBId, doList);
        design.savedDesignAs(designId, designName, accessLevel, privilegeDBId);
        design.setAsMyDesign(isMyDesign);
        design.isSaved(); // declare design as having no changes
        return design;
    }

    /**
     * Rebuilds design objects in the order the open query returns them. Object rows supply the id
     * (0), node id (2), column-set flag (3, "y" for a set), label (4) and included flag (5, "y"
     * for included).
     */
    private static List<DesignObjectInterface> retrieveDesignObjects(final ConnectionWrapper con, final DRReportData data, final Tree tree, final long designId) {
        final List<DesignObjectInterface> list = new ArrayList<DesignObjectInterface>();
        Selecter selecter = null;
        Selecter csfSelecter = null;
        try {
            // One column-set-format selecter is opened up front and selected again for each column
            // set, instead of one per object; the finally block closes it.
            csfSelecter = Selecter.factory(con, SELColSetFormatOpen);
            selecter = Selecter.factory(con, SELDesignObjectOpen);
            selecter.select(designId);
            while (selecter.hasNext()) {
                final Record rec = selecter.next();
                final long objectId = rec.getLong(0);
                final String nodeId = rec.getString(2);
                final boolean isColSet = "y".equals(rec.getString(3));
                final String objLabel = rec.getStrg(4);
                final boolean objIncl = "y".equals(rec.getString(5));
                if (isColSet) {
                    final ColumnSet colSet;
                    // A node the factory rejects is skipped with a note, and its stored rows stay
                    // in the database until the design is saved again.
                    try {
                        colSet = DesignObjectFactory.create(nodeId, tree, data.getUser());
                    } catch (IncorrectInputException e) {
                        final String msg = "Column Set " + objLabel + " (" + nodeId + ") is not used anymore. Save design to update the database.";
                        data.addMessage(new Message(msg, Message.Level.COMMENT, null));
                        continue;
                    }
                    // Deprecated sets are kept in the design and only flagged with a comment.
                    if (colSet.isDeprecated()) {
                        final String msg = "Column Set " + objLabel + " (" + nodeId + ") is deprecated. Please replace it and save design.";
                        data.addMessage(new Message(msg, Message.Level.COMMENT, null));
                    }
                    list.add(colSet);
                    colSet.include(objIncl);
                    colSet.setLabel(objLabel);
                    try {
                        // Stored columns are merged into the set's own column list. An error here
                        // reports its messages but keeps the set.
                        colSet.mergeColumnLists(retrieveColumn(con, data, tree, objectId, nodeId));
                    } catch (IncorrectInputException e) {
                        data.addMessages(e.getMessages());
                    }

                    // A restriction is set only when rows exist, so a set without stored
                    // restriction rows keeps the restriction the factory gave it.
                    final ColumnSetRestriction r = retrieveRestriction(con, data, tree, objectId, nodeId);
                    if (r != null) {
                        colSet.setRestriction(r);
                    }
                    // Each format row of the set is a name (0) and value (1), applied in turn.
                    csfSelecter.select(objectId);
                    while (csfSelecter.hasNext()) {
                        final Record csfRec = csfSelecter.next();
                        colSet.setColumnSetFormatSetting(csfRec.getStrg(0), csfRec.getStrg(1));
                    }
                } else {
                    final List<ColumnInterface> cl = retrieveColumn(con, data, tree, objectId, nodeId);
                    // A single-column object keeps only the first column that resolves; if none
                    // resolves, the object is left out.
                    if (cl.size() == 0) {
                        continue;
                    }
                    final ColumnInterface col = cl.get(0);
                    list.add(col);
                }
            }
            // The open date is updated once, after all rows are read, even when no object could be
            // rebuilt.
            final Updater upd = Updater.factory(con, UPDDesignOpenDate);
            upd.update(designId);
            upd.close();
        } finally {
            if (selecter != null) {
                selecter.close();
            }
            if (csfSelecter != null) {
                csfSelecter.close();
            }
        }
        return list;
    }

    /**
     * Column rows supply the id (0), field id (2), label (3) and included flag (4, "y" for
     * included). Columns the factory rejects for this node and field are skipped with a note, so
     * the list may be shorter than the stored rows, or empty.
     */
    private static List<ColumnInterface> retrieveColumn(final ConnectionWrapper con, final DRReportData data, final Tree tree, final long objectId, final String nodeId) {
        final List<ColumnInterface> list = new ArrayList<ColumnInterface>();
        Selecter selecter = null;
        try {
            selecter = Selecter.factory(con, SELColumnOpen);
            selecter.select(objectId);
            while (selecter.hasNext()) {
                final Record rec = selecter.next();
                final long colId = rec.getLong(0);
                final String fieldId = rec.getString(2);
                final String colLabel = rec.getString(3);
                final boolean colIncl = "y".equals(rec.getString(4));
                ColumnInterface col;
                try {
                    col = DesignObjectFactory.create(nodeId, fieldId, tree);
                } catch (IncorrectInputException e) {
                    final String msg = "Column " + colLabel + " (" + nodeId + '.' + fieldId + ") is not in use anymore. " + "Save this design to update the database.";
                    data.addMessage(new Message(msg, Message.Level.COMMENT, null));
                    continue;
                }
                list.add(col);
                col.setLabel(colLabel);
                col.include(colIncl);
                // Formats are read by the stored column id before the next column row.
                setColumnFormat(col, con, data, colId);
            }
            return list;
        } finally {
            if (selecter != null) {
                selecter.close();
            }
        }
    }

    /**
     * Each format row is a name and value, and the name must map to a FormatItem through
     * toFormatItem. An unknown name adds an error and that row is skipped, while the remaining
     * rows still apply.
     */
    private static void setColumnFormat(final ColumnInterface col, final ConnectionWrapper con, final DRReportData data, final long columnId) {
        Selecter selecter = null;
        try {
            selecter = Selecter.factory(con, selColumnFormatOpen);
            selecter.select(columnId);
            while (selecter.hasNext()) {
                final Record rec = selecter.next();
                final String name = rec.getString(0);
                final String value = rec.getString(1);
                final TDModelConstants.FormatItem item = TDModelConstants.FormatItem.toFormatItem(name);
                if (item == null) {
                    final StringBuilder sb = new StringBuilder(200);
                    sb.append(col.getLabel()).append(" has a unknown FormatItem expression ").append(name).append("). Valid expressions are\n");
                    // The error lists every FormatItem, comma-separated and ending with a full
                    // stop; for items X, Y and Z it reads "X, Y, Z.".
                    final TDModelConstants.FormatItem[] items = TDModelConstants.FormatItem.values();
                    sb.append(items[0].toString());
                    for (int i = 1; i < items.length; i++) {
                        sb.append(", ").append(items[i].toString());
                    }
                    sb.append('.');
                    data.addMessage(new Message(sb.toString(), Message.Level.ERROR, null));
                    continue;
                }
                col.setFormat(item, value);
            }
        } finally {
            if (selecter != null) {
                selecter.close();
            }
        }
    }

    /**
     * Returns null when the set has no stored restriction rows. Otherwise it builds one
     * restriction for the set's node and user, and each row (id 0, field id 1, type 2) adds one
     * field condition.
     */
    private static ColumnSetRestriction retrieveRestriction(final ConnectionWrapper con, final DRReportData data, final Tree tree, final long objectId, final String nodeId) {
        Selecter selecter = null;
        try {
            selecter = Selecter.factory(con, SELRestrictionOpen);
            selecter.select(objectId);
            if (!selecter.hasNext()) {
                return null;
            }
            // The node is looked up only once rows are known to exist.
            final TreeNode node = tree.getNode(nodeId);
            final ColumnSetRestriction csr = new ColumnSetRestriction(node, data.getUser());
            while (selecter.hasNext()) {
                final Record rec = selecter.next();
                final long retrictId = rec.getLong(0);
                final String fieldId = rec.getString(1);
                final String rType = rec.getString(2);
                setRestrictionCondition(csr, fieldId, rType, con, data, retrictId);
            }
            return csr;
        } finally {
            if (selecter != null) {
                selecter.close();
            }
        }
    }

    /**
     * Splits the value rows of one restriction: rows named VAL_1 or VAL_2 become search values in
     * the order returned, and other names become attributes. Rows value 1 = "10" and value 2 =
     * "20" give {"10", "20"}, while an EXISTS restriction, stored without value rows, gets an
     * empty array.
     */
    private static void setRestrictionCondition(final ColumnSetRestriction restrict, final String fieldId, final String rType, final ConnectionWrapper con, final DRReportData data,
            final long restrictId) {
        final List<String> svList = new ArrayList<String>();
        final List<NameValuePair<String, String>> attrList = new ArrayList<NameValuePair<String, String>>();
        Selecter selecter = null;
        try {
            selecter = Selecter.factory(con, SELRestrValueOpen);
            selecter.select(restrictId);
            while (selecter.hasNext()) {
                final Record rec = selecter.next();
                final String name = rec.getString(0);
                final String value = rec.getStrg(1);
                if (VAL_1.equals(name) || VAL_2.equals(name)) {
                    svList.add(value);
                } else {
                    attrList.add(new NameValuePair<String, String>(name, value));
                }
            }
            final String[] svals = svList.toArray(new String[svList.size()]);
            // Attributes are set only after the restriction itself. If setRestriction throws, the
            // attributes are skipped and the exception's messages are reported.
            try {
                restrict.setRestriction(fieldId, rType, svals);
                for (NameValuePair<String, String> p : attrList) {
                    restrict.setRestrictionAttribute(fieldId, p.getName(), p.getValue());
                }
            } catch (IncorrectInputException e) {
                data.addMessages(e.getMessages());
            }
        } finally {
            if (selecter != null) {
                selecter.close();
            }
        }
    }

    /*
    *  -----------------------------------------------------------------------------------------------------------
    *
    *      insert / delete design
    *
    *  -----------------------------------------------------------------------------------------------------------
    */

    private static void insertDesignObjects(final ConnectionWrapper con, final TableDesignerData data, final long designId) {
        // The six statement wrappers are created once, shared by every object and closed together
        // at the end. For each object in design order, the object row is written first, then its
        // columns with formats, then its restrictions with values, and for column sets the set
        // formats; the loop index becomes the stored object index.
        final Updater doInserter = Updater.factory(con, INSDesignObject);
        final Updater csfInserter = Updater.factory(con, INSColSetFormat);
        final Updater colInserter = Updater.factory(con, INSColumn);
        final Updater cfInserter = Updater.factory(con, INSColumnFormat);
        final Updater resInserter = Updater.factory(con, INSRestriction);
        final Updater rvInserter = Updater.factory(con, INSRestrValue);
        final TableDesign design = data.getDesignHandler().getDesign();
        for (int i = 0; i < design.getDesignObjectCount(); i++) {
            final DesignObjectInterface obj = design.getDesignObject(i);
            final long objectId = insertDesignObject(con, doInserter, designId, i, obj);
            insertColumns(con, colInserter, cfInserter, objectId, obj);
            insertRestrictions(con, resInserter, rvInserter, objectId, obj);
            if (obj.isColumnSet()) {
                insertColumnSetFormat(csfInserter, objectId, (ColumnSet) obj);
            }
        }
        rvInserter.close();
        csfInserter.close();
        resInserter.close();
        cfInserter.close();
        colInserter.close();
        doInserter.close();
    }

    /**
     * Inserts one object row with design id, index, node id, set flag, label and included flag
     * ("y" or "n"), then reads the new id back by design id and index. The caller passes a
     * distinct index for each object.
     */
    private static long insertDesignObject(final ConnectionWrapper con, final Updater inserter, final long designId, final long objIndex, final DesignObjectInterface designObject) {
        final String isColSet = designObject.isColumnSet() ? "y" : "n";
        final String isIncluded = designObject.isIncluded() ? "y" : "n";
        Object[] vals = new Object[6];
        vals[0] = designId;
        vals[1] = objIndex;
        vals[2] = designObject.getNodeId();
        vals[3] = isColSet;
        vals[4] = designObject.getLabel();
        vals[5] = isIncluded;
        inserter.update(vals);
        // A new two-value array is needed because the id lookup takes only the design id and the
        // index.
        vals = new Object[] { designId, objIndex };
        return SELDesignObjectId.selectSingleValue(con, vals).getLong();
    }

    /**
     * Removes every child row of a design, each statement taking only the design id. Restriction
     * values, set formats, restrictions, column formats and columns are removed before the design
     * object rows, the reverse of the insert path, where object ids are created first.
     */
    private static void deleteDesignObjects(final ConnectionWrapper con, final long designId) {
        final Updater doDeleter = Updater.factory(con, DELDesignObject);
        final Updater csfDeleter = Updater.factory(con, DELColSetFormat);
        final Updater colDeleter = Updater.factory(con, DELColumn);
        final Updater cfDeleter = Updater.factory(con, DELColumnFormat);
        final Updater resDeleter = Updater.factory(con, DELRestriction);
        final Updater rvDeleter = Updater.factory(con, DELRestrValue);
        rvDeleter.update(designId);
        csfDeleter.update(designId);
        resDeleter.update(designId);
        cfDeleter.update(designId);
        colDeleter.update(designId);
        doDeleter.update(designId);
        rvDeleter.close();
        csfDeleter.close();
        resDeleter.close();
        cfDeleter.close();
        colDeleter.close();
        doDeleter.close();
    }

    /**
     * Writes one row per format setting of the set: the object id received as ojbIndex, the
     * setting name and its value. The list is cleared and refilled per setting and copied into a
     * fresh array for each update.
     */
    private static void insertColumnSetFormat(final Updater inserter, final long ojbIndex, final ColumnSet colSet) {
        final List<Object> objl = new ArrayList<Object>();
        for (NameValuePair<String, String> nvp : colSet.getColumnSetFormatSetting()) {
            objl.clear();
            objl.add(ojbIndex);
            objl.add(nvp.getName());
            objl.add(nvp.getValue());
            inserter.update(objl.toArray(new Object[objl.size()]));
        }
    }

    /**
     * A column set stores every column with its position in the set; a single-column object stores
     * its one column at position 0.
     */
    private static void insertColumns(final ConnectionWrapper con, final Updater colInserter, final Updater cfInserter, final long objectId, final DesignObjectInterface designObject) {
        if (designObject.isColumnSet()) {
            final ColumnSet colSet = (ColumnSet) designObject;
            for (int i = 0; i < colSet.getColumnCount(); i++) {
                final ColumnInterface col = colSet.getColumn(i);
                insertColumn(con, colInserter, cfInserter, objectId, i, col);
            }
        } else {
            final ColumnInterface col = (ColumnInterface) designObject;
            insertColumn(con, colInserter, cfInserter, objectId, 0, col);
        }
    }

    /**
     * Inserts a column row with object id, position, field id, label and included flag, reads its
     * id back by object id and position, then writes its formats under that id.
     */
    private static void insertColumn(final ConnectionWrapper con, final Updater colInserter, final Updater cfInserter, final long objectId, final long posIndex, final ColumnInterface col) {
        final String isIncluded = col.isIncluded() ? "y" : "n";
        Object[] vals = new Object[5];
        vals[0] = objectId;
        vals[1] = posIndex;
        vals[2] = col.getFieldId();
        vals[3] = col.getLabel();
        vals[4] = isIncluded;
        colInserter.update(vals);
        vals = new Object[] { objectId, posIndex };
        final long colId = SELColumnId.selectSingleValue(con, vals).getLong();
        insertColumnFormat(cfInserter, colId, col);
    }

    /**
     * Writes one row per format item the column reports, the item as text and its setting as the
     * value; the same array is refilled and passed each time.
     */
    private static void insertColumnFormat(final Updater cfInserter, final long colId, final ColumnInterface col) {
        final Object[] vals = new Object[3];
        vals[0] = colId;
        final TDModelConstants.FormatItem[] format = col.getFormatItems();
        for (int i = 0; i < format.length; i++) {
            vals[1] = format[i].toString();
            vals[2] = col.getFormatSetting(format[i]);
            cfInserter.update(vals);
        }
    }

    /**
     * Only column sets carry restrictions, and a set with no restricted fields writes nothing.
     * Each restricted field gets a row with object id, field id and type; its id, read back by
     * object id and field id, becomes the key for its values.
     */
    private static void insertRestrictions(final ConnectionWrapper con, final Updater resInserter, final Updater rvInserter, final long objectId, final DesignObjectInterface designObject) {
        if (!designObject.isColumnSet()) {
            return;
        }
        final ColumnSet colSet = (ColumnSet) designObject;
        final ColumnSetRestriction restriction = colSet.getRestriction();
        final String[] fieldIds = restriction.getFieldIds();
        if (fieldIds == null || fieldIds.length == 0) {
            return;
        }
        final Object[] values = new Object[3];
        values[0] = objectId;
        for (int i = 0; i < fieldIds.length; i++) {
            values[1] = fieldIds[i];
            values[2] = restriction.getRestrictionType(fieldIds[i]);
            resInserter.update(values);

            final Object[] vals = { objectId, fieldIds[i] };
            final long rId = SELRestrictionId.selectSingleValue(con, vals).getLong();
            insertRestrictionValues(rvInserter, rId, fieldIds[i], restriction);
        }
    }

    /**
     * Every restriction stores its first value under VAL_1. A structure restriction writes that
     * one value plus its attributes and returns. If isStructureRestriction throws
     * IncorrectInputException, the field is handled as a text restriction.
     */
    private static void insertRestrictionValues(final Updater rvInserter, final long restrictionId, final String fieldId, final ColumnSetRestriction restriction) {
        final Object[] vals = new Object[3];
        vals[0] = restrictionId;
        vals[1] = VAL_1;
        try {
            if (restriction.isStructureRestriction(fieldId)) { // 'structure' restriction
                vals[2] = restriction.getRestrictionValues(fieldId)[0];
                rvInserter.update(vals);
                insertRestrictionAttributes(rvInserter, fieldId, restrictionId, restriction);
                return;
            }
        } catch (IncorrectInputException e) { // NO STRUCTURE RESTRICTION
        }
        // Text restrictions follow their search type: EXISTS stores no value, BETWEEN stores two
        // under VAL_1 and VAL_2, and other types store one. BETWEEN with {"10","20"} writes (id,
        // value 1, 10) and (id, value 2, 20), then the attributes.
        final String rType = restriction.getRestrictionType(fieldId);
        final QBModelConstants.TextSearch type = QBModelConstants.TextSearch.toSearchType(rType); // text restriction types
        assert type != null : rType + ": Unknown text search type.";
        if (QBModelConstants.TextSearch.EXISTS != type) {
            vals[2] = restriction.getRestrictionValues(fieldId)[0];
            rvInserter.update(vals);
        }
        if (QBModelConstants.TextSearch.BETWEEN == type) { // two values restriction type
            vals[1] = VAL_2;
            vals[2] = restriction.getRestrictionValues(fieldId)[1];
            rvInserter.update(vals);
        }
        insertRestrictionAttributes(rvInserter, fieldId, restrictionId, restriction);
    }

    /**
     * Attributes go into the same value table as the search values, one row per entry with the key
     * as the name. setRestrictionCondition reads them back as attributes because their names are
     * neither VAL_1 nor VAL_2.
     */
    private static void insertRestrictionAttributes(final Updater rvInserter, final String fieldId, final long restrictionId, final ColumnSetRestriction restriction) {
        final Object[] vals = new Object[3];
        vals[0] = restrictionId;
        final Iterator<Map.Entry<String, String>> it = restriction.getRestrictionAttributes(fieldId);
        while (it.hasNext()) {
            final Map.Entry<String, String> entry = it.next();
            vals[1] = entry.getKey();
            vals[2] = entry.getValue();
            rvInserter.update(vals);
        }
    }

}
