/*
 * Renders the save-design dialog as an HTML fragment by filling a template that is loaded once
 * from a classpath resource. toHTML reads all its input from the designer data: the confirmation
 * flag, pending messages, the old design name and the user's privileges. It fills one Replacement
 * with hidden servlet fields, the visibility flag, messages, the escaped old name, the
 * access-level and privilege selects and the Save/Cancel buttons. The two private helpers write
 * their selects into that same Replacement. Messages are cleared from the data as a side effect
 * whenever they are shown here.
 */
package com.melbelor.reporting.drReport.tableReport.designer.view;

import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignSavingHandler;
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
 * Builds the HTML of the dialog for saving a table design. It lets the user enter the design name,
 * access level and access privilege.
 */
public class SaveDesignDialog {
    /**
     * Built once, with the form action and the new-name field name already substituted. Each
     * toHTML call fills it through its own fresh Replacement.
     */
    private static final StringTemplate TEMPLATE;

    static {
        String filename = "html/SaveDesignDialog.html";
        String templateText = IOUtil.getResource(SaveDesignDialog.class,
                filename);
        Map<String, String> replacements = new HashMap<String, String>();

        replacements.put("#FORMActionUrl#",
                TableDesignerServlet.class.getName());
        replacements.put("#_SAVENewTDNam_#",
                "new_designName");
        TEMPLATE = new StringTemplate(templateText, replacements);
    }

    /**
     * Not instantiable; toHTML is static and holds no state between calls.
     */
    private SaveDesignDialog() {
    }

    public static String toHTML(TableDesignerData tdData) throws IncorrectInputException {
        Replacement templatePR = TEMPLATE.createTemplateReplacement();
        // SAVE is handed to the hidden element as its default event, the same event the Save
        // button below carries.
        String defaultEvent = TableDesignSavingHandler.TDSaveEvent.SAVE.toString();
        String value = TableDesignerServlet.EDITOR_FRAME.getId();
        ServletHiddenElement hEle =
                new ServletHiddenElement(tdData, defaultEvent, value);
        templatePR.addChildReplacement("#servletHiddenEle#", hEle.toString());

        // Only the exact lowercase "y" counts, so a null or any other value renders the dialog
        // hidden.
        boolean confirm = "y".equals(tdData.getElementValue("requestConfirmation"));

        if (confirm) {
            templatePR.addChildReplacement("#visibility#", "visible");
        } else {
            templatePR.addChildReplacement("#visibility#", "hidden");
        }

        // Messages appear in this dialog only when confirmation was requested. Otherwise they stay
        // in the list for the main form's own message area.
        if (tdData.getMessages().size() > 0 && confirm) {
            ServletMessageElement msgEle = new ServletMessageElement(tdData);
            templatePR.addChildReplacement("#message#", msgEle.toString());
            // TableDesignForm builds this dialog before it renders its own messages, so clearing
            // them here leaves the main form's #messages# empty.
            tdData.clearMessageList();//make sure messages are reported only once
        } else {
            templatePR.addChildReplacement("#message#", "");
        }

        // Null when the request carries no old name; the value is escaped because user-entered
        // text goes into HTML.
        String qName = tdData.getElementValue("old_designName");

        if (qName == null) {
            templatePR.addChildReplacement("#oldQName#", "");
        } else {
            templatePR.addChildReplacement("#oldQName#", ColumnForm.escapeHtml(qName));
        }

        compileAccessLevel(tdData, templatePR);
        compileAccessPrivilege(tdData, templatePR);

        StringBuilder sb = new StringBuilder(500);
        String event = TableDesignSavingHandler.TDSaveEvent.SAVE.toString();
        ServletSubmitElement sEle = new ServletSubmitElement(tdData, "Save", event);
        sEle.setCSSClass("button");
        sb.append(sEle.toString()).append("&nbsp;&nbsp;&nbsp;\n");

        event = TableDesignSavingHandler.TDSaveEvent.CANCEL.toString();
        sEle = new ServletSubmitElement(tdData, "Cancel", event);
        sEle.setCSSClass("button");
        sb.append(sEle.toString()).append('\n');

        templatePR.addChildReplacement("#submitElements#", sb.toString());

        return TEMPLATE.generateString(templatePR);
    }

    /**
     * Offers PRIVATE and PUBLIC to every user and OFFICIAL only to holders of the "admin"
     * privilege, as a select named accessLevel. Unlike the other placeholders, this one is filled
     * with setChildReplacement.
     */
    private static void compileAccessLevel(TableDesignerData tdData, Replacement templatePR) {
        OptionGroupElement optGrpEle = new OptionGroupElement();
        optGrpEle.addOption(new
                OptionElement(ReportDefinition.AccessLevel.PRIVATE.toString(),
                ReportDefinition.AccessLevel.PRIVATE.getFlag()));
        optGrpEle.addOption(new
                OptionElement(ReportDefinition.AccessLevel.PUBLIC.toString(),
                ReportDefinition.AccessLevel.PUBLIC.getFlag()));
        if (tdData.getUser().hasPrivilege("admin")) {
            optGrpEle.addOption(new
                    OptionElement(ReportDefinition.AccessLevel.OFFICIAL.toString(),
                    ReportDefinition.AccessLevel.OFFICIAL.getFlag()));
        }
        String selEleName = "accessLevel";
        SelectElement selEle = new SelectElement(tdData, selEleName);
        selEle.addOptionGroup(optGrpEle);
        templatePR.setChildReplacement("#levelEle#", selEle.toString());
    }

    /**
     * Omits the privilege section when the user has no privilege names or only "user". Otherwise
     * it lists every privilege except "user" in a select named accessPrivId, with the database id
     * as each option's value.
     */
    private static void compileAccessPrivilege(TableDesignerData tdData, Replacement templatePR) {
        String[] priviNames = tdData.getUser().getPrivilegeNames();

        // Example: ["user"] gives an empty section. ["user","editor"] gives one option, editor. An
        // empty array reaches the else branch and produces a select holding only the empty option.
        if (priviNames == null ||
                (priviNames.length == 1 && priviNames[0].equalsIgnoreCase("user"))) {
            templatePR.addChildReplacement("#privilegeSec#", "");
        } else {
            // Ids are paired with names by index, so getPrivilegeDBIds must be in the same order
            // as getPrivilegeNames and at least as long.
            long[] priviPKs = tdData.getUser().getPrivilegeDBIds();
            OptionGroupElement optGrpEle = new OptionGroupElement();
            Replacement privSecPR = templatePR.registerChildReplacement("#privilegeSec#");
            for (int i = 0; i < priviNames.length; i++) {
                //skip user role
                if (!priviNames[i].equalsIgnoreCase("user")) {
                    String privId = String.valueOf(priviPKs[i]);
                    optGrpEle.addOption(new OptionElement(priviNames[i], privId));
                }
            }

            String selEleName = "accessPrivId";
            SelectElement selEle = new SelectElement(tdData, selEleName);
            // The empty option lets the user choose no privilege at all.
            selEle.setAddEmptyOption(true);
            selEle.addOptionGroup(optGrpEle);
            privSecPR.setChildReplacement("#privilegeEle#", selEle.toString());
        }
    }
}
