/*
 * Renders the query builder's main page as HTML by filling a template loaded once from
 * html/QueryForm.html. The static block resolves fixed tokens (servlet context, form action,
 * editor frame, element names) and splits off the #SBOnClick# piece as a per-row script snippet.
 * Each toHTML call reads state from the QueryBuilderData and QueryHandler given to the
 * constructor, adds one replacement per page token, and fills the template. Private helpers fill
 * sub-sections into the same root Replacement: the pop-up window, one summary row per query input,
 * the delete-all button and the dialogs. The helpers add tokens and may mutate application data;
 * they return nothing.
 */
package com.melbelor.reporting.drReport.queryBuilder.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderData;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.queryBuilder.controller.QueryHandler;
import com.melbelor.reporting.drReport.queryBuilder.controller.QuerySavingHandler;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TDControlConstants;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignSavingHandler;
import com.melbelor.reporting.navigator.PageNavigatorData;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.utility.StringHelper;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 *
Query form view. The file QueryForm.html contains the form template.
 */
public class QueryForm {
    /**
     * Form template with its fixed tokens already resolved and #SBOnClick# mapped to an empty
     * string; it is shared by every instance and filled per request through a fresh Replacement.
     */
    private static final StringTemplate FORM_TEMPLATE;
    /**
     * Raw onClick script text taken from the #SBOnClick# sub-template; compileSummary fills its
     * placeholder words (cBoxNodeId, cBoxFieldId, cBoxPosIndex, anchor, event) once per input row.
     */
    private static final String ONClickAddOn;

    /**
     * Context-relative image folder, e.g. with context "app" it is "/app/img"; the edit and delete
     * icons are looked up under it.
     */
    private static final String IMGSrc =
        "/" + Settings.SERVLET_CONTEXT + "/img";

    static {
        // The template is read once at class load; the element-name tokens below fix the request
        // parameter names the page script uses.
        String filename = "html/QueryForm.html";
        String str = IOUtil.getResource(QueryForm.class, filename);
        Map<String, String> m = new HashMap<String, String>();
        m.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
        m.put("#FORMActionUrl#",
              "com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet");

        m.put("#EDITFrameName#", QueryBuilderServlet.EDITOR_FRAME.getName());
        m.put("#_NODEId_#", "nodeId");
        m.put("#_FIELDId_#", "fieldId");
        m.put("#_POSIndex_#", "positionIndex");

        m.put("#_CBOXPosIndex_#", "includeInput");
        // Gives the script the length of the checkbox name prefix ("includeInput" is 12
        // characters), so it can cut the position index off an element name.
        m.put("#CBOXPosIndexLEN#", String.valueOf("includeInput".length()));
        m.put("#_BOXId_#", "boxId");
        m.put("#_BOXChecked_#", "boxChecked");

        StringTemplate template = new StringTemplate(str, m);
        // The sub-template is extracted before the map is cleared and reused, so ONClickAddOn
        // keeps the snippet text. FORM_TEMPLATE is then built with #SBOnClick# replaced by an
        // empty string.
        ONClickAddOn = template.getSubTemplate("#SBOnClick#");
        m.clear();
        m.put("#SBOnClick#", "");
        FORM_TEMPLATE = new StringTemplate(template, m);
    }


    private QueryBuilderData qbData;
    private QueryHandler qHandler;
    /**
     * Keeps both collaborators for later toHTML calls; nothing is rendered here.
     */
    public QueryForm(QueryBuilderData data, QueryHandler handler) {
        qbData = data;
        qHandler = handler;
    }

