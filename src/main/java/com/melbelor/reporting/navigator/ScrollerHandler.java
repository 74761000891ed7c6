/*
 * Drives the hit scroller frame of the report navigator. handleEvent moves the zero-based
 * first-hit index kept in the session's PageNavigatorData for the page-size, next, previous and
 * go-to events, and then outputDefaultPage renders the page. To render, outputDefaultPage fetches
 * enough hits from the current HitList and fills the scroller HTML template with the visible range
 * and the total, shown to the user as one-based numbers. The template is loaded once, when the
 * class is initialized, with the servlet context already substituted.
 */
package com.melbelor.reporting.navigator;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.HitList;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ScrollerHandler implements EventHandler<ReportOutputDataInterface>
{
	private static final long serialVersionUID = 1L;
	private static final StringTemplate SCROLLERTemplate;
	static {
		String tmpl = IOUtil.getResource(ScrollerHandler.class,"scroller.html");
		Map<String,String> m = new HashMap<String,String>();
		m.put("#SERVLETContext#",Settings.SERVLET_CONTEXT);
		SCROLLERTemplate = new StringTemplate(tmpl,m);
	}

	private static final String HITSEvent="hpp";
	private static final String GOTOEvent="go";
	private static final String NEXTEvent="nxt";
	private static final String PREVEvent="prv";
	/**
	 * The request parameter that carries the new page size has the same name as the event that
	 * sets it.
	 */
	private static final String PHITSPerPage = "hpp";

	private static final String IN_Hit = "hit";

@Override
public boolean handleEvent(ReportOutputDataInterface sData, HttpServletRequest req, HttpServletResponse res, String event) throws IOException {

	PageNavigatorData rData = sData.getNavigatorData();
	HitList hl = sData.getCurrentHitList();
	int oldFirstHit = rData.getFirstHitOnPage();
	int hitsPerPage = rData.getHitsPerPage();

	// The page-size event changes only hitsPerPage and keeps the current first hit.
	if (event.equals(HITSEvent)) {
		sData.getNavigatorData().setHitsPerPage(Integer.parseInt(req.getParameter(PHITSPerPage)));
		outputDefaultPage(sData,res);
		return true;
	}else if (NEXTEvent.equals(event)) {
		assert(oldFirstHit+1 <= hl.getKnownHitNumber() && !hl.hasCompletedExecution() ||
				oldFirstHit+1 < hl.getKnownHitNumber()):
			"Scroller: next called but hitlist is exausted: "+oldFirstHit+" "+hitsPerPage;
		// There is no upper bound check here; outputDefaultPage later clamps the last shown index
		// to the hits that are known.
		rData.setFirstHitOnPage(oldFirstHit+hitsPerPage);
	}else if (PREVEvent.equals(event)){
		assert(oldFirstHit>0):"Scroller: prev called and index is: "+oldFirstHit;
		int newFirstHit = oldFirstHit-hitsPerPage;
		// For example, a first hit of 5 with a page size of 10 gives -5, which is raised to 0, so
		// the page starts at the first hit.
		if (newFirstHit<0) {newFirstHit=0;}
		rData.setFirstHitOnPage(newFirstHit);
	}else if (GOTOEvent.equals(event)){
		String hit = req.getParameter(IN_Hit);
		if (!DataFormat.isInteger(hit)) {
			sData.addMessage(new Message("Invalid hit number: "+hit, Message.Level.WARNING,IN_Hit));
			outputDefaultPage(sData,res);
			return true;
		}
		// The user types a one-based number, so "1" becomes index 0, and "0" or a negative number
		// gives an index below 0 that is rejected.
		int hitIndex = Integer.parseInt(hit)-1;
		if (hitIndex<0) {
			sData.addMessage(new Message("Invalid hit number: "+hit, Message.Level.WARNING,IN_Hit));
			outputDefaultPage(sData,res);
			return true;
		}
		try {
			// When fewer hits than a full page from the target exist, the page is moved back to
			// end at the last known hit. For example, with 25 known hits, a page size of 10 and a
			// target of 40, index 39 is at least 25, so it becomes 15 and hits 16 to 25 are shown.
			// With only 4 known hits, 4 - 10 = -6 is raised to 0.
			if (!hl.ensureNHits(hitIndex+hitsPerPage)) {
				int nHits = hl.getKnownHitNumber();
				if (hitIndex>=nHits) {
					sData.addMessage(new Message("End of hitlist reached",Message.Level.COMMENT,IN_Hit));
					hitIndex = nHits-hitsPerPage;
					if (hitIndex<0) {
						hitIndex=0;
					}
				}
			}
		} catch (InterruptedException e) {
			LogHelper.LOG.info("Hit fetching interrupted by user request.");
			// An interrupted fetch writes no page but still reports the event as handled.
			return true;
		}
		rData.setFirstHitOnPage(hitIndex);
	}
	outputDefaultPage(sData,res);
	return true;
}


@Override
public void outputDefaultPage(ReportOutputDataInterface sData, HttpServletResponse res) throws IOException {

	PageNavigatorData nData = sData.getNavigatorData();
	HitList hl = sData.getCurrentHitList();

	int hitsPerPage = nData.getHitsPerPage();
	int firstHitIdx = nData.getFirstHitOnPage();
	int lastHitIdx = nData.getFirstHitOnPage()+hitsPerPage-1;
	try {
		// One hit past the page is requested so that the next control can be hidden when no
		// further hit exists; with first index 0 and a page size of 10, this asks for 11 hits.
		hl.ensureNHits(firstHitIdx+hitsPerPage+1);
	} catch (InterruptedException e1) {
		LogHelper.LOG.info("Hit fetching interrupted by user request.");
		return;
	}
	int nKnownHits = hl.getKnownHitNumber();
	boolean hasCompleted = hl.hasCompletedExecution();
	// For example, with 7 known hits and indexes 0 to 9 on the page, the last index becomes 6 and
	// the page shows "1" to "7".
	if (nKnownHits-1 < lastHitIdx) {lastHitIdx=nKnownHits-1;}

	String totlHits = Integer.toString(nKnownHits);
	if (!hasCompleted){
		// While the hit list is still executing, more hits may follow, so the total is shown in
		// red with a trailing "+".
		totlHits="<font color='red'>"+totlHits+"+</font>";
	}

	Replacement templatePR = SCROLLERTemplate.createTemplateReplacement();
	templatePR.addChildReplacement("#appId#", sData.getId());
	templatePR.addChildReplacement("#transActId#", Integer.toString(sData.getTransationSequence()));
	templatePR.addChildReplacement("#firstHit#", Integer.toString(firstHitIdx+1));
	templatePR.addChildReplacement("#lastHit#",Integer.toString(lastHitIdx+1));
	templatePR.addChildReplacement("#totalHits#", totlHits);
	templatePR.addChildReplacement("#scrollerURL#", sData.getNavigatorData().getServletURL());

	ServletHiddenElement hie = new ServletHiddenElement(sData, GOTOEvent,ReportServlet.SCROLLERFrameId);
	templatePR.addChildReplacement("#hidden#", hie.toString());

	// Only on the first page is #prev# given an empty spacer div.
	if (firstHitIdx==0) {
		templatePR.addChildReplacement("#prev#", "<div class='spc'></div>");
	}
	// Because one extra hit was requested, a known count equal to the last shown position means
	// nothing lies beyond this page, so #next# becomes a spacer.
	if (nKnownHits<=lastHitIdx+1) {
		lastHitIdx = nKnownHits-1;
		templatePR.addChildReplacement("#next#", "<div class='spc'></div>");
	}
	String html;
	try {
		html = SCROLLERTemplate.generateString(templatePR);
	} catch (IncorrectInputException e) {
		// Template errors are rethrown as an unchecked Error.
		throw new Error(e);
	}
	// Marks the first option whose value equals the page size as selected; $1 keeps the matched
	// text in front of the added attribute.
	html = html.replaceFirst("( value='"+hitsPerPage+"')","$1 selected='y'");
	res.getWriter().println(html);
}

}
