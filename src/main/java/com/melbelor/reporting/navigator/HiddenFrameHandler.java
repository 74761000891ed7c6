/*
 * Answers every event with the hidden frame page. The hidden.ahtml template, read once, gets the
 * servlet URL, the rf frame's name and the id 'rf' filled in.
 */
package com.melbelor.reporting.navigator;

import com.melbelor.io.IOUtil;
import com.melbelor.servlet.EventHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class HiddenFrameHandler implements EventHandler<ReportOutputDataInterface> {
	private static final long serialVersionUID = 1L;
	private static final String hiddenTemplate = IOUtil.getResource(FrameSetHandler.class,"hidden.ahtml");
		
	@Override
	public boolean handleEvent(ReportOutputDataInterface data, HttpServletRequest req, HttpServletResponse res, String event) throws IOException {
		outputDefaultPage(data, res);
		return true;
	}

	@Override
	public void outputDefaultPage(ReportOutputDataInterface sData, HttpServletResponse res) throws IOException {				
		// Unlike String.replace, replaceAll treats each pattern as a regex and reads $ and \ in
		// the replacement values specially.
		String html = hiddenTemplate.replaceAll("#reportURL#",sData.getNavigatorData().getServletURL()). //NON-NLS
				replaceAll("#frameName#",sData.getFrame("rf").getName()). //NON-NLS
				replaceAll("#frameId#","rf"); //NON-NLS
		res.getWriter().println(html);		
	}
}
