/*
 * Builds the HTML of the user preference dialog from a template that is loaded once from the
 * UserPref.html resource. The static block fills the placeholders that never change: the servlet
 * context and the form action. toHTML then fills the per-request placeholders, reading and seeding
 * values in the given ServletData. Those placeholders are the hidden fields, any pending messages,
 * the name and value text inputs, and the save button.
 */
package com.melbelor.servlet;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.servlet.element.TextInputElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Produces the HTML form of the user preference dialog.
 * 
 */
class UserPrefForm {
    private static final long serialVersionUID = 1L;

    private static final StringTemplate FORM_TEMPLATE;

    static {
        String filename = "UserPref.html";
        String str = IOUtil.getResource(UserPreferenceServlet.class, filename);
        Map<String, String> m = new HashMap<>();
        m.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
        // The form action is the servlet's fully qualified class name.
        m.put("#FORMActionUrl#", UserPreferenceServlet.class.getName());
        FORM_TEMPLATE = new StringTemplate(str, m);
    }

    private UserPrefForm() {
        // use toHTML only
    }

    /**
     * 
     * @see ServletFormPart
     * @param data
     *            ServletData
     */
    public static String toHTML(final ServletData data) throws IncorrectInputException {
        String pname = data.getElementValue(UserPreferenceHandler.PARAM_PREFNAME);
        // When no preference name is set yet, the form is seeded with the name "Demo Mode" and the
        // value "on", so an empty dialog still shows an example entry.
        if (pname == null || pname.length() == 0) {
            data.setElementValue(UserPreferenceHandler.PARAM_PREFNAME, "Demo Mode");
            data.setElementValue(UserPreferenceHandler.PARAM_PREFVALUE, "on");
        }

        Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();

        String frameID = UserPreferenceServlet.MAIN_FRAME.getId();
        ServletHiddenElement hiddenFields = new ServletHiddenElement(data, null, frameID);
        templatePR.addChildReplacement("#servletHiddenEle#", hiddenFields.toString());

        String msg = "";
        // The message element is only built when messages exist. Otherwise the placeholder is
        // replaced by an empty string.
        if (data.getMessages().size() > 0) {
            ServletMessageElement msgEle = new ServletMessageElement(data);
            msg = msgEle.toString();
        }
        templatePR.addChildReplacement("#messages#", msg);

        TextInputElement tEle = new TextInputElement(data, UserPreferenceHandler.PARAM_PREFNAME);
        templatePR.addChildReplacement("#nameEle#", tEle.toString());
        // The same TextInputElement is reused for the value field. Renaming it before the second
        // toString makes that output use PARAM_PREFVALUE instead of PARAM_PREFNAME, so the name
        // field must be rendered first.
        tEle.setName(UserPreferenceHandler.PARAM_PREFVALUE);
        templatePR.addChildReplacement("#valEle#", tEle.toString());

        ServletSubmitElement submit = new ServletSubmitElement(data, "Save Preference",
                UserPreferenceHandler.EVENT_SAVEPREF);
        submit.setCSSClass("button");
        templatePR.addChildReplacement("#submitEle#", submit.toString());

        return FORM_TEMPLATE.generateString(templatePR);
    }
}