    /**
     * Builds the full page for the current request. Icon tokens come in pairs: an "...IsEnabled"
     * flag of "1" or "-1" and a "disable..." suffix of "" or "_disabled". Every branch below sets
     * both members of each pair it handles.
     */
    public String toHTML() throws IncorrectInputException {
        Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();
        String value;
        // add hidden values
        value = QueryBuilderServlet.EDITOR_FRAME.getId();
        // The hidden element has no event and targets the editor frame; its toURL calls below
        // build each action link from this same session state.
        ServletHiddenElement hEle = new ServletHiddenElement(qbData, null, value);
        templatePR.addChildReplacement("#servletHiddenEle#", hEle.toString());

        // updateEditObject checkBox
        value = hEle.toURL(QueryBuilderServlet.class.getName(), QBControlConstants.InputAction.CHECK_BOX.toString(), "");
        templatePR.addChildReplacement("#boxClickUrl#", value);

        // updateEditObject object onClick
        value = hEle.toURL(QueryBuilderServlet.class.getName(), "#event#", "");
        templatePR.addChildReplacement("#editObjectUrl#", value);

        // runQueryReport url
        StringBuilder sb = new StringBuilder(200);
        // Extra parameters for running the report: search domain, hit level index and report id,
        // each as "&name=value" and appended to the OPEN_REPORT URL.
        sb.append('&').append("searchDomain").append('=').append(qbData.getSearchDomain());
        sb.append("&").append("hitLevelIndex").append('=').append(qbData.getHitLevelIndexText());
        sb.append('&').append("reportId").append('=' + qbData.getReportId());
        value = hEle.toURL(QueryBuilderServlet.class.getName(), QueryBuilderServlet.QBEvent.OPEN_REPORT.toString(),
                            sb.toString());
        templatePR.addChildReplacement("#runQueryURLParam#", value);

        // compile open new window
        compileOpenNewWindow(templatePR);

        int queryInputSize = qHandler.getQueryInputCount();
        templatePR.addChildReplacement("#queryInputSize#", String.valueOf(queryInputSize));

        value = qbData.getTree().getHitLevelName(qbData.getHitLevelIndex());
        templatePR.addChildReplacement("#hitTypeName#", value);
        templatePR.addChildReplacement("#searchDomain#", qbData.getSearchDomain());
        templatePR.addChildReplacement("#reportDesignName#", qbData.getReportFormatName());

        // Dialogs are filled before the query-name logic; compileDialogs only reads the input
        // count passed here.
        compileDialogs(templatePR, queryInputSize);

        String levelName = qHandler.getQueryAccessLevelName();
        if (levelName == null) {
            levelName = "";
        }
        templatePR.addChildReplacement("#accessLevel#", levelName);
        String qName = qHandler.getQueryNameString();
        String access = "";
        // An unnamed query is shown as "New Query". A named query owned by the user gets its
        // access level appended, e.g. "Sales" with level "Group" becomes "Sales   <font
        // size='-1'>{Group}</font>".
        if (qName.length() == 0) {
            qName = "New Query";
        } else if (qHandler.isMyQuery()) {
            access = "   <font size='-1'>{" + levelName + "}</font>";
        }

        // The change marker goes on the name before the access suffix is joined, giving e.g.
        // "Sales (*)   <font ...>{Group}</font>". It only appears when at least one input exists.
        if (queryInputSize > 0) {
            if (qHandler.queryHasChanges()) {
                qName += " (*)";
            }
        }

        templatePR.addChildReplacement("#queryName#", qName + access);

        if (qbData.getMessages().size() > 0) {
            ServletMessageElement msgEle = new ServletMessageElement(qbData);
            templatePR.addChildReplacement("#messages#", msgEle.toString());
        } else {
            templatePR.addChildReplacement("#messages#", "");
        }

        // The open icon depends only on whether any saved query exists for this data, not on the
        // current inputs.
        boolean hasSavedQuery = QuerySavingHandler.hasSavedQuery(qbData);
        if (hasSavedQuery) {
            templatePR.addChildReplacement("#disableOpenIcon#", "");
            templatePR.addChildReplacement("#openIconIsEnabled#", "1");
        } else {
            templatePR.addChildReplacement("#disableOpenIcon#", "_disabled");
            templatePR.addChildReplacement("#openIconIsEnabled#", "-1");
        }

        // With no inputs, the summary and delete-all sections are blanked and save and remove are
        // disabled.
        if (queryInputSize == 0) {
            templatePR.addChildReplacement("#saveIconIsEnabled#", "-1");
            templatePR.addChildReplacement("#disableSaveIcon#", "_disabled");
            templatePR.addChildReplacement("#removeIconIsEnabled#", "-1");
            templatePR.addChildReplacement("#disableRemoveIcon#", "_disabled");
            templatePR.addChildReplacement("#summary#", "");
            templatePR.addChildReplacement("#deleteAllSec#", "");

        } else { // has query Inputs
            templatePR.addChildReplacement("#saveIconIsEnabled#", "1");
            templatePR.addChildReplacement("#disableSaveIcon#", "");

            // This tests the handler's name again, not qName, because qName may already be "New
            // Query" or carry suffixes. Remove is enabled only for a saved, named query.
            if (qHandler.getQueryNameString().length() == 0) {
                templatePR.addChildReplacement("#removeIconIsEnabled#", "-1");
                templatePR.addChildReplacement("#disableRemoveIcon#", "_disabled");
            } else {
                templatePR.addChildReplacement("#removeIconIsEnabled#", "1");
                templatePR.addChildReplacement("#disableRemoveIcon#", "");
            }

            compileSummary(templatePR);
            compileDeleteAll(templatePR);
            templatePR.addChildReplacement("#emptyForm#", "");
        } // has query Inputs

        // Run needs at least one included input and a selected report id. Run-as needs a saved
        // table design as well. The designer icon only needs an included input.
        if (qHandler.hasIncludedInputs()) {
            if (qbData.getReportId().length() == 0) {
                templatePR.addChildReplacement("#runIconIsEnabled#", "-1");
                templatePR.addChildReplacement("#disableRunIcon#", "_disabled");
            } else {
                templatePR.addChildReplacement("#runIconIsEnabled#", "1");
                templatePR.addChildReplacement("#disableRunIcon#", "");
            }
            if (TableDesignSavingHandler.hasSavedDesign(qbData)) {
                templatePR.addChildReplacement("#runAsIconIsEnabled#", "1");
                templatePR.addChildReplacement("#disableRunAsIcon#", "");
            } else {
                templatePR.addChildReplacement("#runAsIconIsEnabled#", "-1");
                templatePR.addChildReplacement("#disableRunAsIcon#", "_disabled");
            }

            templatePR.addChildReplacement("#toDesignIconIsEnabled#", "1");
            templatePR.addChildReplacement("#disableToDesignIcon#", "");
        } else {
            templatePR.addChildReplacement("#runIconIsEnabled#", "-1");
            templatePR.addChildReplacement("#disableRunIcon#", "_disabled");
            templatePR.addChildReplacement("#runAsIconIsEnabled#", "-1");
            templatePR.addChildReplacement("#disableRunAsIcon#", "_disabled");

            templatePR.addChildReplacement("#toDesignIconIsEnabled#", "-1");
            templatePR.addChildReplacement("#disableToDesignIcon#", "_disabled");
        }

        // Fills the template with all the child replacements added above.
        return FORM_TEMPLATE.generateString(templatePR);
    }


