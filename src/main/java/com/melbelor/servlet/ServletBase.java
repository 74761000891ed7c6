package com.melbelor.servlet;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.io.IOUtil;
import com.melbelor.utility.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This Class is the base class for melbelor servlets. It keeps per-session
 * servlet data objects and delegates requests to the event handler of the
 * addressed frame.
 *
 */
public abstract class ServletBase extends HttpServlet {
    /** Default Serial Version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Counter for the data that is stored in the sessions GDataMap (increments
     * with each user session).
     */
    private static final AtomicInteger DATAIdCounter = new AtomicInteger();

    /**
     * The parameter name to get the servlet data object id that stores all user
     * class relevant data.
     */
    public static final String SERVLET_DATA_PNAME = "_d";

    /** The parameter name to get the event that is supposed to be handled. */
    public static final String EVENT_PNAME = "_e";

    /**
     * The parameter name to get the frame-id number of the frame in which the
     * event was fired.
     */
    public static final String FRAMEID_PNAME = "_f";

    /**
     * The parameter name to get the transaction number that is supposed to be
     * the correct one, communicated by the last request.
     */
    public static final String TRANSACTION_PNAME = "_t";

    /** The parameter name to get a time stamp. */
    public static final String TSTAMP_PNAME = "_tstamp";

    /** Name of submit. */
    public static final String SERVLET_SUBMIT_NAME = "_s";

    /** The session parameter name that holds the servlet data Map. */
    static final String SDATA_MAP_SNAME = "MELBELOR_SDATA_MAP";

    /** The String to be replaced in HTML with the servlet context. */
    public static final String HVARServletContext = "#SERVLETContext#";

    /**
     * Variable that can be used in HTMl to indicate that the Melbelor CSS files
     * should be used on the page.
     */
    public static final String HVARMelbelorCssLink = ".!--#MELBELOR.CSS#--.";

    /** The user object name under which it is stored in the session. */
    public static final String SESSIONUserObjectName = "USERObject";

