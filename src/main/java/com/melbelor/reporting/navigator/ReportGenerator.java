package com.melbelor.reporting.navigator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletData;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a unique report engine 
 */
public abstract class ReportGenerator <SD extends ReportOutputDataInterface> implements EventHandler<SD> {
	private static final long serialVersionUID = 1L;

	public static final String EVENT_SORT = "sortHits";//NON-NLS
	public static final String EVENT_REMOVE ="rmHits";//NON-NLS
	public static final String EVENT_EXPORT ="exprt";//NON-NLS

	private final String generatorId;
	
	public ReportGenerator(String id) {
		generatorId=id;
	}
		
	/**
	 * Builds this generator's frame-to-handler map for one manager: the frame set, copies of the
	 * default frames, then the report frame, whose handler is this generator.
	 */
	public Map<Frame,EventHandler<? extends ReportOutputDataInterface>> getEventHandlers(String managerId) {
				
		Map<Frame,EventHandler<? extends ReportOutputDataInterface>> eHandlers = 
			new HashMap<Frame,EventHandler<? extends ReportOutputDataInterface>> (ReportServlet.DEFAULTEventHandlers.size());
				
		// E.g. manager "test" with the default empty prefix and frame "x" gives "testx".
		String framePrefix = managerId + getFrameNamePrefix();
		
		String mainFrameName = ReportServlet.REPORTFrameSet.getName();
		// "_top" is the HTML target for the whole window, so it keeps its name.
		if (!"_top".equals(mainFrameName)) mainFrameName = framePrefix + mainFrameName;		 //NON-NLS 
		
		Frame mainFrame = ServletData.createFrame(ReportServlet.REPORTFrameSet.getId(), mainFrameName);
		eHandlers.put(mainFrame, ReportServlet.DEFAULTFrameHandler);
		
		for (Map.Entry<Frame,EventHandler<? extends ReportOutputDataInterface>> frmHandler : ReportServlet.DEFAULTEventHandlers.entrySet()) {
			Frame defFrm = frmHandler.getKey();
			String frameId = defFrm.getId();
			String frameName = defFrm.getName();
			if (!"_top".equals(frameName)) frameName = framePrefix + frameName;		 //NON-NLS
			
			Frame newFrame = ServletData.createFrame(frameId, frameName);
			EventHandler<? extends ReportOutputDataInterface> eHandler = frmHandler.getValue();
			eHandlers.put(newFrame, eHandler);			
	    }
		//the same content pain for generator specific report navigation frame
		Frame defFrm = ReportServlet.REPORTFrame;
		Frame newFrame = ServletData.createFrame(defFrm.getId(), framePrefix + defFrm.getName());
		// Put last, so it replaces any default entry with an equal frame key.
		eHandlers.put(newFrame, this);	
		
		return eHandlers;
	}
	
	/**
	 * The name of an in page script function that operates on a specific frame of an application.
	 * This method is to be overridden by descendants to adobe own needs.
	 * @return The active part of java script code to manipulate target frame (which can be determined by method {@link #getFrameNamePrefix() }
	 */
	public String getFrameJScript() {
		return ""; 
	}
	
	/**
	 * This is a technical feature allowing application to get several instances of the ReportGenerator
	 * implementations.
	 * @return The prefix to be added to all frames created by ReportGenerator descendants.
	 */
	public String getFrameNamePrefix() {		
		// Override to run several instances side by side; the prefix keeps their frame names
		// apart.
		return ""; 
	}	
	
	protected String getGeneratorID() {
		return generatorId;
	}
	
	public abstract ReportDefinition[] getReportDefinitions(ReportingDataInterface rdata);
	public abstract ReportDefinition getDefaultReportDefinition();
	public abstract ReportDefinition getReportDefinition(String reportId);
	public abstract ReportOutputDataInterface createReportData(ReportingDataInterface srcData, ReportDefinition rd);

}