    /**
     * Adds the script that opens a new window, only when an open command is pending and the query
     * has hits; otherwise the token is emptied.
     */
    private void compileOpenNewWindow(Replacement templatePR) {
        QueryBuilderServlet.QBEvent qbEvent = qbData.getOpenCommand();
        if ((qbEvent != null) && qbData.hasHits()) {

            String url;
            Frame outFrame;
            Replacement openWinPR = templatePR.registerChildReplacement("#openNewWindow#");

            // A report opens in the navigator's main frame. The URL is its servlet URL plus "?"
            // and the postfix for the report data, and the open is logged under "QB".
            if (qbEvent == QueryBuilderServlet.QBEvent.OPEN_REPORT) {
                ReportOutputDataInterface reportData = qbData.createReportOutputData();
                PageNavigatorData navigator = reportData.getNavigatorData();
                outFrame = navigator.getMainFrame();
                url = navigator.getServletURL();
                url = url + '?' + ServletBase.getURLPostfix(reportData, null, outFrame.getId());
                reportData.logOpenNewReport("QB", null);
            } else {
                // Any other command opens the table designer. New designer data is derived from
                // the query data and registered as the new application data before its OPEN_DESIGN
                // URL to the designer's main frame is built.
                TableDesignerData tdData = TableDesignerData.getTableDesignerData(qbData);
                ServletBase.setNewApplicationData(tdData);

                String action = TDControlConstants.DesignAction.OPEN_DESIGN.toString();
                outFrame = TableDesignerServlet.MAIN_FRAME;

                ServletHiddenElement tdEle = new ServletHiddenElement(tdData, null, outFrame.getId());
                url = tdEle.toURL(TableDesignerServlet.class.getName(), action, "");
            }

            openWinPR.addChildReplacement("#newURL#", url);
            openWinPR.addChildReplacement("#newFrame#", outFrame.getName());

        } else {
            templatePR.addChildReplacement("#openNewWindow#", "");
        }
    }

