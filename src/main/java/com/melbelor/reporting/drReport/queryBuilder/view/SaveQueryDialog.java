/*
 * Renders the save-query dialog by filling a template that is loaded once per class. toHTML builds
 * a fresh Replacement on each call, fills the hidden event field, the confirmation message, the
 * previous query name, the two access selects and the Save/Cancel buttons, then renders the
 * template. The two private compile methods write straight into that same Replacement, so they
 * must run before generateString. Messages are rendered and cleared only when the request asked
 * for confirmation.
 */
package com.melbelor.reporting.drReport.queryBuilder.view;

import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderData;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.drReport.queryBuilder.controller.QuerySavingHandler;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to generate the Save Query Dialog HTML code.
 */
public class SaveQueryDialog {
    /**
     * The String Template
     */
    private static final StringTemplate TEMPLATE;

    static {
        //Instantiate the Template
        String filename = "html/SaveQueryDialog.html";
        // Runs once at class load, so each dialog rendering shares this parsed template and its
        // fixed placeholder values.
        String templateText = IOUtil.getResource(SaveQueryDialog.class, filename);

        Map<String, String> replacements = new HashMap<>();
        // The form posts to the query builder servlet, which is identified by its fully qualified
        // class name.
        replacements.put("#FORMActionUrl#", QueryBuilderServlet.class.getName());

        // mapping the fields between the HTML template field names and the field names expected by the QueryBuilderData component.
        replacements.put("#PNAM_saveNewQNam#", "new_queryName");
        TEMPLATE = new StringTemplate(templateText, replacements);
    }


    /**
     * Default Constructor
     */
    private SaveQueryDialog() {
    }

    /**
     * Generate the HTML Code for the Save Query Dialog.
     *
     * @param qbData the QueryBuilderData
     * @return the HTML code
     */
    public static String toHTML(QueryBuilderData qbData) throws IncorrectInputException {

        /**
         * Basic template replacements
         */

        Replacement templatePR = TEMPLATE.createTemplateReplacement();
        //HiddenElement
        String saveEvent = QuerySavingHandler.QSaveEvent.QUERY_SAVE.toString();
        // The hidden element carries the save event as the default event, together with the editor
        // frame id that the response targets.
        String value = QueryBuilderServlet.EDITOR_FRAME.getId();
        ServletHiddenElement hEle = new ServletHiddenElement(qbData, saveEvent, value);
        templatePR.addChildReplacement("#servletHiddenEle#", hEle.toString());

        //Message handling
        boolean confirm = "y".equals(qbData.getElementValue("requestConfirmation"));
        // Only the exact value "y" counts as a confirmation request; null or any other value hides
        // the dialog's message area.
        if (confirm) templatePR.addChildReplacement("#visibility#", "visible");
        else templatePR.addChildReplacement("#visibility#", "hidden");
        // Messages are shown only when the area is visible. The list is cleared after rendering so
        // the same messages are not shown twice; without confirmation they stay queued.
        if (qbData.getMessages().size() > 0 && confirm) {
            ServletMessageElement msgEle = new ServletMessageElement(qbData);
            templatePR.addChildReplacement("#message#", msgEle.toString());
            qbData.clearMessageList();
        } else templatePR.addChildReplacement("#message#", "");

        //Query Name HTML inputs
        String qName = qbData.getElementValue("old_queryName");
        // A missing old name becomes an empty field. Any other name is escaped, because escapeHtml
        // cannot take null and the value lands inside the HTML.
        if(qName == null) templatePR.addChildReplacement("#oldQName#", "");
        else templatePR.addChildReplacement("#oldQName#", escapeHtml(qName));

        //Access level select element
        compileAccessLevel(qbData, templatePR);

        //Access privilege level select element
        compileAccessPrivilege(qbData, templatePR);

        //Submit buttons
        StringBuilder sb = new StringBuilder(500);
        // Save submits the same event as the hidden field, and Cancel submits QUERY_CANCEL; both
        // get the "button" CSS class.
        ServletSubmitElement sEle = new ServletSubmitElement(qbData, "Save", saveEvent);
        sEle.setCSSClass("button");
        sb.append(sEle.toString()).append("&nbsp;&nbsp;&nbsp;\n");
        sEle = new ServletSubmitElement(qbData, "Cancel", QuerySavingHandler.QSaveEvent.QUERY_CANCEL.toString());
        sEle.setCSSClass("button");
        sb.append(sEle.toString()).append('\n');
        templatePR.addChildReplacement("#submitElements#", sb.toString());

        //Generate HTML code
        return TEMPLATE.generateString(templatePR);
    }

