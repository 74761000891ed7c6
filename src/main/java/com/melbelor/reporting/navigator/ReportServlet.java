package com.melbelor.reporting.navigator;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.OldServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.ServletDataInterface;
import com.melbelor.servlet.TimeoutException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**Servlet to manage the navigation of reports. */
public class ReportServlet extends OldServletBase {
	private static final long serialVersionUID = 1L;
	/**The id of the hidden frame as used in the client*/
	public static final String HIDDENFrameId = "hf";
	/**The id of the scroller frame as used in the client*/
	public static final String SCROLLERFrameId = "sf";
	/**The id of the format select frame as used in the client*/
	public static final String FORMATSelectFrameId = "ff";
	/**The id of the report frame as used in the client*/
	public static final String REPORTFrameId = "rf";
	/**The id of the ToolBar frame as used in the client*/
	public static final String ToolBarFrameId = "tf";
	/**The id of the report frame set as used in the client*/
	public static final String REPORTFrameSetId = "_top";

	/**
	 * Each frame pairs the id that the client uses with a second name, which is unique per frame.
	 */
	private static final Frame HIDDENFrame = ServletData.createFrame(HIDDENFrameId,"arptHidden");
	private static final Frame SCROLLERFrame = ServletData.createFrame(SCROLLERFrameId,"arptScrl");
	private static final Frame FORMATSelectFrame = ServletData.createFrame(FORMATSelectFrameId,"arptFSel");
	private static final Frame ToolBarFrame = ServletData.createFrame(ToolBarFrameId,"arpttBr");
	static final Frame REPORTFrame = ServletData.createFrame(REPORTFrameId,"arptRpt");
	/**The reportFrameSet has for client frame name _top since it needs to replace the existing frame set*/
	public static final Frame REPORTFrameSet = ServletData.createFrame(REPORTFrameSetId,REPORTFrameSetId);



	/** The default event handler used by default by this servlet*/
	public static final EventHandler<? extends ReportOutputDataInterface> DEFAULTFrameHandler = new FrameSetHandler();
	/** The default event handler used by default by this servlet*/
	public static final EventHandler<? extends ReportOutputDataInterface> DEFAULTHiddenFrameHandler = new HiddenFrameHandler();
	/** The default event handler used by default by this servlet*/
	public static final EventHandler<? extends ReportOutputDataInterface> DEFAULTScrollerHandler = new ScrollerHandler();
	/** The default event handler used by default by this servlet*/
	public static final EventHandler<? extends ReportOutputDataInterface> DEAFULTFORMATSelectHandler = new FormatSelectHandler();
	/** The default event handler used by default by this servlet*/
	public static final EventHandler<? extends ReportOutputDataInterface> DEAFULTToolBarHandler = new ToolBarHandler();
	/** The default event handler used by default by this servlet*/
	public static final EventHandler<? extends ReportOutputDataInterface> EMPTYReportHandler = new EmptyReportHandler();

	/**The URL of the servlet*/
	public static final String URL=Settings.SERVLET_BASE+"/com.melbelor.reporting.navigator.ReportServlet";

	/**
	 * Only these four frames get a default handler here; REPORTFrame and REPORTFrameSet are not in
	 * this map.
	 */
	static final Map<Frame,EventHandler<? extends ReportOutputDataInterface>> DEFAULTEventHandlers = new HashMap<Frame,EventHandler<? extends ReportOutputDataInterface>>(5);
	static {
		DEFAULTEventHandlers.put(SCROLLERFrame,DEFAULTScrollerHandler);
		DEFAULTEventHandlers.put(FORMATSelectFrame,DEAFULTFORMATSelectHandler);
		DEFAULTEventHandlers.put(ToolBarFrame,DEAFULTToolBarHandler);
		DEFAULTEventHandlers.put(HIDDENFrame,DEFAULTHiddenFrameHandler);
	}

    @Override
	protected ServletDataInterface initServletData(HttpSession session,String dataId,String serverUrl,User user) throws TimeoutException {
    	// This servlet never builds its own data. With assertions enabled this fails at once;
    	// without them it returns null.
    	assert(false):"ReportOutputData should be created by ReportManager!";
    	return null;
	}

}
