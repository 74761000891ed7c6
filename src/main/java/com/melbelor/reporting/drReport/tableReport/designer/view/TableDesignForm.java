/*
 * Builds the main table-designer page by filling a template loaded once in the static initializer.
 * That initializer substitutes fixed field names and cuts out two script sub-templates, one for
 * the row buttons' onclick and one for the move-to select's onchange, leaving their placeholders
 * empty in FORM_TEMPLATE. toHTML reads design-object state from the TableDesignHandler and request
 * state from the TableDesignerData, then hands one Replacement to a series of compile helpers.
 * Icons are switched with "1"/"-1" flags and a "_disabled" name suffix. Rendering also changes the
 * data: it can clear messages through the save dialog, clear the open command, log a report
 * opening and overwrite the moveToPosIdx value.
 */
package com.melbelor.reporting.drReport.tableReport.designer.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TDControlConstants;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignHandler;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignSavingHandler;
import com.melbelor.reporting.navigator.PageNavigatorData;
import com.melbelor.reporting.navigator.ReportManager;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.utility.StringHelper;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the HTML form of the table report designer, listing the design objects together with
 * their edit, move, delete and duplicate controls.
 */
public class TableDesignForm {
    /**
     * Shared by all instances; each toHTML call fills it through a new Replacement.
     */
    private static final StringTemplate FORM_TEMPLATE;
    /**
     * Script text holding the tokens cBoxNodeId, cBoxPosIndex, cBoxFieldId, anchor and event.
     * compileSummary fills each row's copy of it with replaceFirst.
     */
    private static final String ONClickAddOn;
    /**
     * onchange script whose fromPosIdx token is replaced with each row's own index.
     */
    private static final String SELOnChange;
    private static final String IMGSrc = '/' + Settings.SERVLET_CONTEXT + "/img";
    private TableDesignerData tdData;
    private TableDesignHandler tdHandler;

    static {
        String filename = "html/DesignForm.html";
        String templateText = IOUtil.getResource(ColumnForm.class,
                filename);
        Map<String, String> replacements = new HashMap<String, String>();

        replacements.put("#SERVLETContext#",
                Settings.SERVLET_CONTEXT);

        replacements.put("#FORMActionUrl#",
                TableDesignerServlet.class.getName());
        replacements.put("#EDITFrameName#",
                TableDesignerServlet.EDITOR_FRAME.getName());
        replacements.put("#_MOVEFromPosIdx_#",
                "moveFromPosIdx");
        replacements.put("#_MOVEToPosIdx_#",
                "moveToPosIdx");
        replacements.put("#_NODEId_#",
                "nodeId");
        replacements.put("#_FIELDId_#",
                "fieldId");
        replacements.put("#_POSIndex_#",
                "positionIndex");
        replacements.put("#_CBOXPosIndex_#",
                "includeInput");
        // The length of the checkbox name prefix is passed to the page: "includeInput".length() =
        // 12.
        replacements.put("#CBOXPosIndexLEN#",
                String.valueOf("includeInput".length()));
        replacements.put("#_BOXId_#",
                "boxId");
        replacements.put("#_BOXChecked_#",
                "boxChecked");
        StringTemplate template = new StringTemplate(templateText, replacements);
        // Both sub-templates are taken from the first template, so they already carry the
        // substituted field names.
        ONClickAddOn = template.getSubTemplate('#' + "SBOnClick" + '#');
        SELOnChange = template.getSubTemplate('#' + "SELOnChange" + '#');
        // The map is reused: the second template maps only the two sub-template placeholders to
        // empty strings.
        replacements.clear();
        replacements.put("#SBOnClick#",
                "");
        replacements.put("#SELOnChange#",
                "");
        FORM_TEMPLATE = new StringTemplate(template, replacements);
    }

    /**
     * Keeps references only; the handler supplies design-object details and the data supplies
     * request and session state.
     */
    public TableDesignForm(TableDesignerData data, TableDesignHandler handler) {
        tdData = data;
        tdHandler = handler;
    }

