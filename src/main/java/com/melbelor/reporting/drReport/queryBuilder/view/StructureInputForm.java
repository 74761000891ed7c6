/*
 * Renders the HTML form for entering a chemical structure as a query filter. The template and its
 * fixed parameter-name placeholders are set up once per class. Each instance keeps the report
 * data, the input handler, a position index captured at construction, and its own structure
 * editor. toHTML fills the template from these: it picks the form action by the data's type, adds
 * hidden event and id fields, pending messages, the editor script and prefilled structure, the
 * search-type and fragment selects, and the Add/Cancel buttons.
 */
package com.melbelor.reporting.drReport.queryBuilder.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.queryBuilder.controller.StructureInputHandler;
import com.melbelor.reporting.drReport.queryBuilder.model.StructureInput;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.servlet.element.structure.MolEditorElementInterface;
import com.melbelor.servlet.element.structure.MolEditorFactory;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to generate the StructureInput Form HTML code.
 */
public class StructureInputForm {

    /**
     * The String Template
     */
    private final static StringTemplate FORM_TEMPLATE;
    static {
        // The template is resolved relative to this class's location.
        String filename = "html/StructureInputForm.html";
        String templateText = IOUtil.getResource(StructureInputForm.class, filename);

        //mapping the HTML template field names to the request parameter names.
        Map<String, String> replacements = new HashMap<>();
        // These placeholders are replaced by the request parameter names that the hidden nodeId,
        // fieldId and positionIndex inputs are submitted under.
        replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
        replacements.put("#_NODEId_#", "nodeId");
        replacements.put("#_FIELDId_#", "fieldId");
        replacements.put("#_POSIndex_#", "positionIndex");

        FORM_TEMPLATE = new StringTemplate(templateText, replacements);
    }

    /**
     * The DRReportData component
     */
    private DRReportData drData;

    /**
     * The StructureInputHandler
     */
    private StructureInputHandler siHandler;

    /**
     * the content of the PositionIndex HTML input
     */
    private String posIndex;

    /**
     * the MolEditorElementInterface Component
     */
    private MolEditorElementInterface editor;

    /**
     * Class' Constructor.
     *
     * @param data      the DRReportData component
     * @param handler   the StructureInputHandler
     */
    public StructureInputForm(DRReportData data, StructureInputHandler handler) {
        drData = data;
        siHandler = handler;
        // The position index is read once here, so toHTML uses this snapshot rather than the
        // data's current value.
        posIndex = data.getPositionIndex();
        // Each form instance gets its own editor, created with the fixed arguments 525 and 432.
        editor = MolEditorFactory.create(525, 432);
    }

    /**
     * Generate the HTML Code of the StructureInput Form.
     *
     * @return the HTML code
     */
    public String toHTML() throws IncorrectInputException {
        // With no title given, the handler's extended field name is used as the form title.
        return toHTML(siHandler.getInputExtendedFieldName());
    }

