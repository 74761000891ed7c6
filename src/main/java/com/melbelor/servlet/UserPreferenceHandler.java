/*
 * Event handler for the user preference dialog, shared through the single INSTANCE. On the save
 * event it reads the name and value request parameters, stores them on the session user and queues
 * an HTML-escaped confirmation message. For every event it then writes the dialog through
 * UserPrefForm and clears the message list, so a message is shown only once.
 */
package com.melbelor.servlet;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the user preference dialog.
 * 
 * @see com.melbelor.servlet.UserPreferenceServlet
 */
class UserPreferenceHandler implements EventHandler<ServletData> {
    private static final long serialVersionUID = 1L;

    static final UserPreferenceHandler INSTANCE = new UserPreferenceHandler();

    /** Triggered when saving one preference */
    public static final String EVENT_SAVEPREF = "savePreference";
    /**
     * request parameter name which contains the user preference name.
     * 
     */
    public static final String PARAM_PREFNAME = "pName";
    /**
     * request parameter name which contains the user preference value.
     * 
     */
    public static final String PARAM_PREFVALUE = "pVal";

    @Override
    public boolean handleEvent(final ServletData data, final HttpServletRequest req,
            final HttpServletResponse res, final String event) throws IOException, ServletException, MelbelorError {
        if (EVENT_SAVEPREF.equals(event)) {
            String prefName = req.getParameter(PARAM_PREFNAME);
            String prefVal = req.getParameter(PARAM_PREFVALUE);
            // A missing value parameter is stored as an empty string rather than null.
            if (prefVal == null) {
                prefVal = "";
            }

            data.getUser().setPreference(prefName, prefVal);
            // String.valueOf turns a missing name into "null", so escapeHtml, which calls
            // s.length(), does not fail. Escaping keeps the submitted name and value from being
            // read as markup in the message.
            data.addMessage(new Message("Preference set " + escapeHtml(String.valueOf(prefName)) + '='
                    + escapeHtml(prefVal), Message.Level.COMMENT, null));
        } // else : nothing to do

        outputDefaultPage(data, res);
        // Returns true for every event, including ones this handler does not recognise, after the
        // page has been written.
        return true;
    }

    @Override
    public void outputDefaultPage(final ServletData data, final HttpServletResponse res) throws IOException {
        try {
            res.getWriter().println(UserPrefForm.toHTML(data));
        } catch (IncorrectInputException e) {
            // A template failure is rethrown as MelbelorError carrying the same messages.
            throw new MelbelorError(e.getMessages());
        }
        // Cleared only after the page is written, so the queued messages appear in this output and
        // are not repeated on the next render.
        data.clearMessageList(); // message is displayed on screen
    }

    /**
     * Replaces the five HTML-special characters with entities and copies all other characters
     * unchanged; for example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(final String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