    public String toHTML() throws IncorrectInputException {

        Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();
        // Read once and reused for the dialogs, the icon flags and Delete All. compileSummary
        // fetches the count again for itself.
        int designObjectCount = tdHandler.getDesignObjectCounts();
        templatePR.addChildReplacement("#desObjCount#", String.valueOf(designObjectCount));

        String value = TableDesignerServlet.EDITOR_FRAME.getId();
        ServletHiddenElement hEle =
                new ServletHiddenElement(tdData, null, value);

        templatePR.addChildReplacement("#servletHiddenEle#", hEle.toString());

        value = hEle.toURL(TableDesignerServlet.class.getName(),
                TDControlConstants.DesignAction.CHECK_BOX.toString(), "");
        templatePR.addChildReplacement("#boxClickUrl#", value);

        // The literal "#event#" is put in place of an event, so the URL carries that token rather
        // than a fixed event.
        value = hEle.toURL(TableDesignerServlet.class.getName(), "#event#", "");
        templatePR.addChildReplacement("#editObjectUrl#", value);

        compileOpenQueryBuilder(templatePR);
        compileOpenNewWindow(templatePR);
        compileQueryParameters(templatePR);

        // The builder is still empty when passed, so the run URL gets the same empty extra
        // parameters as the "" used in the other URLs.
        StringBuilder sb = new StringBuilder(200);

        String servletUrl = TableDesignerServlet.class.getName();
        value = hEle.toURL(servletUrl, TableDesignerServlet.TRDEvent.OPEN_REPORT.toString(),
                sb.toString());
        templatePR.addChildReplacement("#runDesignURLParam#", value);
        value = hEle.toURL(servletUrl, TDControlConstants.DesignAction.MOVETO_POSIDX.toString(), "");
        templatePR.addChildReplacement("#moveToURLParam#", value);

        // A null level name renders as an empty string.
        String levelFlag = tdHandler.getDesignAccessLevelName();
        if (levelFlag == null) {
            levelFlag = "";
        }
        templatePR.addChildReplacement("#accessLevel#", levelFlag);
        // Must run before compileMessage. If the save dialog shows the messages it clears them,
        // and #messages# then renders empty.
        compileDialogs(templatePR, designObjectCount);
        compileDesignName(templatePR);
        compileMessage(templatePR);

        // The open icon is enabled only when a saved design exists.
        boolean hasSavedDesign = TableDesignSavingHandler.hasSavedDesign(tdData);

        if (hasSavedDesign) {
            templatePR.addChildReplacement("#disableOpenIcon#", "");
            templatePR.addChildReplacement("#openIconIsEnabled#", "1");
        } else {
            templatePR.addChildReplacement("#disableOpenIcon#", "_disabled");
            templatePR.addChildReplacement("#openIconIsEnabled#", "-1");
        }

        // With no objects, save and remove are disabled and #summary# is emptied. Otherwise one
        // summary row is built per object.
        if (designObjectCount == 0) {
            //save option is set to disable
            templatePR.addChildReplacement("#saveIconIsEnabled#", "-1");
            //remove the table design option is set disabled
            templatePR.addChildReplacement("#removeIconIsEnabled#", "-1");
            templatePR.addChildReplacement("#disableSaveIcon#", "_disabled");
            templatePR.addChildReplacement("#disableRemoveIcon#", "_disabled");
            templatePR.addChildReplacement("#summary#", "");
        } else {
            //save option is enable
            templatePR.addChildReplacement("#saveIconIsEnabled#", "1");
            templatePR.addChildReplacement("#disableSaveIcon#", "");

            //remove the table design option depends on design ownership
            if (tdHandler.isMyDesign()) {
                //design is my design, enable it
                templatePR.addChildReplacement("#removeIconIsEnabled#", "1");
                templatePR.addChildReplacement("#disableRemoveIcon#", "");
            } else {
                //design is others design or does not have a design
                templatePR.addChildReplacement("#removeIconIsEnabled#", "-1");
                templatePR.addChildReplacement("#disableRemoveIcon#", "_disabled");
            }

            compileSummary(templatePR);
            templatePR.addChildReplacement("#emptyForm#", "");
        }

        //show delete all button when more than one field added
        compileDeleteAll(designObjectCount, templatePR);

        // Running needs both at least one included object and existing hits.
        if (tdData.hasIncludedDesignObjects() && tdData.hasHits()) {
            //checked design object exist, report is possible
            templatePR.addChildReplacement("#runIconIsEnabled#", "1");
            templatePR.addChildReplacement("#disableRunIcon#", "");
        } else {
            //report is NOT possible
            templatePR.addChildReplacement("#runIconIsEnabled#", "-1");
            templatePR.addChildReplacement("#disableRunIcon#", "_disabled");
        }

        return FORM_TEMPLATE.generateString(templatePR);
    }

