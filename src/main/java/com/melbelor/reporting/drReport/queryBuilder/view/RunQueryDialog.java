/*
 * Renders the run dialog from the template html/RunQueryDialog.html, which is loaded once. The
 * purpose selects one of two variants. OPEN_REPORT adds a report-format select and an "Open
 * Report" button; any other purpose drops that section and adds an "Open Designer" button. The
 * event the chosen button submits also becomes the hidden element's default event. Both variants
 * get a search-domain select and a hit-level select built from the query tree.
 */
package com.melbelor.reporting.drReport.queryBuilder.view;

import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderData;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.navigator.ReportManager;
import com.melbelor.servlet.ServletHiddenElement;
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
 *
 Builds the dialog for running a query as a report or opening it in the designer.
 */
public class RunQueryDialog {
    private static final StringTemplate TEMPLATE;

    static {
        String filename = "html/RunQueryDialog.html";
        String str = IOUtil.getResource(RunQueryDialog.class, filename);
        Map<String, String> m = new HashMap<String, String>();
        m.put("#FORMActionUrl#",
              "com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet");
        TEMPLATE = new StringTemplate(str, m);
    }

    /**
     * dialogID fills #dialogID#, which lets one page hold both variants, as QueryForm does with
     * "runReport" and "runDesigner". This method can write a default hit-level index back into
     * qbData.
     */
    public static String toHTML(QueryBuilderData qbData, String dialogID, QueryBuilderServlet.QBEvent purpose) throws
        IncorrectInputException {
        String defaultEvent;
        Replacement templatePR = TEMPLATE.createTemplateReplacement();
        templatePR.addChildReplacement("#dialogID#", dialogID);

        if (QueryBuilderServlet.QBEvent.OPEN_REPORT == purpose) {
            Replacement rfSecPR = templatePR.registerChildReplacement("#reportFormatSec#");
            SelectElement selEle = getReportFormatSelectElement(qbData, "reportId");
            rfSecPR.addChildReplacement("#designList#", selEle.toString());
            // The returned event is reused for the hidden element, so the form submits the same
            // action as its button.
            defaultEvent = compileOpenReport(qbData, templatePR);
        } else {
            templatePR.addChildReplacement("#reportFormatSec#", "");
            defaultEvent = compileOpenDesigner(qbData, templatePR);
        }

        String value = QueryBuilderServlet.EDITOR_FRAME.getId();
        ServletHiddenElement hEle = new ServletHiddenElement(qbData, defaultEvent, value);
        templatePR.addChildReplacement("#servletHiddenEle#", hEle.toString());

        // The domain select always offers the single option "Database".
        SelectElement selEle = new SelectElement(qbData, "searchDomain");
        OptionGroupElement optGrp = new OptionGroupElement(null);
        OptionElement opt = new OptionElement("Database", "Database");
        optGrp.addOption(opt);
        selEle.addOptionGroup(optGrp);
        templatePR.addChildReplacement("#domainList#", selEle.toString());

        // When no hit level has been chosen, the tree's default index text is stored in qbData.
        // The change stays in qbData after this call, and the select built just below is created
        // from the same data.
        if ("".equals(qbData.getElementValue("hitLevelIndex"))) {
            qbData.setElementValue("hitLevelIndex", qbData.getTree().getDefaultHitLevelIndexText());
        }

        selEle = new SelectElement(qbData, "hitLevelIndex");
        optGrp = new OptionGroupElement(null);

        // One option per hit level, labelled with the level name and valued with its index text,
        // in tree order.
        for (int i = 0; i < qbData.getTree().getHitLevelCount(); i++) {
            String levelName = qbData.getTree().getHitLevelName(i);
            String levelIndex = qbData.getTree().getHitLevelIndexText(i);
            opt = new OptionElement(levelName, levelIndex);
            optGrp.addOption(opt);
        }
        selEle.addOptionGroup(optGrp);
        templatePR.addChildReplacement("#hitTypeList#", selEle.toString());

        return TEMPLATE.generateString(templatePR);
    }

    /**
     * Groups of report formats come from the shared ReportManager for this data. They fill a
     * select whose element name is given by the caller ("reportId" here).
     */
    private static SelectElement getReportFormatSelectElement(QueryBuilderData data, String elementName) {
        OptionGroupElement[] oges = ReportManager.MANAGER.getReportOptionGroupsElements(data);
        SelectElement selectEle = new SelectElement(data, elementName);
        selectEle.addOptionGroup(oges);
        return selectEle;
    }


    /**
     * Both compile methods fill the same #submitOptRun# slot, and toHTML calls exactly one of
     * them.
     */
    private static String compileOpenReport(QueryBuilderData qbData, Replacement parentReplacement) {
        String event = QueryBuilderServlet.QBEvent.OPEN_REPORT.toString();
        ServletSubmitElement sEle = new ServletSubmitElement(qbData, "Open Report", event);
        sEle.setCSSClass("button");
        parentReplacement.addChildReplacement("#submitOptRun#", sEle.toString());
        return event;
    }

    private static String compileOpenDesigner(QueryBuilderData qbData, Replacement parentReplacement) {
        String event = QueryBuilderServlet.QBEvent.OPEN_DESIGNER.toString();
        ServletSubmitElement sEle = new ServletSubmitElement(qbData, "Open Designer", event);
        sEle.setCSSClass("button");
        parentReplacement.addChildReplacement("#submitOptRun#", sEle.toString());
        return event;
    }

}
