package com.melbelor.servlet;

import com.melbelor.general.User;
import com.melbelor.utility.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

/**
 * This is the base class for data that needs to be stored on a per user basis
 * on application servers. The servlet data objects is server within an eventHandler and contains
 * most information for handling requests from websites and generate appropriate responses.
 * In addition the servlet data
 * stores information on the individual user and its interaction with the web
 * resource.
 *
 */
public abstract class ServletData implements Serializable, ServletDataInterface {
    /** Default Serial Version UID. */
    private static final long serialVersionUID = 1L;

    /** Counter incremented for every servlet data object, used to create ID. */
    protected static final AtomicInteger IDGenerator = new AtomicInteger(0);

    /**
     * The session with which the application data is stored. It is normally
     * fetched using the Session-ID (e.g. JSESSIONID) as defined by JSR 154
     * Servlet specification.
     */
    private final HttpSession session;

    /** The name of the server to acess ( [http|https]://<complete-serverURL> */
    private final String serverUrl;

    /**
     * The ID of the ServletData object. It is unique for the scope of a
     * session.
     */
    private String dataId;

    /**
     * The Transaction sequence number used to deal with problems with back
     * buttons of the browser.
     */
    private AtomicInteger transactionSequnceNum = new AtomicInteger(0);

    /** A list of messages added by the servlet for communication to the user. */
    private List<Message> messageList;

    /** A string map to store values of all elements on the servlet page. */
    private final Map<String, String[]> elementValuesMap;

    /**
     * The eventHandler and frame of the servlet. There can be multiple event
     * handler for a servlet with a frame that is associated with a specific
     * event handler.
     */
    protected final Map<Frame, EventHandler<? extends ServletDataInterface>> eventHandler;
    /** Map to store frames based on ID. */
    protected final Map<String, Frame> frameMap;

    /**
     * The user on behalf of which this session is running.
     */
    private User user;

    /**
     * The default Frame-ID, in the case there is only one frame.
     */
    public static final String DEFAULTFRAME_ID = "mf";

    /**
     * Constructor that sets the very basic values.
     *
     * @param session
     *            the User session
     * @param dataId
     *            the ID to use for the data
     * @param serverUrl
     *            the URL of the server used
     * @param user the user on behalf of which this session is running
     */
    protected ServletData(final HttpSession session, final String dataId,
            final String serverUrl, final User user) {
        // Every map and list starts empty, so the lookups below never find a null collection.
        this.messageList = new ArrayList<Message>();
        elementValuesMap = new HashMap<String, String[]>();
        eventHandler = new HashMap<Frame, EventHandler<? extends ServletDataInterface>>();
        frameMap = new HashMap<String, Frame>();
        this.session = session;
        this.serverUrl = serverUrl;
        this.user = user;
        this.dataId = dataId;
    }

    /**
     * Constructor that sets the very basic values and generates a new data ID.
     *
     * @param session
     *            the User session
     * @param serverUrl
     *            the URL of the server used
     * @param user the user on behalf of which this session is running
     */
    public ServletData(final HttpSession session, final String serverUrl, final User user) {
        // The generated id looks like "melbelor.SD12". The counter belongs to ServletData and is
        // separate from the one in ServletBase.
        this(session, "melbelor.SD" + IDGenerator.incrementAndGet(), serverUrl, user);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpSession getSession() {
        return session;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return dataId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public User getUser() {
        return user;
    }

    /**
     * Get all messages that refer to the given reference.
     *
     * @param messageReference
     *            the reference of the messages
     * @return list of matching messages, empty if the reference is null
     */
    public List<Message> getMessages(final Object messageReference) {
        // A null reference matches nothing and gives a new empty list.
        if (messageReference == null) {
            return new ArrayList<Message>();
        }
        List<Message> subList = new ArrayList<Message>(messageList.size());
        for (int i = 0; i < messageList.size(); i++) {
            Message message = messageList.get(i);
            // Messages whose reference is null are never matched, because equals is called on the
            // argument.
            if (messageReference.equals(message.getReference())) {
                subList.add(messageList.get(i));
            }
        }
        return subList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Message> getMessages(final Message.Level level) {
        List<Message> subList = new ArrayList<Message>(messageList.size());
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).getLevel() == level) {
                subList.add(messageList.get(i));
            }
        }
        return subList;
    }

