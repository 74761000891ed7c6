/*
 * Serves the table report's toolbar: it renders the icon bar as HTML and handles a click on any of
 * the URL icons. A click request carries the icon id, which selects an icon from a static map.
 * That icon acts on the current report data, and the data it returns supplies the URL and frame
 * that the re-rendered bar opens. The default page renders the same bar with no pending window.
 * All icons are shared static instances, so they must keep no per-request state.
 */
package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.reporting.navigator.ToolBarHandler;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handle all the toolbar click events for {@link TableGenerator} based Report application. 
 */
class TableToolBarHandler extends ToolBarHandler {
	private static final long serialVersionUID = 1L;

	private static final URLToolBarIcon QBIcon = new QBToolBarIcon("qb");
	private static final URLToolBarIcon RDIcon = new RDToolBarIcon("rd");
	private static final URLToolBarIcon XLSIcon = new XLSExportToolBarIcon("ex");
	private static final URLToolBarIcon SDFIcon = new SDFExportToolBarIcon("sdf");
	private static final URLToolBarIcon TABIcon = new TABExportToolBarIcon("tab");
	private static final URLToolBarIcon PPTIcon = new PPTExportToolBarIcon("ppt");
	private static final ToolBarIcon TRANSPOSEIcon = new TransposeToolBarIcon();
	/**
	 * Maps each URL icon's id to the icon. The transpose icon is not a URLToolBarIcon, so it has
	 * no entry and can never be dispatched by a click.
	 */
	private static final Map<String, URLToolBarIcon> ICONMap = new HashMap<String, URLToolBarIcon>();

	static{
		ICONMap.put(QBIcon.id, QBIcon);
		ICONMap.put(RDIcon.id, RDIcon);
		ICONMap.put(XLSIcon.id, XLSIcon);
		ICONMap.put(SDFIcon.id, SDFIcon);
		ICONMap.put(TABIcon.id, TABIcon);
		ICONMap.put(PPTIcon.id, PPTIcon);
	}
	
	/**
	 * Event name and request parameter name that URLToolBarIcon.getOnClick writes into its URLs
	 * and handleEvent reads back.
	 */
	static final String CLICKEvent = "ck";
	static final String PNAMIcon = "icn";

	/**
	 * This method implements {@link ToolBarHandler}.HandleEvent
	 */
	@Override
	public boolean handleEvent(ReportOutputDataInterface data, HttpServletRequest req, HttpServletResponse res, 
			final String event)	throws IOException {
		// Only the click event is handled; any other event throws an Error. An icn value missing
		// from the map gives null and a NullPointerException on the next line.
		if (event.equals(CLICKEvent)) {
			URLToolBarIcon icon = ICONMap.get(req.getParameter(PNAMIcon));
			ReportingDataInterface newData = icon.handleClickEvent(data);
			// The bar is rebuilt with both the data it was shown for and the data the icon
			// returned. The icons' onclick text stays bound to the current data, while the new
			// window uses the returned data.
			outputToolBar(data, newData, res, icon);
			return true;
		}
		throw new Error("Should not happen!");
	}