    /**
     * Registers one #summary# child per query input, in index order. Each row gets a checkbox,
     * edit and delete buttons, a title, and one #fieldSC# child per constraint line.
     */
    private void compileSummary(Replacement templatePR) {
        String value;
        int nInputs = qHandler.getQueryInputCount();

        for (int i = 0; i < nInputs; i++) {
            Replacement summaryPR = templatePR.registerChildReplacement("#summary#");

            summaryPR.addChildReplacement("#cBoxPosIndex#", Integer.toString(i));

            String nodeId = qHandler.getQueryInputNodeId(i);
            // The node id is URL-encoded before insertion. A null field id becomes "".
            String onClick = ONClickAddOn.replaceFirst("cBoxNodeId", StringHelper.urlEncode(nodeId));
            String fieldId = "";
            if (qHandler.getQueryInputFieldId(i) != null) {
               fieldId = qHandler.getQueryInputFieldId(i) ;
            }
            onClick = onClick.replaceFirst("cBoxFieldId", fieldId);
            onClick = onClick.replaceFirst("cBoxPosIndex", Integer.toString(i));
            // The anchor is the row index capped at count minus two. With 3 inputs, rows 0, 1, 2
            // get 0, 1, 1; with 1 input, row 0 gets -1.
            onClick = onClick.replaceFirst("anchor", Integer.toString(Math.min(i, nInputs - 2)));

            String event = QBControlConstants.InputAction.OPEN_FORM.toString();
            ServletSubmitElement sEle = new ServletSubmitElement(qbData, "Edit Constraint", "");
            sEle.setCSSClass("img");
            sEle.setImageSource(IMGSrc + "/pen.png");
            // The "event" word is replaced in a copy of onClick, so the same filled script can be
            // reused for the delete button with a different event.
            sEle.addToOnClickScript(onClick.replaceFirst("event", event));
            summaryPR.addChildReplacement("#editEle#", sEle.toString());

            event = QBControlConstants.InputAction.DELETE_INPUT.toString();
            sEle = new ServletSubmitElement(qbData, "Delete Constraint", "");
            sEle.setCSSClass("img");
            sEle.setImageSource(IMGSrc + "/delete.png");
            sEle.addToOnClickScript(onClick.replaceFirst("event", event));
            summaryPR.addChildReplacement("#delEle#", sEle.toString());

            value = "";
            if (qHandler.queryInputIsIncluded(i)) {
                value = "checked";
            }
            summaryPR.addChildReplacement("#cBoxCheck#", value);

            String summaryTitle = qHandler.getQuerySummaryTitle(i);
            summaryPR.addChildReplacement("#summaryTitle#", summaryTitle);

            String[] scStrings = qHandler.getQueryConstraintSummary(i);
            for (int j = 0; j < scStrings.length; j++) {
                Replacement fieldSC = summaryPR.registerChildReplacement("#fieldSC#");
                // Each constraint line is prefixed with an indent of three non-breaking spaces and
                // a bullet.
                fieldSC.addChildReplacement("#searchCondition#", "&nbsp;&nbsp;&nbsp;&#8226;&nbsp;" + scStrings[j]);
            }
        }
    }

    /**
     * Adds a "Delete All" button that submits DELETE_INPUT only if the page's confirmDeleteAll
     * script returns true.
     */
    private void compileDeleteAll(Replacement templatePR) {
        Replacement delSection = templatePR.registerChildReplacement("#deleteAllSec#");
        String event = QBControlConstants.InputAction.DELETE_INPUT.toString();
        ServletSubmitElement sEle = new ServletSubmitElement(qbData, "Delete All", event);
        sEle.setCSSClass("button");
        sEle.addToOnClickScript(" return confirmDeleteAll()");
        delSection.addChildReplacement("#delAllEle#", sEle.toString());
    }

    /**
     * The open dialog is always rendered. The save, remove, run-report and run-designer dialogs
     * are filled only when inputs exist; with zero inputs their tokens are emptied.
     */
    private void compileDialogs(Replacement templatePR, int inputCount) throws IncorrectInputException {

        templatePR.addChildReplacement("#openDialogDiv#", OpenQueryDialog.toHTML(qbData));

        if (inputCount == 0) {
            templatePR.addChildReplacement("#saveDialogDiv#", "");
            templatePR.addChildReplacement("#delDialogDiv#", "");
            templatePR.addChildReplacement("#runOpentReportDiv#", "");
            templatePR.addChildReplacement("#runOpenDesignerDiv#", "");
        } else {
            templatePR.addChildReplacement("#saveDialogDiv#", SaveQueryDialog.toHTML(qbData));
            compileRemoveQueryDialog(templatePR);

            templatePR.addChildReplacement("#runOpentReportDiv#",
                                           RunQueryDialog.toHTML(qbData, "runReport",
                                                                 QueryBuilderServlet.QBEvent.OPEN_REPORT));

            templatePR.addChildReplacement("#runOpenDesignerDiv#",
                                           RunQueryDialog.toHTML(qbData, "runDesigner",
                                                                 QueryBuilderServlet.QBEvent.OPEN_DESIGNER));
        }
    }

    /**
     * Fills the remove dialog's submit slot with a button that posts the QUERY_DEL save event.
     */
    private void compileRemoveQueryDialog(Replacement templateReplacement) {
        String event = QuerySavingHandler.QSaveEvent.QUERY_DEL.toString();
        ServletSubmitElement sEle = new ServletSubmitElement(qbData, "Remove Query", event);
        sEle.setCSSClass("button");

        Replacement dialogPR = templateReplacement.registerChildReplacement("#delDialogDiv#");
        dialogPR.addChildReplacement("#submitOptDel#", sEle.toString());
    }

}
