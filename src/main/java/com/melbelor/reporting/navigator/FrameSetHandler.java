/*
 * Writes the frameset page for a report by filling in frameset.ahtml. Frame names come from the
 * output data's frames rf, hf, sf, ff and tf. Each child frame's URL is the servlet URL, then '?',
 * then the postfix ServletBase builds for that frame id. The report frame's URL is left empty, and
 * the template is loaded once per class.
 */
package com.melbelor.reporting.navigator;

import com.melbelor.io.IOUtil;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class FrameSetHandler implements EventHandler<ReportOutputDataInterface> {
	private static final long serialVersionUID = 1L;
	private static final String frameSetTemplate = IOUtil.getResource(FrameSetHandler.class,"frameset.ahtml");
	
	@Override
	public boolean handleEvent(ReportOutputDataInterface data, HttpServletRequest req, HttpServletResponse res, String event) throws IOException {
		outputDefaultPage(data, res);
		return true;
	}

	@Override
	public void outputDefaultPage(ReportOutputDataInterface sData, HttpServletResponse res) throws IOException {
		PageNavigatorData pnData = sData.getNavigatorData();		
		// String.replace swaps every literal occurrence with no regex handling, so the values need
		// no escaping; #rprtFrameName# and #report# both receive the rf frame's name.
		String html = frameSetTemplate.
				replace("#reportURL#",sData.getNavigatorData().getServletURL()). //NON-NLS
				replace("#rprtFrameName#",sData.getFrame("rf").getName()). //NON-NLS
				replace("#rprtFrameId#","rf"). //NON-NLS
				replace("#hidden#",sData.getFrame("hf").getName()). //NON-NLS
				replace("#scroller#",sData.getFrame("sf").getName()). //NON-NLS
				replace("#formatSelect#",sData.getFrame("ff").getName()). //NON-NLS
				replace("#toolBar#",sData.getFrame("tf").getName()). //NON-NLS
				replace("#report#",sData.getFrame("rf").getName()). //NON-NLS
				replace("#hURL#",pnData.getServletURL() + '?' + ServletBase.getURLPostfix(sData, null, "hf")). //NON-NLS
				replace("#sURL#",pnData.getServletURL() + '?' + ServletBase.getURLPostfix(sData, null, "sf")). //NON-NLS
				replace("#fURL#",pnData.getServletURL() + '?' + ServletBase.getURLPostfix(sData, null, "ff")). //NON-NLS
				replace("#tURL#",pnData.getServletURL() + '?' + ServletBase.getURLPostfix(sData, null, "tf")). //NON-NLS
				replace("#rURL#",""); //NON-NLS
		res.getWriter().println(html);		
	}
}