	/**
	 * This method implements {@link ToolBarHandler}.outputDefaultPage
	 */
	@Override
	public void outputDefaultPage(ReportOutputDataInterface sData, HttpServletResponse res) throws IOException {
		outputToolBar(sData, null, res, null);
	}
	
	
	/**
	 * Writes the tool bar HTML to the response.
	 * @throws IOException
	 */
	public void outputToolBar(ReportOutputDataInterface currentData, ReportingDataInterface newData, HttpServletResponse res, 
			final URLToolBarIcon clickedIcon) throws IOException {
		Replacement templatePR = DEFAULTBarTemplate.createTemplateReplacement();
		// With no clicked icon the new-window block is left empty; otherwise it carries the
		// clicked icon's URL and target frame, both computed from the new data.
		if (clickedIcon==null) templatePR.addChildReplacement("#openNewWindow#", "");
		else {
			Replacement rpl = templatePR.registerChildReplacement("#openNewWindow#");
			rpl.addChildReplacement("#newURL#", clickedIcon.getURL(newData));
			rpl.addChildReplacement("#newFrame#", clickedIcon.getTargetFrameName(newData));
		}
		// Two icon groups are registered: a "separator" group with the QB and RD icons, and a
		// "separatorLast" group with the Excel, PPT, tab, SDF and transpose icons.
		Replacement iconGrpRpl = templatePR.registerChildReplacement("#iconGroup#");
		iconGrpRpl.addChildReplacement("#style#", "separator");
		Replacement iconRpl = iconGrpRpl.registerChildReplacement("#icon#");
		iconRpl.addChildReplacement("#toolTip#", QBIcon.toolTip);
		iconRpl.addChildReplacement("#imgName#", QBIcon.icon);
		iconRpl.addChildReplacement("#onclick#", QBIcon.getOnClick(currentData));
		
		iconRpl = iconGrpRpl.registerChildReplacement("#icon#");
		iconRpl.addChildReplacement("#toolTip#", RDIcon.toolTip);
		iconRpl.addChildReplacement("#imgName#", RDIcon.icon);
		iconRpl.addChildReplacement("#onclick#", RDIcon.getOnClick(currentData));

		iconGrpRpl = templatePR.registerChildReplacement("#iconGroup#");
		iconGrpRpl.addChildReplacement("#style#", "separatorLast");
		iconRpl = iconGrpRpl.registerChildReplacement("#icon#");
		iconRpl.addChildReplacement("#toolTip#", XLSIcon.toolTip);
		iconRpl.addChildReplacement("#imgName#", XLSIcon.icon);
		iconRpl.addChildReplacement("#onclick#", XLSIcon.getOnClick(currentData));
		
		iconRpl = iconGrpRpl.registerChildReplacement("#icon#");
		iconRpl.addChildReplacement("#toolTip#", PPTIcon.toolTip);
		iconRpl.addChildReplacement("#imgName#", PPTIcon.icon);
		iconRpl.addChildReplacement("#onclick#", PPTIcon.getOnClick(currentData));

		iconRpl = iconGrpRpl.registerChildReplacement("#icon#");
		iconRpl.addChildReplacement("#toolTip#", TABIcon.toolTip);
		iconRpl.addChildReplacement("#imgName#", TABIcon.icon);
		iconRpl.addChildReplacement("#onclick#", TABIcon.getOnClick(currentData));
		
		iconRpl = iconGrpRpl.registerChildReplacement("#icon#");
		iconRpl.addChildReplacement("#toolTip#", SDFIcon.toolTip);
		iconRpl.addChildReplacement("#imgName#", SDFIcon.icon);
		iconRpl.addChildReplacement("#onclick#", SDFIcon.getOnClick(currentData));

		iconRpl = iconGrpRpl.registerChildReplacement("#icon#");
		iconRpl.addChildReplacement("#toolTip#", TRANSPOSEIcon.toolTip);
		iconRpl.addChildReplacement("#imgName#", TRANSPOSEIcon.icon);
		iconRpl.addChildReplacement("#onclick#", TRANSPOSEIcon.getOnClick(currentData));
		String html;
		// A template failure is rethrown as an Error, because this method declares only
		// IOException.
		try {
			html = DEFAULTBarTemplate.generateString(templatePR);
		} catch (IncorrectInputException e) {
			throw new Error(e);
		}
		int hitsPerPage = currentData.getNavigatorData().getHitsPerPage();
		// Marks the page-size option that matches the navigator's value as selected. With 100 hits
		// per page, the first " value='100'" becomes " value='100' selected='y'". Only the first
		// match changes, and a size with no such option leaves the HTML as it is.
		html = html.replaceFirst("( value='"+hitsPerPage+"')", "$1 selected='y'");
		res.getWriter().println(html);
	}
	
}