    /**
     * Produces the link QueryBuilderServlet's class name + "?_tree=<treeId>&_e=init&target=top",
     * with the tree id appended as is.
     */
    private void compileOpenQueryBuilder(Replacement templatePR) {
        StringBuilder sb = new StringBuilder(300);
        sb.append(QueryBuilderServlet.class.getName()).append('?')
                .append("_tree").append('=')
                .append(tdData.getTree().getTreeId()).append('&')
                .append("_e").append("=init&target=top");
        templatePR.addChildReplacement("#openQBURL#", sb.toString());
        templatePR.addChildReplacement("#QBFrameName#", QueryBuilderServlet.MAIN_FRAME.getName());
    }

    /**
     * An empty name becomes "New Table Report Design" with no access suffix. Example: an own
     * design "Sales" with changes and level name L renders "Sales (*)" followed by "{L}" in
     * smaller font. Only the name is escaped; the access markup is appended after escaping.
     */
    private void compileDesignName(Replacement templatePR) {
        String tdName = tdHandler.getDesignNameString();
        String access = "";

        if (tdName.length() == 0) {
            tdName = "New Table Report Design";
        } else if (tdHandler.isMyDesign()) {
            access = "   <font size='-1'>{" + tdHandler.getDesignAccessLevelName() + "}</font>";
        }

        if (tdHandler.getDesignObjectCounts() > 0 && tdHandler.designHasChanges()) {
            tdName += " (*)";
        }

        templatePR.addChildReplacement("#designName#", ColumnForm.escapeHtml(tdName) + access);
    }

    /**
     * Renders the pending messages without clearing them.
     */
    private void compileMessage(Replacement templatePR) {
        if (tdData.getMessages().size() > 0) {
            ServletMessageElement msgEle = new ServletMessageElement(tdData);
            templatePR.addChildReplacement("#messages#", msgEle.toString());
        } else {
            templatePR.addChildReplacement("#messages#", "");
        }
    }

    /**
     * Acts only when an open command is pending and hits exist. It builds the report navigator's
     * servlet URL aimed at its main frame and passes that URL and the frame name to the page.
     */
    private void compileOpenNewWindow(Replacement templatePR) {
        String openCommand = tdData.getOpenCommand();
        if (openCommand != null && tdData.hasHits()) {
            Replacement openWinPR = templatePR.registerChildReplacement("#openNewWindow#");
            ReportOutputDataInterface reportData = ReportManager.MANAGER.
                    createReportOutputData(tdData, tdData.getReportId());
            PageNavigatorData navigator = reportData.getNavigatorData();
            Frame mainFrame = navigator.getMainFrame();
            String frameSetName = mainFrame.getName();
            String url = navigator.getServletURL();
            url = url + '?' + ServletBase.getURLPostfix(reportData, null, mainFrame.getId());
            openWinPR.addChildReplacement("#newURL#", url);
            openWinPR.addChildReplacement("#newFrame#", frameSetName);
            // Clearing the command means the next render does not open the window again; the
            // opening is logged once per command.
            tdData.setOpenCommand(null);
            reportData.logOpenNewReport("Designer", null);
        } else {
            templatePR.addChildReplacement("#openNewWindow#", "");
        }
    }

    /**
     * The search domain and hit level are shown only after a report has run.
     */
    private void compileQueryParameters(Replacement templatePR) {
        if (!tdData.hasHits()) {
            templatePR.addChildReplacement("#QueryReport#", "");
        } else {
            //a report has run
            Replacement reportPR = templatePR.registerChildReplacement("#QueryReport#");
            String value = tdData.getTree().getHitLevelName(tdData.getHitLevelIndex());
            reportPR.addChildReplacement("#searchDomain#", tdData.getSearchDomain());
            reportPR.addChildReplacement("#hitTypeName#", value);
        }
    }

