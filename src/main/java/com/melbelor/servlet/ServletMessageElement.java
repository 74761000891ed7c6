package com.melbelor.servlet;

import com.melbelor.utility.Message;

import java.util.List;

/**
 * Class that prints all messages present in the applicationDataObject in an organized manner
 * from highest priority message to least.
 *
 */
public class ServletMessageElement {

    /**
     * The template for a message list in HTML. There are subtemplates for the
     * different message levels (e.g. ERROR)
     */
    private static final String HTML_TMPLT = "<ul>#ERROR#\n#WARNING#\n#COMMENT#\n</ul>\n";

    /**
     * The most basic HTML template for the List.
     */
    private static final String HTML_MSG_TEMPLT = "<li>#TYPE#: #MSG#</li>\n";

    /**
     * The template for a message list in plain text. There are subtemplates for the
     * different message levels (e.g. ERROR)
     */
    private static final String PLAIN_TMPLT = "#ERROR#\n#WARNING#\n#COMMENT#\n";

    /**
     * The most basic plain text template for a single message.
     */
    private static final String PLAIN_MSG_TEMPLT = "#TYPE#: #MSG#\n";

    /** The servlet data object. */
    private final ServletDataInterface sData;

    /**
     * Constructor, sets the servlet data object.
     *
     * @param data
     *            the servlet data object
     */
    public ServletMessageElement(final ServletDataInterface data) {
        this.sData = data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return toString(HTML_TMPLT, HTML_MSG_TEMPLT);
    }

    /**
     * Generate an output string for the element. This uses a more structured
     * approach when generating the output
     *
     * @param strctTmpl
     *            structure template to be used
     * @param msgTmpl
     *            template for printing the messages
     * @return the output string
     */
    public String toString(final String strctTmpl, final String msgTmpl) {
        List<Message> mList = sData.getMessages();
        StringBuilder sb = new StringBuilder(mList.size() * 100);
        StringBuilder sbTmp = new StringBuilder(20);
        // An empty message list gives "" and not an empty template.
        if (mList.size() == 0) {
            return "";
        }
        String result = strctTmpl;
        Message.Level[] levels = Message.Level.values();
        // Levels are processed from the last declared one to the first
        for (int i = levels.length - 1; i >= 0; i--) {
            Message.Level lvl = levels[i];
            sbTmp.setLength(0);
            sbTmp.append('#').append(lvl.toString()).append('#');
            String lvlName = sbTmp.toString();
            for (Message m : mList) {
                if (m.getLevel() != lvl) {
                    continue;
                }
                sb.append(msgTmpl.replace("#TYPE#", lvl.toString()).replace("#MSG#", m.getText()));
            }
            result = result.replace(lvlName, sb.toString());
            // The buffer is cleared so that the messages of one level do not repeat under the next
            // placeholder.
            sb.setLength(0);
        }
        return result;
    }

    /**
     * Create a Plain Text output message.
     *
     * @return plain text message output
     */
    public String toPlainString() {
        // trim removes the blank lines that empty levels leave at the ends.
        return toString(PLAIN_TMPLT, PLAIN_MSG_TEMPLT).trim();
    }

}
