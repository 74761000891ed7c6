/*
 * Handles the reload page. The submit event rebuilds every tree through DRTreeKeeper.reload and
 * records the reload messages, and every event ends by rendering the form.
 */
package com.melbelor.reporting.drReport.applicationTree;

import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletData;
import com.melbelor.utility.Message;
import com.melbelor.utility.MessageList;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ReloadHandler implements EventHandler<ServletData> {

	private static final long serialVersionUID = 1L;

	// Singleton
	static final ReloadHandler INSTANCE = new ReloadHandler();

	public static final String EVENT_SUBMIT = "submitData";

	@Override
	public boolean handleEvent(ServletData data, HttpServletRequest req,
				HttpServletResponse res, String event)
			throws IOException, ServletException, MelbelorError {
		MessageList msgs = new MessageList();
		if (EVENT_SUBMIT.equals(event)) {
			try {
				DRTreeKeeper.reload(msgs);
			} catch (IncorrectInputException e) {
				// On failure the reload messages are not added, and the previous trees stay in use
				// because the map is never replaced. The wrapped error carries the cause.
				throw new MelbelorError(new Message("Trees not updated!", Message.Level.ERROR, null), e);
			}
			data.addMessages(msgs.getMessages());
			data.addMessage(new Message("All tree's and graph's reloaded", Message.Level.COMMENT, null));
		}
		outputDefaultPage(data, res);
		return true;
	}

	@Override
	public void outputDefaultPage(
			ServletData data, HttpServletResponse res)
			throws IOException {
		try {
			res.getWriter().println(ReloadForm.toHTML(data));
		} catch (IncorrectInputException e) {
			throw new MelbelorError(e.getMessages());
		}
		// Messages are cleared after rendering, so each one appears on a single page only.
		data.clearMessageList();
	}
}