    /**
     * Get All Messages of a specific type. If 'plusMoreSevere" is true, also
     * more messages from a higher level are added.
     *
     * @param level
     *            the message level to get the messages for
     * @param plusMoreSevere
     *            if also messages of a more severe nature shall be returned
     * @return list of messages with the level or any more severe requirements
     */
    public List<Message> getMessages(final Message.Level level, final boolean plusMoreSevere) {
        List<Message> list = getMessages(level);
        // ERROR is treated as the most severe level, so there is nothing to add for it. For
        // WARNING the ERROR messages are appended, and for COMMENT both WARNING and ERROR. The
        // asked-for level comes first in the list.
        if (!plusMoreSevere || (level == Message.Level.ERROR)) {
            return list;
        }
        if (level == Message.Level.COMMENT) {
            list.addAll(getMessages(Message.Level.WARNING));
        }
        list.addAll(getMessages(Message.Level.ERROR));
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Message> getMessages() {
        // This is the stored list itself, so callers that change it change the messages of this
        // data.
        return messageList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMessages(final Collection<Message> messages) {
        messageList.addAll(messages);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMessages(final Message[] messages) {
        for (int i = 0; i < messages.length; i++) {
            messageList.add(messages[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMessage(final Message msg) {
        messageList.add(msg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearMessageList() {
        messageList.clear();
    }

    /**
     * Delete all messages that refer to the given reference.
     *
     * @param messageReference
     *            the reference of the messages
     * @return the number of deleted messages
     */
    public int deleteMessages(final Object messageReference) {
        if (messageReference == null) {
            return 0;
        }
        int count = 0;
        // After a removal the index goes back one, so the element that moved into slot i is
        // checked too. For example, with references [a, a, b], removing a gives a count of 2.
        for (int i = 0; i < messageList.size(); i++) {
            Message m = messageList.get(i);
            if (messageReference.equals(m.getReference())) {
                messageList.remove(i);
                i--;
                count++;
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void incrementTransaction() {
        transactionSequnceNum.incrementAndGet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTransationSequence() {
        return transactionSequnceNum.get();
    }

    /**
     * returns the Event from the parameter map.
     *
     * @return the event string
     */
    public String getEvent() {
        return getElementValue(ServletBase.EVENT_PNAME);
    }


    /**
     * Get a copy of the present element values.
     *
     * @return a map containing the first value of each element key-value pair.
     */
    public Map<String, String> getElementValues() {
        Map<String, String> newMap = new HashMap<String, String>(elementValuesMap.size());
        for (Map.Entry<String, String[]> element : elementValuesMap.entrySet()) {
            // Only the first value of each element is copied, and the stored arrays are never
            // empty at this point.
            newMap.put(element.getKey(), element.getValue()[0]);
        }
        return newMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getElementValue(final String elementName) {
        assert (elementName != null);
        String[] vals = elementValuesMap.get(elementName);
        // Never returns null. A missing element, an empty array or a null first value all give "".
        if ((vals == null) || (vals.length == 0) || (vals[0] == null)) {
            return "";
        }
        return vals[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getElementValues(final String elementName) {
        assert (elementName != null);
        String[] val = elementValuesMap.get(elementName);
        if (val == null) {
            return new String[] {};
        }
        // Returns the stored array itself, not a copy.
        return val;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setElementValue(final String elementName, final String elementValue) {
        assert (elementName != null);
        // Setting null removes the element, so a stored single value is never null.
        if (elementValue == null) {
            removeElementValue(elementName);
            return;
        }
        String[] vals = new String[1];
        vals[0] = elementValue;
        elementValuesMap.put(elementName, vals);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setElementValues(final String elementName, final String[] elementValue) {
        assert (elementName != null);
        if (elementValue == null) {
            removeElementValue(elementName);
        } else {
            // The caller's array is stored as is, without copying.
            elementValuesMap.put(elementName, elementValue);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeElementValue(final String elementName) {
        assert (elementName != null);
        elementValuesMap.remove(elementName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAllValues() {
        elementValuesMap.clear();
    }

    /**
     * Clears the temporary data kept for one request; nothing here,
     * subclasses that keep some override it.
     */
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Frame getFrame(String id) {
        // Null and empty ids both select the default frame "mf".
        if ((id == null) || (id.length() == 0)) {
            id = DEFAULTFRAME_ID;
        }
        // The check works only with assertions enabled. Without them an unknown id returns null.
        assert (frameMap.get(id) != null) : "Frame with id=" + id + " does not exist!";
        return frameMap.get(id);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public EventHandler<? extends ServletDataInterface> getEventHandler(final Frame frame) {
        EventHandler<? extends ServletDataInterface> eh;
        if (frame == null) {
            // A null frame falls back to the handler of the default frame "mf".
            eh = eventHandler.get(frameMap.get(DEFAULTFRAME_ID));
        } else {
            eh = eventHandler.get(frame);
        }
        assert (eh != null) : "EventHandler for Frame " + frame.getName() + " not found!";
        return eh;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEventHandler(final Frame frm,
            final EventHandler<? extends ServletDataInterface> eh) {
        Frame oldVal = frameMap.put(frm.getId(), frm);
        if (oldVal != null) {
            // A frame with an id that is already registered replaces the old one. The old frame's
            // handler is removed, so the handler map never keeps a frame that frameMap no longer
            // points to.
            eventHandler.remove(oldVal);
        }
        eventHandler.put(frm, eh);
    }

    /**
     * Get the default frame with ID "mf".
     *
     * @param frameName the name of the Frame
     * @return the default Frame
     */
    public static final Frame createDefaultFrame(final String frameName) {
        return createFrame(DEFAULTFRAME_ID, frameName);
    }

    /**
     * Create a new Frame. When using a ListMap for multiple Frames make sure
     * each frame has a different ID. Frame ID is not allowed to be *null*
     *
     * @param id
     *            the frame ID
     * @param frameName
     *            the name of the Frame, used for display in dropdowns and
     *            tables for example
     * @return the new frame
     */
    public static Frame createFrame(final String id, final String frameName) {
        return new Frame(id, frameName);
    }
}
