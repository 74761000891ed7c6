/*
 * Servlet for the user preference dialog. Each ServletData it creates registers
 * UserPreferenceHandler.INSTANCE for the main frame, so events for that frame reach the handler.
 */
package com.melbelor.servlet;

import com.melbelor.general.User;

import javax.servlet.http.HttpSession;

public class UserPreferenceServlet extends ServletBase {
    private static final long serialVersionUID = 1L;

    /** The main frame id. */
    public static final Frame MAIN_FRAME = ServletData.createDefaultFrame("mainFrame");

    @Override
    protected ServletData initServletData(final HttpSession session, final String dataId, final String serverUrl,
            final User user) throws TimeoutException {
        return new ServletData(session, dataId, serverUrl, user) {
            private static final long serialVersionUID = 1L;
            {
                // The instance initializer runs during construction, so the handler is registered
                // before the data object is returned.
                addEventHandler(MAIN_FRAME, UserPreferenceHandler.INSTANCE);
            }
        };
    }
}
