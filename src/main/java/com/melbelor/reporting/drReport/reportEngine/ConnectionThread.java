/*
 * A thread that runs its task while holding one connection wrapper, which this package reads back
 * through getConnection.
 */
package com.melbelor.reporting.drReport.reportEngine;

import com.melbelor.io.dataAccess.ConnectionWrapper;

public class ConnectionThread extends Thread {

    final ConnectionWrapper con;

    public ConnectionThread(Runnable task, ConnectionWrapper con) {
        super(task);
        this.con = con;
    }

    ConnectionWrapper getConnection() {
        return con;
    }



}