    /**
     * This method should be overridden when specific code for HTTP-Get requests
     * should be done (HTTP-Get is normally used when this is a direct GET-URL
     * call, e.g. a webservice). Default behavior: performs the
     * doPost-Operation. Note that there is no downlading of files supported
     * here.
     *
     * @param req
     *            - HttpServletRequest object.
     * @param res
     *            - HttpServletresponse object.
     * @throws ServletException
     *             - any Exception thrown by a servlet.
     * @throws IOException
     *             - Exception thrown in IO processing.
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse res)
            throws ServletException, IOException {
        // When downloads are required, the processing has to be handled and
        // overwritten in the child
        doPost(req, res);
    }

    /**
     * This method should be overridden when specific code for HTTP-Posts
     * requests should be done. The default implementation will first retrieve
     * the ApplicationData object from the session. The object is identified by
     * the id that is specified in the URL as Attribute SERVLET_DATA_PNAME ="_d"
     * . After that, the operation is delegated to the eventHandler of the
     * application data object.
     *
     * @param req
     *            - HttpServletRequest object.
     * @param res
     *            - HttpServletresponse object.
     * @throws ServletException
     *             - any Exception thrown by a servlet.
     * @throws IOException
     *             - Exception thrown in IO processing.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse res)
            throws ServletException, IOException {
        // Get the ID of the Data object a
        String sID = (String) req.getAttribute(SERVLET_DATA_PNAME);
        // A request attribute is checked before the request parameter, so a servlet that forwards
        // here can choose the data id without changing the query string.
        if (sID == null) {
            sID = req.getParameter(SERVLET_DATA_PNAME);
        }
        boolean firstCall = false;
        // No id at all counts as a first call. It gets a fresh id, and the timeout check below is
        // skipped for it.
        if (sID == null) {
            // If sID is still null, then assume FirstCall
            sID = getInititalServletDataID();
            firstCall = true;
        }
        // The session is created if it does not exist yet. Every data object of this browser
        // session lives in the one map kept in it.
        HttpSession ses = req.getSession();
        Map<String, ServletDataInterface> sDataMap = getSessionServletMap(ses);

        // initialize a new application data object
        ServletDataInterface data = sDataMap.get(sID);
        ServletDataInterface sData;
        if (data == null) {
            // An id that was sent but is not in the map means the data is gone, for example
            // because the session expired. The default handleTimeout throws, so nothing after this
            // runs unless a subclass overrides it.
            if (!firstCall) {
                handleTimeout(req, sID);
            }
            User user = getUser(req, res);
            // Without a user the request ends here, and this method writes nothing to the
            // response.
            if (user == null) {
                return;
            }
            String server = getServerURL(user, req);
            sData = initServletData(ses, sID, server, user);
            // The map is a plain HashMap shared by all requests of the session, so writes to it
            // are done under its own lock.
            synchronized (sDataMap) {
                sDataMap.put(sID, sData);
            }
        } else {
            // By default convertExternalServletData returns the same object. Only a replaced
            // object is stored again, under its own id.
            sData = convertExternalServletData(sID, data);
            if (sData != data) {
                synchronized (sData) {
                    sDataMap.put(sData.getId(), sData);
                }
            }
        }
        String transaction = req.getParameter(TRANSACTION_PNAME);
        // A missing _t is read as 0, which is what a new ServletData starts at, so a first request
        // without it still matches. A _t that is not a number makes parseInt throw
        // NumberFormatException.
        int expectedTransaction = (transaction == null) ? 0 : Integer.parseInt(transaction);
        String event = req.getParameter(EVENT_PNAME);
        // A differing sequence number means the page that was submitted is not the latest one
        // rendered, for example after the back button or a double submit.
        if (sData.getTransationSequence() != expectedTransaction) {
            ServletDataInterface newData = handleTransactionMismatch(sData, event);
            // The event is dropped on a mismatch, so the default page is shown instead of running
            // the action a second time.
            event = null;
            if (newData != null) {
                sData = newData;
            }
        }
        // First store the *values* into the session data map
        Enumeration<String> pNames = req.getParameterNames();
        // Every parameter is copied into the data, including _d, _e, _f and _t, and this also
        // happens after a mismatch. A single value is stored through setElementValue and several
        // values as an array.
        while (pNames.hasMoreElements()) {
            String pName = pNames.nextElement();
            String[] pVals = req.getParameterValues(pName);
            if (pVals.length == 1) {
                sData.setElementValue(pName, pVals[0]);
            } else {
                sData.setElementValues(pName, pVals);
            }
        }
        // Then get the frame which handles the appropriate call back events
        String frameId = req.getParameter(FRAMEID_PNAME);
        // A null or empty _f selects the default frame "mf".
        Frame frame = sData.getFrame(frameId);
        // And get the event handler for the frame
        res.setContentType("text/html");
        // Set Header such that older internet explorer versions
        // work well with HTML5.
        res.setHeader("X-UA-Compatible", "IE=edge");
        // Content type and header are set before the handler runs, because headers can no longer
        // change once the handler has written to the response.
        EventHandler eh = sData.getEventHandler(frame);
        if (eh == null) {
            // This check still applies when assertions are disabled in getEventHandler.
            throw new Error("EventHandler not found for frame: " + frameId);
        }
        if ((event == null) || (event.length() == 0)) {
            eh.outputDefaultPage(sData, res);
        } else {
            eh.handleEvent(sData, req, res, event);
        }
    }

    /**
     * Get the server URL from the request object.
     *
     * @param user
     *            user for which to get the server.
     * @param req
     *            the http request that enabled the request
     * @return URL string for the server (HOST + protocol +port)
     */
    private static String getServerURL(final User user, final HttpServletRequest req) {
        // A base URL set on the user takes precedence over what the request reports.
        String server = user.getServerBaseURL();
        if (server != null) {
            return server;
        }
        StringBuilder serverSB = new StringBuilder(50);
        serverSB.append(req.getScheme()).append("://").append(req.getServerName());
        if ((!"http".equals(req.getScheme()) || req.getServerPort() != 80)
                && (!"https".equals(req.getScheme()) || req.getServerPort() != 443)) {
            serverSB.append(':').append(req.getServerPort());
        }
        server = serverSB.toString();
        return server;
    }

    /**
     * Retrieve the user, will normally try to retrieve it from the session.
     *
     * @param req
     *            the servlet request
     * @param res
     *            the servlet response
     * @return the user if any
     * @throws ServletException
     *             if something went wrong
     */
    protected User getUser(final HttpServletRequest req, final HttpServletResponse res)
            throws ServletException {
        return getRequestUser(req, res, "base");
    }

