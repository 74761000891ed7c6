package com.melbelor.general;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Selecter;
import com.melbelor.io.dataAccess.Updater;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The user of the application
 * Features:
 * <ul>
 * <li>holds the name and privileges of the user</li>
 * <li>maintains user-dependent preferences</li>
 * </ul>
 */
public class User implements Serializable {

    public static final String ADMIN_PRIVILEGE = "admin";
    public static final String USER_PRIVILEGE  = "user";

    private static final long serialVersionUID = 1L;
    /**
     * Must keep taking the empty branch of the constructor: static fields initialize in textual
     * order, so the SQL statements declared below are still null when this instance is built.
     */
    private static final User  EMPTYUser       = new User(null);

    private static final SQLStatement SELFName = SQLStatement.createFromLocal(User.class,
            "selFullName");
    private static final SQLStatement SELDBUid = SQLStatement.createFromLocal(User.class,
            "selDBUid");
    private static final SQLStatement SELPInfo = SQLStatement.createFromLocal(User.class,
            "selPrivilegesInfo");

    public static final String DEMOPreference = "Demo Mode";
    private static final SQLStatement SELPref = SQLStatement.createFromLocal(User.class,
            "selPreferences");
    private static final SQLStatement SELUserPref = SQLStatement.createFromLocal(User.class,
            "selPreference");
    private static final SQLStatement DELPref = SQLStatement.createFromLocal(User.class,
            "delPreferences");
    private static final SQLStatement INSPref = SQLStatement.createFromLocal(User.class,
            "insPreferences");

    private final String username;
    private final String fullName;
    private final long   userDBId;
    /**
     * The names of the privileges.<br>
     * Same order as privilegeDBIds.
     */
    private final String[] privilegeNames;
    /**
     * The PKs of the privileges.<br>
     * Same order as privilegeNames.
     */
    private final long[] privilegeDBIds;
    private final Map<String, String> preferences = new HashMap<String, String>();
    /**
     * True if the preferences have already been stored.
     */
    private boolean arePreferencesStored = false;

    public User(String loginUserid) {
        this.username = loginUserid;

        if (loginUserid == null || loginUserid.length() == 0) {
            this.fullName = null;
            this.userDBId = -1;

            this.privilegeNames = null;
            this.privilegeDBIds = null;
        } else {
            this.fullName = SELFName.selectSingleValue(loginUserid).getStrg();
            userDBId = SELDBUid.selectSingleValue(loginUserid).getLong();
            // A login counts as unknown only when the name is empty and the id is 0 together;
            // either one alone lets construction continue.
            if (fullName.length() == 0 && userDBId == 0) {
                throw new Error("Unknown User: " + loginUserid);
            }


            List<String> pNames = new ArrayList<String>();
            List<Long> pPKs = new ArrayList<Long>();

            Selecter selecter = Selecter.factory(SELPInfo);
            selecter.select(userDBId);

            while (selecter.hasNext()) {
                Record rec = selecter.next();

                // Column 0 holds the PK and column 1 the name. Both lists grow in the same step,
                // so index i of privilegeNames and privilegeDBIds always refers to the same
                // privilege.
                pNames.add(rec.getStrg(1));
                pPKs.add(rec.getLong(0));
            }
            selecter.close();

            // No rows leave both arrays null rather than empty, so the getters also return null
            // for such a user.
            if (pNames.size() == 0) {
                this.privilegeNames = null;
                this.privilegeDBIds = null;
            } else {
                this.privilegeNames = pNames.toArray(new String[pNames.size()]);

                this.privilegeDBIds = new long[pPKs.size()];
                for (int i = 0; i < pPKs.size(); i++) {
                    this.privilegeDBIds[i] = pPKs.get(i);
                }
            }

            // load preferences
            selecter = Selecter.factory(SELPref);
            selecter.select(userDBId);
            while (selecter.hasNext()) {
                final Record rec = selecter.next();
                this.preferences.put(rec.getString(0), rec.getStrg(1));
            }
            selecter.close();

            // The map now matches the database, so finalize has nothing to write back. The
            // empty-user branch leaves this false.
            this.arePreferencesStored = true;

            return;
        }
    }