    /**
     * Encode a plain text value for use in HTML content or attributes.
     *
     * @param text the text
     * @return the encoded text
     */
    private static String escapeHtml(String text) {
        // The extra 16 characters of capacity leave room for entity expansion; for example "a<b"
        // becomes "a&lt;b", which is six characters from three.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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

    /**
     * Compile the Access Selection Element
     *
     * @param qbData the QueryBuilderData
     * @param templatePR the Replacement
     */
    private static void compileAccessLevel(QueryBuilderData qbData, Replacement templatePR) {
        // PRIVATE and PUBLIC are always offered. Each option uses the enum's string as its label
        // and its flag as its value.
        OptionGroupElement optGrpEle = new OptionGroupElement();
        optGrpEle.addOption(new OptionElement(ReportDefinition.AccessLevel.PRIVATE.toString(), ReportDefinition.AccessLevel.PRIVATE.getFlag()));
        optGrpEle.addOption(new OptionElement(ReportDefinition.AccessLevel.PUBLIC.toString(), ReportDefinition.AccessLevel.PUBLIC.getFlag()));
        // OFFICIAL is added only for users who hold the "admin" privilege.
        if (qbData.getUser().hasPrivilege("admin")) {
            optGrpEle.addOption(new OptionElement(ReportDefinition.AccessLevel.OFFICIAL.toString(), ReportDefinition.AccessLevel.OFFICIAL.getFlag()));
        }

        String selEleName = "accessLevel";
        SelectElement selEle = new SelectElement(qbData, selEleName);
        selEle.addOptionGroup(optGrpEle);
        templatePR.setChildReplacement("#levelEle#", selEle.toString());
    }

    /**
     * Compile the Access Privilege Element
     *
     * @param qbData the QueryBuilderData
     * @param templatePR the Replacement
     */
    private static void compileAccessPrivilege(QueryBuilderData qbData, Replacement templatePR) {
        String[] priviNames = qbData.getUser().getPrivilegeNames();
        // The whole privilege section is blanked when the user has no privilege names, or when the
        // only one is "user" (case-insensitive).
        if(priviNames==null || (priviNames.length ==1 && priviNames[0].equalsIgnoreCase("user"))) {
            templatePR.addChildReplacement("#privilegeSec#", "");
            return;
        }
        // The ids are read by the same index as the names, so both arrays must be the same length
        // and in the same order.
        long[] priviPKs = qbData.getUser().getPrivilegeDBIds();
        OptionGroupElement optGrpEle = new OptionGroupElement();
        // The section is registered as a nested replacement so that its inner #privilegeEle#
        // placeholder can be filled.
        Replacement privSecPR = templatePR.registerChildReplacement("#privilegeSec#");
        for(int i = 0; i < priviNames.length; i++) {
            // "user" is skipped. For example, names ["user","chem"] with ids [1,7] yield a single
            // option "chem" with value "7".
            if (!priviNames[i].equalsIgnoreCase("user")) {
                String privId = String.valueOf(priviPKs[i]);
                optGrpEle.addOption(new OptionElement(priviNames[i], privId));
            }
        }
        String selEleName = "accessPrivId";
        SelectElement selEle = new SelectElement(qbData, selEleName);
        // The empty option lets the form be submitted with no privilege chosen.
        selEle.setAddEmptyOption(true);
        selEle.addOptionGroup(optGrpEle);
        privSecPR.setChildReplacement("#privilegeEle#", selEle.toString());
    }
}
