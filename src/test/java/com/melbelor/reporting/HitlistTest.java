/*
 * Checks a hit list against a live database: creating it builds a table that holds hits, loading
 * keeps adding hits, rerunning restarts the count, and closing drops the table. The tests share
 * one HitList and run in order through dependsOnMethods.
 */
package com.melbelor.reporting;

import com.melbelor.Settings;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.utility.exception.IncorrectInputException;

import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

public class HitlistTest
{
    private static SQLStatement sql; 
    static 
    {
        // Picks the test query by whether the database URL contains "admin".
        if (Settings.DB_URL.contains("admin"))
            sql = SQLStatement.createFromLocal(HitList.class,"testLong_acc");
        else
            sql = SQLStatement.createFromLocal(HitList.class,"testLong_tset");
    }
    private static final SQLStatement sqlTab = SQLStatement.createFromCentral("tableExists");
    
    private String fullTableName;
    
    private HitList hl = null;
    
    @Test
    public void testCreate() throws IncorrectInputException
    {
        hl = new HitList();
        hl.executeQuery("test", sql,new String[] {},null);
        fullTableName = hl.getHitlistTableName();
        // The name may be qualified: "a.b.t" gives user a, schema b and table t, while a bare "t"
        // keeps the configured user and the schema wildcard "%".
        String[] parts = fullTableName.split("\\.");  // string.split(regexp)
        String tabName = parts[parts.length-1];
        String user = Settings.DB_USER;
        String schema = "%";
        if (parts.length==3) 
            user = parts[1];
        if (parts.length>1) 
            schema = parts[parts.length-2];
        // Expects the table lookup to return the same name, ignoring case, once the table exists.
        assert tabName.equalsIgnoreCase( sqlTab.selectSingleValue( user, schema, tabName).getString()) ;
        assert(hl.getKnownHitNumber() >= 1);
    }
    
    @Test(dependsOnMethods={"testCreate"})
    public void testEnsureNHits() throws InterruptedException
    {
        hl.ensureNHits(5);
        assert(hl.getKnownHitNumber() >= 5);
        int curHit = hl.getKnownHitNumber();
        try
        {
            // The pause gives loading time to add hits; the check below fails if the count has not
            // grown.
            Thread.sleep(2000); // wait 2 seconds
        } catch (InterruptedException e) {}
        // Should be more than now
        assert(curHit < hl.getKnownHitNumber()) : "We should have more hits than a second ago (unless debugger or slow cpu"+curHit+" "+hl.getKnownHitNumber();
    }

    
    @Test(dependsOnMethods={"testEnsureNHits"})
    public void testRerunQuery() throws IncorrectInputException
    {
        // Rerunning builds a new table and restarts loading, so the count should drop below what
        // the first run reached.
        int nHits = hl.getKnownHitNumber();
        hl.executeQuery("test", sql ,new Object[] {} , null);
        fullTableName = hl.getHitlistTableName();
        // Should be less now
        assert(hl.getKnownHitNumber() < nHits) : "Number should be smaller after restart is: "+hl.getKnownHitNumber() + " was: "+nHits;
        
    }
    
    /**
     * Runs even after failures: checks that the table still exists, closes the hit list, then
     * expects the lookup to return null.
     */
    @AfterClass(alwaysRun=true)
    protected void tearDown()
    {
        String[] parts = fullTableName.split("\\.");  // string.split(regexp)
        String tabName = parts[parts.length-1];
        String user = Settings.DB_USER;
        String schema = "%";
        if (parts.length==3) 
            user = parts[1];
        if (parts.length>1) 
            schema = parts[parts.length-2];
        assert (tabName.equalsIgnoreCase( sqlTab.selectSingleValue( user, schema, tabName).getString())) : "Table does not exist? "+tabName ; // Is still open

        hl.close();
        assert (sqlTab.selectSingleValue( user, schema, tabName).getString() == null) : "Table exists after hitlist close. "+tabName; // Should have been deleted
    }

}