    /**
     * Registers one #summary# block per object, in object order. Each block holds a move-to
     * select, the edit/restriction/delete/duplicate buttons, the checkbox state and the summary
     * text.
     */
    private void compileSummary(Replacement templatePR) {
        int objCount = tdHandler.getDesignObjectCounts();

        for (int i = 0; i < objCount; i++) {
            Replacement summaryPR = templatePR.registerChildReplacement("#summary#");
            summaryPR.addChildReplacement("#cBoxPosIndex#", Integer.toString(i));
            // Sets the moveToPosIdx value to the row's index just before the select of that name
            // is built. After the loop the value stays at objCount - 1.
            tdData.setElementValue("moveToPosIdx", Integer.toString(i));
            //add MoveTo select element
            SelectElement selEle = new SelectElement(tdData,
                    "moveToPosIdx");
            selEle.setStyleSheetClass("moveTo");
            OptionGroupElement optGrp = new OptionGroupElement(null);

            for (int j = 0; j < objCount; j++) {
                String idx = String.valueOf(j);
                String pos = String.valueOf(j + 1);//displayed positions start with 1
                String label = tdHandler.getDesignObjectLabel(j);

                // Example with objCount 3, row i=0: options "1"(0), "3 - label2"(2), "append"(3),
                // with index 1 skipped. For i=2 the options are "1 - label0", "2 - label1", "3"
                // and "append"(3).
                if (j == i) {
                    //its own spot is listed without a label
                    optGrp.addOption(new OptionElement(pos, idx));
                } else if (j != i + 1) {
                    //the spot right after it is not included
                    optGrp.addOption(new OptionElement(pos + " - " + label, idx));
                }
            }
            //append to end
            String idx = String.valueOf(objCount);
            optGrp.addOption(new OptionElement("append", idx));

            //add the optGrp
            selEle.addOptionGroup(optGrp);

            //modify the onchange content
            String onChange = SELOnChange.replaceFirst("fromPosIdx", String.valueOf(i));
            selEle.setOnChangeScript(onChange);

            String moveToEle = selEle.toString();

            // The last row carries the endReportDsgn anchor.
            if (i == objCount - 1) {
                moveToEle = "<a name='endReportDsgn'>" + moveToEle + "</a>";
            }

            summaryPR.addChildReplacement("#moveToPosEle#", moveToEle);

            // Node and field ids are URL-encoded before going into the script. onClick keeps its
            // event token so each button below can take its own copy.
            String onClick = ONClickAddOn.replaceFirst("cBoxNodeId",
                    StringHelper.
                    urlEncode(tdHandler.getDesignObjectNodeId(i)));
            onClick = onClick.replaceFirst("cBoxPosIndex", Integer.toString(i));

            // Column sets get an empty field id.
            if (tdHandler.designObjectIsColumnSet(i)) {
                onClick = onClick.replaceFirst("cBoxFieldId", "");
            } else {
                onClick = onClick.replaceFirst("cBoxFieldId",
                        StringHelper.urlEncode(tdHandler.getDesignObjectFieldId(i)));
            }

            String event = TDControlConstants.DesignAction.OPEN_DESIGN.toString();
            ServletSubmitElement sEle =
                    new ServletSubmitElement(tdData, "Edit Format", "");

            sEle.addToOnClickScript(onClick.replaceFirst("event", event));
            sEle.setCSSClass("img");
            sEle.setImageSource(IMGSrc + "/pen.png");
            summaryPR.addChildReplacement("#editFormatEle#", sEle.toString());

            // Only column sets get the restriction button, which uses the query builder's
            // OPEN_FORM event.
            if (tdHandler.designObjectIsColumnSet(i)) {
                event = QBControlConstants.InputAction.OPEN_FORM.toString();
                sEle = new ServletSubmitElement(tdData, "Edit Restriction", "");

                sEle.addToOnClickScript(onClick.replaceFirst("event", event));
                sEle.setCSSClass("img");
                sEle.setImageSource(IMGSrc + "/filter.png");
                Replacement rSec = summaryPR.registerChildReplacement("#editRestrictSec#");
                rSec.addChildReplacement("#editRestrictEle#", sEle.toString());
            } else {
                //its a field set, remove the edit restrict image
                summaryPR.addChildReplacement("#editRestrictSec#", "");
            }

            // anchor = min(i, objCount-2). With 3 objects, i=2 gives 1 and i=0 gives 0; a single
            // object gives -1. This is filled after the edit buttons are built, so only Delete and
            // Duplicate carry it.
            onClick = onClick.replaceFirst("anchor",
                    Integer.toString(Math.min(i, objCount - 2)));
            event = TDControlConstants.DesignAction.DELETE_DESIGN.toString();
            sEle = new ServletSubmitElement(tdData, "Delete Object", "");

            sEle.addToOnClickScript(onClick.replaceFirst("event", event));
            sEle.setCSSClass("img");
            sEle.setImageSource(IMGSrc + "/delete.png");
            summaryPR.addChildReplacement("#delEle#", sEle.toString());

            event = TDControlConstants.DesignAction.DUPLICATE_OBJECT.toString();
            sEle = new ServletSubmitElement(tdData, "Duplicate Object", "");

            sEle.addToOnClickScript(onClick.replaceFirst("event", event));
            sEle.setCSSClass("img");
            sEle.setImageSource(IMGSrc + "/duplicate.png");
            summaryPR.addChildReplacement("#duplicateEle#", sEle.toString());

            String value = "";

            // The checkbox is pre-checked for objects included in the report.
            if (tdHandler.designObjectIsIncluded(i)) {
                value = "checked";
            }
            summaryPR.addChildReplacement("#cBoxCheck#", value);
            summaryPR.addChildReplacement("#summaryTxt#", tdHandler.getDesingOjectSummary(i));
        }
    }