    public String getServerBaseURL() {
        return null;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLoginUserid() {
        return username;
    }

    /**
     * @return The PK of the user in the database or -1 for the empty user.
     */
    public long getUserDBId() {
        return userDBId;
    }

    /**
     * @param privilege
     * @return True, if the user has this privilege, else false.
     */
    public boolean hasPrivilege(String privilege) {
        if (privilegeNames == null) {
            return false;
        }
        for (final String p : privilegeNames) {
            // Names compare case-insensitively, so "Admin" matches ADMIN_PRIVILEGE.
            if (p.equalsIgnoreCase(privilege)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param privilege
     * @return True, if the user has this privilege, else false.
     */
    public boolean hasPrivilege(long privilege) {
        if (privilegeDBIds == null) {
            return false;
        }
        for (final long p : privilegeDBIds) {
            if (p == privilege) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param privileges
     * @return True, if the user has at least one of these privileges, else false.
     */
    public boolean hasAnyPrivilege(String[] privileges) {
        // A null or empty request is treated as no restriction and returns true, even for a user
        // without privileges.
        if (privileges == null || privileges.length == 0) {
            return true;
        }
        if (privilegeNames == null || privilegeNames.length == 0) {
            return false;
        }
        for (final String p : privilegeNames) {
            for (final String privilege : privileges) {
                if (p.equalsIgnoreCase(privilege)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String[] getPrivilegeNames() {
        if (privilegeNames == null) {
            return null;
        }
        // Returns a copy so callers cannot change this user's privileges; null when there are
        // none.
        final String[] names = new String[privilegeNames.length];
        for (int i = 0; i < privilegeNames.length; i++) {
            names[i] = privilegeNames[i];
        }
        return names;
    }

    public long[] getPrivilegeDBIds() {
        if (privilegeDBIds == null) {
            return null;
        }
        final long[] pks = new long[privilegeDBIds.length];
        for (int i = 0; i < privilegeDBIds.length; i++) {
            pks[i] = privilegeDBIds[i];
        }
        return pks;
    }

    /**
     * Sets a user-specific preference.<br>
     * To persist this preference one has to call the storePreferences method.
     *
     * @param name The name / key identifying the preference. May not be null.
     * @param value The value of the preference. May not be null.
     */
    public void setPreference(String name, String value) {
        // Changes stay local until storePreferences or updatePreferences writes them.
        if (name == null) {
            throw new NullPointerException("Name may not be null!");
        }
        if (value == null) {
            throw new NullPointerException("Value may not be null!");
        }
        this.preferences.put(name, value);
    }

    /**
     * @param prefName
     * @return The user-specific preference for the given preference name or null, if it has not been defined.
     */
    public String getPreference(String prefName) {
        return this.preferences.get(prefName);
    }

    /**
     * @param otherLoginUserid
     * @param prefName
     * @return The user-specific preference for the given preference name or null, if it has not been defined.
     */
    public String getPreference(String otherLoginUserid, String prefName) {
        // Queries the database on each call and ignores this user's local, unsaved preferences.
        final long otherUserDBId = SELDBUid.selectSingleValue(otherLoginUserid).getLong();
        return SELUserPref.selectSingleValue(otherUserDBId, prefName).getString();
    }

    /**
     * Remove a local preference.
     * @param prefName
     * @return The old value of the preference or null if there wasn't one.
     */
    public String clearPreference(String prefName) {
        return this.preferences.remove(prefName);
    }

    /**
     * Stores all current preferences of this user.
     * On the database all preferences for this user are deleted and the local ones are
     * reinserted.
     */
    public void storePreferences() {
        // Delete and insert run on one connection and are committed together, so keys removed with
        // clearPreference also disappear from the database. An SQLException becomes an Error and
        // skips setting the stored flag; failures while closing are only printed.
        ConnectionWrapper con = null;
        CallableStatement insStmt = null;
        Updater deleter = null;
        try {
            con = ConnectionFactory.getDefaultConnection();

            // delete all preferences
            deleter = Updater.factory(con, DELPref);
            deleter.update(this.userDBId);

            // insert all local preferences
            final Set<Entry<String, String>> prefs = this.preferences.entrySet();
            // Copied into a list because insertMissingPrefs takes a List.
            final ArrayList<Entry<String, String>> prefsArr =
                    new ArrayList<Entry<String, String>>(prefs);

            insertMissingPrefs(con, prefsArr);
            con.commit();

        } catch (final SQLException e) {
            throw new Error(e);
        } finally {
            try {
                if (insStmt != null) {
                    insStmt.close();
                }
                if (deleter != null) {
                    deleter.close();
                }
                if (con != null) {
                    ConnectionFactory.closeConnection(con);
                }
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }

        this.arePreferencesStored = true;
    }

    /**
     * Updates specific preferences.<br>
     * All local preferences starting with a certain prefix are inserted on the database.
     *
     * @param prefix The prefix that identifies relevant preferences.
     */
    public void updatePreferences(String prefix) {
        // Unlike storePreferences, nothing is deleted: only local keys starting with prefix are
        // sent to the insert statement, and keys removed locally stay on the database. An empty
        // prefix selects every key; a null prefix throws from startsWith.
        ConnectionWrapper con = null;
        try {
            con = ConnectionFactory.getDefaultConnection();


            final Set<Entry<String, String>> prefs = this.preferences.entrySet();
            final ArrayList<Entry<String, String>> prefArr =
                    new ArrayList<Entry<String, String>>(prefs.size());

            // add all relevant preferences
            for (final Entry<String, String> pref : prefs) {
                if (pref.getKey().startsWith(prefix)) {
                    prefArr.add(pref);
                }
            }
            insertMissingPrefs(con, prefArr);
            con.commit();

        } catch (final SQLException e) {
            throw new Error(e);
        } finally {
            try {

                if (con != null) {
                    ConnectionFactory.closeConnection(con);
                }
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }

        this.arePreferencesStored = true;
    }

    /**
     * Sends all entries as one JDBC batch with the parameters user id, key and value, and returns
     * the per-statement update counts. SQL failures leave this method as Error, not as the
     * declared SQLException.
     */
    private int[] insertMissingPrefs(ConnectionWrapper con, List<Entry<String, String>> prefsArr) throws SQLException {
        CallableStatement insStmt = null;
        try {
            insStmt = con.getConnection().prepareCall(INSPref.toString());
            for (final Entry<String, String> e : prefsArr) {
                insStmt.setLong(1, this.userDBId);
                insStmt.setString(2, e.getKey());
                insStmt.setString(3, e.getValue());

                insStmt.addBatch();
            }
            return insStmt.executeBatch();

        } catch (final SQLException e) {
            throw new Error(e);
        } finally {
            try {
                if (insStmt != null) {
                    insStmt.close();
                }
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * @return An empty user with no rights and name.
     */
    public static User getEmptyUser() {
        // All callers share this one instance, so preferences set on it are seen by every caller.
        return EMPTYUser; // only one empty user
    }

    /**
     * Get the real name of a logged in user identified by his id.
     *
     * @param loginUserId
     * @return The full name.
     */
    public static final String getFullName(String loginUserId) {
        return SELFName.selectSingleValue(loginUserId).getStrg();
    }

    /**
     * Runs only when the garbage collector finalizes this object, so preferences not yet stored
     * are written at an unpredictable time or never.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            if (!this.arePreferencesStored) {
                storePreferences();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Self-check run by hand; the assert statements only take effect with assertions enabled
     * (-ea).
     */
    public static void main(String... args) {
        User usr = new User("");
        usr.setPreference("melbelor.general.User.test", "testValue");
        assert "testValue".equals(usr.getPreference("melbelor.general.User.test"));
        usr.storePreferences();
        assert "testValue".equals(usr.getPreference("melbelor.general.User.test"));
        usr = new User("");
        usr.setPreference("melbelor.general.User.test", "testValue2");
        usr.setPreference("melbelor.general.User.test2", "test2Value");
        usr.storePreferences();
        usr = new User("");
        assert "testValue2".equals(usr.getPreference("melbelor.general.User.test"));
        assert "test2Value".equals(usr.getPreference("melbelor.general.User.test2"));
        usr.clearPreference("melbelor.general.User.test");
        usr.clearPreference("melbelor.general.User.test2");
        usr.storePreferences();
        usr = new User("");
        assert null == usr.getPreference("melbelor.general.User.test");
        assert null == usr.getPreference("melbelor.general.User.test2");
    }
}