    /**
     * Retrieve the user.
     *
     * @param ses
     *            the http session
     * @return the user if any
     */
    public static User getSessionUser(final HttpSession ses) {
        // Returns null when no user has been stored in this session yet.
        return (User) ses.getAttribute(SESSIONUserObjectName);
    }
    /**
     * Retrieve the user, will normally try to retrieve it from the session.
     *
     * @param req
     *            the servlet request
     * @param res
     *            the servlet response
     * @param appParam
     *            the application parameter
     * @return the user if any
     * @throws ServletException
     *             if something went wrong
     */
    public static User getRequestUser(final HttpServletRequest req, final HttpServletResponse res, final String appParam)
            throws ServletException {
        HttpSession ses = req.getSession();
        // The user is looked up in the session first. The verifier is asked only once per session,
        // and its result is cached in the session.
        User user = (User) ses.getAttribute(SESSIONUserObjectName);
        if (user == null) {
            user = UserVerifier.ACTIVEUserVerifyier.getRemoteUserObject(req, res, appParam);
            // A null from the verifier is not cached, so the next request asks the verifier again.
            if (user == null) {
                return null;
            }
            ses.setAttribute(SESSIONUserObjectName, user);
        }
        return user;
    }
    /**
     * Handles the time out exception may run in the server.
     *
     * @param req
     *            the original request CURRENTLY UNUSED
     * @param sid
     *            the session ID CURRENTLY UNUSED
     * @throws TimeoutException
     *             the Exception that should be thrown
     */
    protected void handleTimeout(final HttpServletRequest req, final String sid)
            throws TimeoutException {
        // The default handling is to throw. Subclasses may override this to recover instead.
        throw new TimeoutException("Sorry, your Session has timed out. Please restart.");
    }

    /**
     * Handles the transaction Number Mismatch. Default implementation adds an
     * error message to the data and keeps using it.
     *
     * @param data the servlet data devoted to this servlet only
     * @param event the event that was supposed to be performed
     * @return the servlet data to be used and to handle it, or null to keep the current one
     */
    protected ServletDataInterface handleTransactionMismatch(
            final ServletDataInterface data, final String event) {
        data.addMessage(new Message("There has been a transaction mismatch by "
                + "either the use of the back button, "
                + "duplicate submission or a timeout.",
                Message.Level.ERROR, null));
        // Returning null keeps the current data, so the caller shows the default page with this
        // error message added.
        return null;
    }

    /**
     * This converts external session data to internal session data. If external session data
     * is received, this can be used to convert it to internal session data. The
     * {@link #initServletData(HttpSession, String,  String, User)}
     * should be called inside this method. If no external data is expected this method can be
     * left as it is.
     *
     * @param sID
     *            the id of the session
     * @param data
     *            the external session data
     * @return servlet data
     */
    protected ServletDataInterface convertExternalServletData(final String sID,
            final ServletDataInterface data) {
        return data;
    }
    /**
     * This function has to be implemented to initialize the Application
     * specific data object. Has to be synchronized.
     *
     * @param session
     *            the session
     * @param dataID
     *            the data id to use for the servlet data
     * @param serverUrl
     *            the server URL
     * @param usr the user on behalf of which this session is running
     * @return the servlet data to use
     * @throws TimeoutException
     *             if something goes wrong with the initialization
     */
    protected abstract ServletDataInterface initServletData(
            final HttpSession  session, final String dataID, final String serverUrl, final User usr)
                throws TimeoutException;

    /**
     * Get a new servlet initial ID.
     *
     * @return id as string
     */
    protected String getInititalServletDataID() {
        // The name of the concrete servlet class plus a counter, for example "com.x.MyServlet7".
        // The counter is shared with getNextDataAppId, so no number is handed out twice by either
        // method.
        return this.getClass().getName() + DATAIdCounter.incrementAndGet();
    }

