/*
 * A thread factory that gives each new thread its own default connection and keeps every
 * connection it hands out. getConnections later exposes all of them as a read-only view. nThread
 * only sets the list's initial capacity.
 */
package com.melbelor.reporting.drReport.reportEngine;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadFactory;

public class ConnectionThreadFactory implements ThreadFactory {

    private final ArrayList<ConnectionWrapper> connections;

    ConnectionThreadFactory(int nThread) {
        connections = new ArrayList<>(nThread);
    }

    @Override
    public Thread newThread(Runnable task) {
        ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
        ConnectionThread ct = new ConnectionThread(task, con);
        // Connections are recorded in the order the threads are created.
        connections.add(con);
        return ct;
    }

    List<ConnectionWrapper> getConnections() {
        return Collections.unmodifiableList(connections);
    }
    
}
