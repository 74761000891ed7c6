/*
 * Servlet context listener that logs to standard error when the web app starts and, when its
 * context is destroyed, shuts down the data sources held by ConnectionFactory.
 */
package com.melbelor.servlet;

import com.melbelor.io.dataAccess.ConnectionFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * A Listener is called upon Shutdown of the Web-App.
 * 
 */
public class ShutdownListner implements ServletContextListener {

   public void contextDestroyed(final ServletContextEvent event) {
      System.err.println("Shutdown Servlet Called!");

      ConnectionFactory.shutDownDataSources();
   }

   public void contextInitialized(final ServletContextEvent event) {
      System.err.println("Shutdown servlet init");
   }
}