    /**
     * Get a new servlet data ID.
     *
     * @return id as number
     */
    public static final int getNextDataAppId() {
        return DATAIdCounter.incrementAndGet();
    }
    /**
     * Convenience method for getting the main data map from a session.
     *
     * @param ses
     *            the session
     * @return the servlet data Map
     */
    protected static Map<String, ServletDataInterface> getSessionServletMap(final HttpSession ses) {
        // Normally this should be there...
        Map<String, ServletDataInterface> dMap =
                (Map<String, ServletDataInterface>) ses.getAttribute(SDATA_MAP_SNAME);
        // This fast path runs without a lock. The lock below is taken only when the map is
        // missing.
        if (dMap != null) {
            return dMap;
        }
        // ...if lock and try again
        synchronized (ses) {
            // the the map is null, then initialize one
            dMap = (Map<String, ServletDataInterface>) ses.getAttribute(SDATA_MAP_SNAME);
            if (dMap == null) {
                dMap = new HashMap<String, ServletDataInterface>();
                ses.setAttribute(SDATA_MAP_SNAME, dMap);
            }
        }
        return dMap;
    }
    /**
     * Create a String according to an HTTP-GET URL convention that may be
     * appended to a servlet URL for navigation.
     *
     * @param sData
     *            the ApplicationDataObjet that should be assigned the request
     * @param event
     *            the name of the event that should be triggered
     * @param frameId
     *            the frame ID for which the event is supposed to be triggered
     * @return the String to be appended as a URL
     *
     */
    public static String getURLPostfix(final ServletDataInterface sData, final String event,
            final String frameId) {
        return getURLPostfix(sData, event, frameId, true, true);
    }

    /**
     * Create a String according to an HTTP-GET URL convention that may be
     * appended to a servlet URL for navigation.
     *
     * @param sData
     *            the ApplicationDataObjet that should be assigned the request
     * @param event
     *            the name of the event that should be triggered
     * @param frameId
     *            the frame ID for which the event is supposed to be triggered
     * @param transAddition
     *            if true will add information about the transaction number, if false
     *            this may be added by element that are based on the URL
     * @param tstpAddition
     *            if true will add information about the timestamp, if false
     *            this may be added by element that are based on the URL
     * @return the String to be appended as a URL
     *
     */
    public static String getURLPostfix(final ServletDataInterface sData, final String event,
            final String frameId, final boolean transAddition, final boolean tstpAddition) {
        StringBuilder sb = new StringBuilder(200);
        if (event != null) {
            // For example, event "save", frame "mf", id "X1" and sequence 3 give
            // "_e=save&_f=mf&_d=X1&_tstamp=<ms>&_t=3". Values are appended as given, without URL
            // encoding.
            sb.append(ServletBase.EVENT_PNAME).append('=').append(event).append('&');
        }
        if (frameId != null) {
            sb.append(ServletBase.FRAMEID_PNAME).append('=').append(frameId).append('&');
        }
        // _d is always present, so the separators before _tstamp and _t can be written without
        // checking whether anything came first.
        sb.append(ServletBase.SERVLET_DATA_PNAME).append('=').append(sData.getId());
        if (tstpAddition) {
            sb.append('&').append(ServletBase.TSTAMP_PNAME).append('=')
            .append(System.currentTimeMillis());
        }
        if (transAddition) {
            sb.append('&').append(ServletBase.TRANSACTION_PNAME).append('=')
            .append(sData.getTransationSequence());
        }
        return sb.toString();
    }

    /**
     * Get HTML resource and do some processing that is specific to Melbelor-type
     * HTML files. SHould *always* be used for retrieving HTML files.
     *
     * @param baseClass
     *            the class from which the relative path is referred
     * @param fileName
     *            the path of the resource relative to the base class
     * @return the resource file as string
     */
    public static String getHTMLResource(final Class<?> baseClass, final String fileName) {
        // The link uses the context without a leading slash because the template already has one.
        // In the HTML body the slash is added explicitly.
        String cssLink = "<link href='/#SERVLETContext#/css/Melbelor.css' "
                + "rel='stylesheet' type='text/css' />";
        cssLink = cssLink.replaceAll("#SERVLETContext#", Settings.SERVLET_CONTEXT);
        String html = IOUtil.getResource(baseClass, fileName);
        html = html.replaceAll("#SERVLETContext#", '/' + Settings.SERVLET_CONTEXT);
        // Stylesheet links that point at webRoot are removed from the page. These are regular
        // expressions.
        html = html.replaceAll("<link [^>]+webRoot[^>]+/>", "");
        // In this pattern "." matches any character, so "<!--#MELBELOR.CSS#-->" in the HTML is
        // replaced by the stylesheet link.
        html = html.replaceAll(".!--#MELBELOR.CSS#--.", cssLink);
        return html;
    }