    /**
     * Generate the HTML Code of the StructureInput Form.
     *
     * @param title  the title of the input form
     * @return the HTML code
     */
    public String toHTML(String title) throws IncorrectInputException {
        /**
         * Basic template replacement
         */
        Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();

        //Title
        templatePR.addChildReplacement("#formTitle#", title);

        //FORM ACTION
        String value;
        // Table-designer data posts to the table designer servlet and its editor frame. Any other
        // report data posts to the query builder.
        if(drData instanceof TableDesignerData) {
            templatePR.addChildReplacement("#formActionUrl#", TableDesignerServlet.class.getName());
            value = TableDesignerServlet.EDITOR_FRAME.getId();
        } else {
            templatePR.addChildReplacement("#formActionUrl#", QueryBuilderServlet.class.getName());
            value = QueryBuilderServlet.EDITOR_FRAME.getId();
        }

        //HIDDEN FIELDS - event and frame ID
        String defaultEvent = QBControlConstants.InputAction.SUBMIT_INPUT.toString();
        // The default event is SUBMIT_INPUT, so pressing Enter acts like the Add button. value is
        // then reused to hold the rendered hidden-field HTML.
        ServletHiddenElement hiddenFields = new ServletHiddenElement(drData, defaultEvent, value);
        value = hiddenFields.toString();
        templatePR.addChildReplacement("#servletHiddenEle#", value);

        //HIDDEN INPUTS - nodeId and inputfieldId
        templatePR.addChildReplacement("#nodeId#", siHandler.getInputNodeId());
        templatePR.addChildReplacement("#fieldId#", siHandler.getInputFieldId());
        // The position index comes from the snapshot taken in the constructor.
        templatePR.addChildReplacement("#posIndex#", posIndex);

        // set Messages coming from Servlet processor
        if (drData.getMessages().size() > 0) {
            // The message block is registered as a nested replacement only when messages exist, so
            // its wrapper markup disappears entirely otherwise. The messages are not cleared here.
            ServletMessageElement msgEle = new ServletMessageElement(drData);
            Replacement msgElePR = templatePR.registerChildReplacement("#msgEle#");
            msgElePR.addChildReplacement("#messages#", msgEle.toString());
        } else {
            templatePR.addChildReplacement("#msgEle#", "");
        }

        //Editor Scripts and textarea
        templatePR.addChildReplacement("#pageJScript#", editor.getPageJScript());
        // The editor is prefilled with the handler's current molfile.
        String molfile = siHandler.getInputMolfile();
        templatePR.addChildReplacement("#structureEditor#", editor.toString(molfile));

        //Search types
        OptionGroupElement optGrp = new OptionGroupElement(null);
        StructureInput.StructureSearch[] ssTypes = siHandler.getStructureSearchOptions();
        // The options follow the handler's order; each shows its label and submits the enum's
        // string.
        for (int i = 0; i < ssTypes.length; i++) {
            OptionElement opt = new OptionElement(ssTypes[i].getLabel(), ssTypes[i].toString());
            optGrp.addOption(opt);
        }
        String selected = siHandler.getSelectedSearchType();
        // A null or empty selection falls back to StructureInput.DEFAULT_SEARCHTYPE.
        if (selected == null || selected.length() == 0) {
            selected = StructureInput.DEFAULT_SEARCHTYPE.toString();
        }
        // The chosen type is stored under the select's own name before the select is rendered.
        drData.setElementValue("_searchType_", selected);
        SelectElement selEle = new SelectElement(drData, "_searchType_");
        selEle.addOptionGroup(optGrp);
        templatePR.addChildReplacement("#searchSelectEle#", selEle.toString());

        //Clear button in the Editor
        templatePR.addChildReplacement("#clearButton#", editor.getClearButtonHtml());

        //Fragments search type
        selEle = new SelectElement(drData, "_ANYFragment_");
        optGrp = new OptionGroupElement(null);
        // "n" means all fragments must match and "y" means any fragment may; a multi-molecule
        // search preselects "y".
        OptionElement opt = new OptionElement("All Fragments", "n");
        optGrp.addOption(opt);
        opt = new OptionElement("Any Fragment", "y");
        optGrp.addOption(opt);
        selEle.addOptionGroup(optGrp);
        String anyFragment = (siHandler.isMultiMoleculeSearch() ? "y" : "n");
        // The value is set after the select is built but before toString, so it is in place when
        // the select renders.
        drData.setElementValue("_ANYFragment_", anyFragment);
        templatePR.addChildReplacement("#anyFragmentEle#", selEle.toString());

        //Add button
        value = QBControlConstants.InputAction.SUBMIT_INPUT.toString();
        ServletSubmitElement submit = new ServletSubmitElement(drData, "Add Filter", value);
        submit.setCSSClass("button");
        // The editor's onclick script is attached only to the Add button; Cancel submits without
        // it.
        submit.addToOnClickScript(editor.getSubmitAddOnClick());
        templatePR.addChildReplacement("#addEle#", submit.toString());

        //Cancel button
        value = QBControlConstants.InputAction.CANCEL_INPUT.toString();
        submit = new ServletSubmitElement(drData, "Cancel", value);
        submit.setCSSClass("button");
        templatePR.addChildReplacement("#cancelEle#", submit.toString());

        //powered-by text
        templatePR.addChildReplacement("#poweredByText#", siHandler.getPoweredByText());
        return FORM_TEMPLATE.generateString(templatePR);
    }
}
