/*
 * Renders the report-format select bar and switches reports when the bar is submitted. On the
 * 'chg' event, ReportManager turns the selected reportId into new report output data. The first
 * hit on the page is carried over, the bar is written with reloadReport true and the opening is
 * logged. Any other event just redraws the bar for the current data with reloadReport false. The
 * template is read once into a static field.
 */
package com.melbelor.reporting.navigator;

import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;

import java.io.IOException;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class FormatSelectHandler implements EventHandler<ReportOutputDataInterface> {
	private static final long serialVersionUID = 1L;
	private static final String FORMATTemplate = ServletBase.getHTMLResource(FrameSetHandler.class,"formatBar.ahtml");
	private static final String CHANGEFormatEvent = "chg";
	
	@Override
	public boolean handleEvent(ReportOutputDataInterface data, HttpServletRequest req, HttpServletResponse res, String event) throws IOException {				
		if (CHANGEFormatEvent.equals(event)) {
			//change format event			
			String selReportId = req.getParameter("reportId");
			
			// in case of absent origin report format options this parameter will be null
			//TODO may be we need to error page here? to notify user with some message     
			ReportOutputDataInterface newData = ReportManager.MANAGER.createReportOutputData(data, selReportId);
			// Copying the position keeps the new format on the same page of hits as the old one.
			newData.getNavigatorData().setFirstHitOnPage(data.getNavigatorData().getFirstHitOnPage());			
			outputDefaultPage(newData,res,true);		
			newData.logOpenNewReport("FormatSelect", null); //User Event
			return true;
		}
		outputDefaultPage(data,res,false);
		return true;
	}

	@Override
	public void outputDefaultPage(ReportOutputDataInterface sData, HttpServletResponse res) throws IOException {
		outputDefaultPage(sData,res,false); 	
	}
	
	public void outputDefaultPage(ReportOutputDataInterface sData, HttpServletResponse res, boolean reloadReport) throws IOException {						
		String html = FORMATTemplate;
		
		//TODO think about the reload report option, maybe we can just generate estimation and reported elements
		if (reloadReport) html =html.replaceAll("#reloadReport#","true");
		else html = html.replaceAll("#reloadReport#","false");
		
		// Built from the 'chg' event name, which handleEvent tests for, and the 'ff' frame id.
		ServletHiddenElement hie = new ServletHiddenElement(sData,CHANGEFormatEvent,"ff");						
		
		SelectElement selectList = new SelectElement(sData,"reportId");
		selectList.setStyleSheetClass("text");
		selectList.setOnChangeScript("this.form.submit();");
		// Option groups come from every registered generator, grouped by access level and owner.
		OptionGroupElement[] oges = ReportManager.MANAGER.getReportOptionGroupsElements(sData);
		selectList.addOptionGroup(oges);
		
		// replaceAll reads $ and \ in replacement text as group references and escapes, so text
		// values go through quoteReplacement; the integer sequence needs no quoting.
		html =html.replaceAll("#appId#", Matcher.quoteReplacement(sData.getId())).replaceAll("#transActId#", Integer.toString(sData.getTransationSequence())).replaceAll("#hidden#", Matcher.quoteReplacement(hie.toString())).replaceAll("#select#",Matcher.quoteReplacement(selectList.toString()));
		res.getWriter().println(html);			
	}
}