    /**
     * Shown only for two or more objects. It reuses the per-row DELETE_DESIGN event, and its
     * onclick returns confirmDeleteAll()'s result.
     */
    private void compileDeleteAll(int designObjectCount, Replacement templatePR) {
        if (designObjectCount < 2) {
            //no delete all button for fewer than two objects
            templatePR.addChildReplacement("#deleteAllSec#", "");
        } else {
            Replacement delSection = templatePR.registerChildReplacement("#deleteAllSec#");

            String event = TDControlConstants.DesignAction.DELETE_DESIGN.toString();
            ServletSubmitElement sEle = new
                    ServletSubmitElement(tdData, "Delete All", event);
            sEle.setCSSClass("button");
            sEle.addToOnClickScript(" return confirmDeleteAll()");
            delSection.addChildReplacement("#delAllEle#", sEle.toString());
        }
    }

    /**
     * The open dialog is always rendered. The save dialog needs at least one object, and the
     * remove dialog also needs the design to be the user's own.
     */
    private void compileDialogs(Replacement templatePR, int designObjectCount) throws IncorrectInputException {
        templatePR.addChildReplacement("#openDialogDiv#",
                OpenDesignDialog.toHTML(tdData));

        if (designObjectCount == 0) {
            templatePR.addChildReplacement("#saveDialogDiv#", "");
            templatePR.addChildReplacement("#delDialogDiv#", "");
        } else {
            templatePR.addChildReplacement("#saveDialogDiv#",
                    SaveDesignDialog.toHTML(tdData));

            if (tdHandler.isMyDesign()) {
                compileRemoveDesignDialog(templatePR);
            } else {
                templatePR.addChildReplacement("#delDialogDiv#", "");
            }
        }
    }

    /**
     * The Remove button carries the saving handler's DELETE event.
     */
    private void compileRemoveDesignDialog(Replacement templatePR) {
        String event = TableDesignSavingHandler.TDSaveEvent.DELETE.toString();
        ServletSubmitElement sEle = new ServletSubmitElement(tdData, "Remove", event);
        sEle.setCSSClass("button");

        Replacement dialogPR = templatePR.registerChildReplacement("#delDialogDiv#");
        dialogPR.addChildReplacement("#submitOptDel#", sEle.toString());
    }
}