    /**
     * Sets HTTP-Header values such that the response is not cached.
     *
     * @param res
     *            the HTTP response
     */
    public static void setNoCache(final HttpServletResponse res) {
        res.addHeader("Cache-Control", "no-cache");
        res.addHeader("Pragma", "no-cache");
        res.addDateHeader("Expires", 0);
    }

    /**
     * Sets HTTP-Header values such that the response is determines cache
     * settings.
     *
     * @param res
     *            the HTTP response
     * @param timeSec
     *            the time for which the resource should be cached in browser
     */
    public static void setCache(final HttpServletResponse res, final int timeSec) {
        res.setHeader("Cache-Control", String.format("max-age=%d, public", timeSec));
        res.setHeader("Pragma", "");
    }

    /**
     * Sets HTTP-Header values such that the response is downloaded instead of
     * shown in the browser.
     *
     * @param res
     *            the HTTP response
     * @param fName
     *            the file name to offer for the download
     */
    public static void setOfBrowser(final HttpServletResponse res, final String fName) {
        // The file name is inserted as is, with no quoting.
        res.addHeader("Content-Disposition", "attachment; filename=" + fName);
    }

    /**
     * Sets new application data, store it in the Session. Usually this
     * shoud be called in the init Servlet.data method.
     *
     * @param newData
     *            this is the new data
     */
    public static void setNewApplicationData(final ServletDataInterface newData) {
        Map<String, ServletDataInterface> sDataMap =
                getSessionServletMap(newData.getSession());
        sDataMap.put(newData.getId(), newData);
    }

    /**
     * Retrieve the application data with a specific ID.
     *
     * @param id
     *            the ID of the data object
     * @param session
     *            the session the data object is stored for
     * @return the servlet data object
     */
    public static ServletDataInterface getServletData(final String id, final HttpSession session) {
        Map<String, ServletDataInterface> sDataMap =
                getSessionServletMap(session);
        //Retrieve the application data
        return sDataMap.get(id);
    }

    /**
     * Convenience method to stream a file as the HTTPResponse. Dependent on the
     * offBrowser flag, the file will be opened inside the internet browser or
     * downloaded.
     *
     * @param res
     *            the HTTP Response to be used for streaming
     * @param f
     *            the file to stream
     * @param mimeType
     *            the mime type to e used for streaming
     * @param offBrowser
     *            if true, the file should be downloaded, else it will be opened
     *            inside the browser
     * @throws IOException
     *             if something goes wrong during streaming
     */
    public static void streamFile(final HttpServletResponse res, final File f,
            final String mimeType, final boolean offBrowser)
                    throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
        // Headers are set before the first byte is copied, because after that the response is
        // committed.
        OutputStream out = res.getOutputStream();

        FileChannel inCh = in.getChannel();
        WritableByteChannel outCh = Channels.newChannel(out);

        String fName = f.getName();
        String mimeTypeL = mimeType;
        // Fall back to binary data if no MIME type is given
        if (mimeTypeL == null) {
            mimeTypeL = ServletConstants.MIME_OCTET;
            System.err.printf("Unknown mime type for %s\n", fName);
        }
        res.setContentType(mimeTypeL);
        // Output the Content-Length and Last-Modified headers
        res.setContentLength((int) inCh.size());
        res.setDateHeader("Last-Modified", f.lastModified());
        if (offBrowser) {
            ServletBase.setOfBrowser(res, fName);
        }
        long position = 0;
        long remaining = inCh.size();

        // transferTo may copy fewer bytes than asked for, so the loop runs until everything has
        // been sent.
        while (remaining > 0) {
            long transferred = inCh.transferTo(position, remaining, outCh);
            position += transferred;
            remaining -= transferred;
        }
        outCh.close();
        inCh.close();
        out.close();
        } finally {
            // The input stream is closed even when sending fails, and also when it was already
            // closed through its channel above.
            in.close();
        }
    }


}
