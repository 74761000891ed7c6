package com.melbelor.servlet;

import com.melbelor.general.User;
import com.melbelor.servlet.element.ElementValueContainerInterface;
import com.melbelor.utility.Message;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * The basic data stored on *any* servlet without any means of authentication.
 * NOTE*** IF Classes change in this class, Serversafe will be lost, i.e. re-logins will be
 * required
 *
 */
public interface ServletDataInterface extends ElementValueContainerInterface {

    /**
     * Get the user associated with this session.
     *
     * @return the associated user
     */
    User getUser();

    /**
     * Getter for the session.
     *
     * @return the HTTPSession
     */
    HttpSession getSession();

    /**
     * This returns the URL of the server that is accessed.
     *
     * @return the URL of the server used
     */
    String getServerUrl();

    /**
     * Get the unique ID of the data for storing in the session.
     *
     * @return the unique ID of user class data
     */
    String getId();

    /**
     * Register one or more event handler and the frame they are associated
     * with.
     *
     * @param frame
     *            the frame the eventHandler is supposed to process
     * @param eh
     *            the eventHandler that is used to process the frame
     */
    void addEventHandler(Frame frame, EventHandler<? extends ServletDataInterface> eh);

    /**
     * Getter for the *single* eventHandler currently.
     *
     * @param frame
     *            the frame for which the handle should be gotten
     * @return the eventHandler associated with the frame
     */
    EventHandler<? extends ServletDataInterface> getEventHandler(final Frame frame);

    /**
     * Get All Messages of a specific type.
     *
     * @param level
     *            the message level to get the messages for
     * @return list of messages with the level
     */
    List<Message> getMessages(Message.Level level);

    /**
     * Retrieves all messages.
     *
     * @return the list of messages that is stored
     */
    List<Message> getMessages();

    /**
     * Adds a list of messages to the ones that exist.
     *
     * @param messages
     *            a messages list
     */
    void addMessages(Collection<Message> messages);

    /**
     * Adds a list of messages to the ones that exist.
     *
     * @param messages
     *            a messages list
     */
    void addMessages(Message[] messages);

    /**
     * Adds another single message.
     *
     * @param msg
     *            the message to add
     */
    void addMessage(Message msg);

    /**
     * clears the message list.
     */
    void clearMessageList();

    /**
     * Increment the Transaction number counter.
     */
    void incrementTransaction();

    /**
     * Gets the transaction sequence number from the data object. Note: This is
     * only interesting for server applications that want to a specific
     * functionality.
     *
     * @return the transaction Counter
     */
    int getTransationSequence();

    /**
     * Get the frame with the respective id, if the frameId is null or empty then the
     * "default" frame (id=mf) is returned. As long as there is a
     * single frame, the id could be null.
     *
     * @param id
     *            the frame ID
     * @return the frame with respective id
     */
    Frame getFrame(String id);

}
