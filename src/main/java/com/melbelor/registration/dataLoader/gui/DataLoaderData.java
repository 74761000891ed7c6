/*
 * Holds the settings of one data loader page, namely the data source name, config directory,
 * template link, log directory, e-mail list and e-mail flag, together with the results of a run: a
 * success count and output text. Both constructors register a new DataLoaderHandler for the main
 * frame, so each instance, copies included, has its own handler. The copy constructor takes the
 * session, user, server URL and every setting from another instance under a new id. The run
 * results are not copied and start at 0 and null.
 */
package com.melbelor.registration.dataLoader.gui;

import com.melbelor.general.User;
import com.melbelor.servlet.ServletData;

import javax.servlet.http.HttpSession;

public class DataLoaderData extends ServletData
{
	private static final long	serialVersionUID	= 1L;

	private final String		dataSourceName;
	private final String		configBaseDir;
	private final String		templateLabel;
	private final String		templateURL;
	private final boolean		doEmailResultFile;
	private final String		logDir;
	private final String		eMailList;

	/**
	 * Set by callers after a run; a fresh or copied instance starts with a count of 0 and null
	 * output.
	 */
	private int					successCount		= 0;
	private String				dataLoaderOutput	= null;

	protected DataLoaderData( HttpSession session,
			String dataId,
			String servletUrl,
			User user,
			String dataSourceName,
			String configBaseDir,
			String templateLabel,
			String templateURL,
			String logDir,
			String eMailList,
			boolean doEmailResultFile )
	{
		super( session, dataId, servletUrl, user );

		// Events for the main frame reach this handler; without it the frame's submits have
		// nothing to process them.
		DataLoaderHandler dlHandler = new DataLoaderHandler();
		addEventHandler( DataLoaderServlet.MAIN_FRAME, dlHandler );

		this.dataSourceName = dataSourceName;
		this.configBaseDir = configBaseDir;
		this.templateLabel = templateLabel;
		this.templateURL = templateURL;
		this.logDir = logDir;
		this.eMailList = eMailList;
		this.doEmailResultFile = doEmailResultFile;
	}

	/**
	 * Reuses the session, server URL and user of inData and gives the copy the new dataId.
	 */
	protected DataLoaderData( DataLoaderData inData, String dataId )
	{
		super( inData.getSession(), dataId, inData.getServerUrl(), inData.getUser() );

		DataLoaderHandler dlHandler = new DataLoaderHandler();
		addEventHandler( DataLoaderServlet.MAIN_FRAME, dlHandler );

		this.dataSourceName = inData.dataSourceName;
		this.configBaseDir = inData.configBaseDir;
		this.templateLabel = inData.templateLabel;
		this.templateURL = inData.templateURL;
		this.logDir = inData.logDir;
		this.eMailList = inData.eMailList;
		this.doEmailResultFile = inData.doEmailResultFile;
	}

	/**
	 * Package-private, so only classes in this package read the data source and config directory.
	 */
	String getDataSourceName()
	{
		return dataSourceName;
	}

	String getConfigBaseDir()
	{
		return configBaseDir;
	}

	/**
	 * A null value makes DataLoaderForm leave the template link out of the page.
	 */
	public String getTempalteURL()
	{
		return templateURL;
	}

	public String getTempalteLabel()
	{
		return templateLabel;
	}

	public String getLogDir()
	{
		return logDir;
	}

	public String getEMailList()
	{
		return eMailList;
	}

	public void setSuccessCount( int successCount )
	{
		this.successCount = successCount;
	}

	public int getSuccessCount()
	{
		return successCount;
	}

	public void setDataLoaderOutput( String dataLoaderOutput )
	{
		this.dataLoaderOutput = dataLoaderOutput;
	}

	/**
	 * Null until setDataLoaderOutput is called.
	 */
	public String getDataLoaderOutput()
	{
		return dataLoaderOutput;
	}

	public boolean doEmailResultFile()
	{
		return doEmailResultFile;
	}

}
