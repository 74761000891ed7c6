/*
 * Renders the HTML form in which the options of one filter are entered, by filling a template that
 * is loaded once from the class path. toHTML reads the ids, the position and each option's type,
 * name, value, label and vocabulary from the FilterInputHandler. It writes ordinary option values
 * into the shared DRReportData, which also backs the hidden, message and button elements. Molecule
 * options get a structure-editor section, while other options go through compileFilterOption, and
 * compilePoweredBySection adds the optional remark. Markers that no option filled are set to empty
 * text before the page is generated.
 */
package com.melbelor.reporting.drReport.queryBuilder.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.drReport.queryBuilder.controller.FilterInputHandler;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.reporting.filter.SimpleOption;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.servlet.element.TextAreaElement;
import com.melbelor.servlet.element.TextInputElement;
import com.melbelor.servlet.element.structure.MolEditorElementInterface;
import com.melbelor.servlet.element.structure.MolEditorFactory;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * this view generate the HTML form for filter input
 */
public class FilterInputForm  {

    /**
     * Shared by every instance; each toHTML call takes a fresh Replacement from it and puts that
     * request's values there instead of into the template.
     */
    private static final StringTemplate FORM_TEMPLATE;
    static {
        // The resource is read relative to this class through IOUtil, and the map below is passed
        // with that text to the StringTemplate constructor: it pairs template markers with the
        // servlet context and the parameter names nodeId, fieldId and positionIndex.
        String filename = "html/FilterInputForm.html";
        String str = IOUtil.getResource(FilterInputForm.class, filename );
        Map<String,String> m = new HashMap<String, String>();
        m.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
        m.put("#_NODEId_#", "nodeId" );
        m.put("#_FIELDId_#", "fieldId");
        m.put("#_POSIndex_#", "positionIndex");
        FORM_TEMPLATE = new StringTemplate(str, m);
    }

    private DRReportData drData;
    private FilterInputHandler handler;
    /**
     * Copied from the handler once, at construction, so if the handler's position index changes
     * later, a form built earlier does not show it.
     */
    private int posIndex;
    
    public FilterInputForm(DRReportData data, FilterInputHandler filterHandler) {
        this.drData = data;
        this.handler = filterHandler;
        this.posIndex = filterHandler.getPositionIndex();
    }

    public String toHTML() throws IncorrectInputException {
        // The handler's extended field name becomes the title.
        return this.toHTML(this.handler.getInputExtendedFieldName());
    }

    public String toHTML(String title) throws IncorrectInputException {
        Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();
        templatePR.addChildReplacement("#formTitle#", title);
        
        String value;
        // choose the target servlet and frame for the hidden element
        if( this.drData instanceof TableDesignerData ) {
            templatePR.addChildReplacement("#formActionUrl#", "com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet");
            // This frame id goes to ServletHiddenElement below; the action URL and the frame
            // always come from the same servlet.
            value = TableDesignerServlet.EDITOR_FRAME.getId();
        } else {
            templatePR.addChildReplacement("#formActionUrl#", "com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet");
            value = QueryBuilderServlet.EDITOR_FRAME.getId();
        }
        // The hidden element's default event is SUBMIT_INPUT, the same event the Submit button
        // carries further down.
        String defaultEvent = QBControlConstants.InputAction.SUBMIT_INPUT.toString();
        ServletHiddenElement hiddenFields = new ServletHiddenElement( this.drData, defaultEvent, value );
        value = hiddenFields.toString();
        templatePR.addChildReplacement("#servletHiddenEle#", value);

        templatePR.addChildReplacement("#nodeId#", this.handler.getInputNodeId());
        templatePR.addChildReplacement("#fieldId#", this.handler.getInputFieldId());
        templatePR.addChildReplacement("#posIndex#", Integer.toString(this.posIndex));

        // Display Message
        value = "";
        // #messages# is always filled, with empty text when drData holds no messages.
        if (this.drData.getMessages().size() > 0) {
            ServletMessageElement msgEle = new ServletMessageElement( this.drData );
            value = msgEle.toString();
        }
        templatePR.addChildReplacement("#messages#", value); 
        
        // The flags record which optional markers some option filled, so the markers left over can
        // be blanked after the loop.
        boolean replacedPageJScript     = false;
        boolean replaceMoleculeOption   = false;
        boolean replacedFilterOption    = false;
        // Holds the submit add-on of the last molecule editor: with two molecule options the
        // second overwrites the first, and with none the Submit button gets empty text.
        String submitAddOnClickText   = "";
        
        int optCount = this.handler.getOptionCount();
        for( int i=0; i<optCount; i++ ) {
            SimpleOption.OptionType foType = this.handler.getOptionType(i);
            String foName = this.handler.getOptionName(i); 
            String foValue = this.handler.getOptionValue(i); 
            if( SimpleOption.OptionType.MOLECULE == foType ) {
                // The editor has a fixed size of 350 by 288, and the option name is passed to the
                // factory.
                MolEditorElementInterface editor = MolEditorFactory.create(350, 288, foName);

                // Filled once for each molecule option, each time with that option's editor
                // script.
                templatePR.addChildReplacement("#pageJScript#", editor.getPageJScript() );
                replacedPageJScript = true;
                
                // A registered child replacement is a nested section with its own markers, here
                // the editor HTML rendered from the option's current value and its clear button.
                Replacement molOptPR = templatePR.registerChildReplacement("#moleculeOption#");
                replaceMoleculeOption = true;
                molOptPR.addChildReplacement("#structureEditor#", editor.toString(foValue) );
                molOptPR.addChildReplacement("#clearButton#", editor.getClearButtonHtml());

                submitAddOnClickText = editor.getSubmitAddOnClick();
            } else {
                // Each non-molecule option registers its own #filterOption# section, so three such
                // options give three labelled inputs.
                this.compileFilterOption( templatePR, foName, foValue, 
                        foType, 
                        this.handler.getOptionLabel(i),
                        this.handler.getOptionVocabulary(i) );
                replacedFilterOption = true;
            }
        }
        // Leftover markers get empty text; for example, a handler with one TEXT option blanks
        // #pageJScript# and #moleculeOption#, but #lastHR# gets no value here.
        if( ! replacedPageJScript ) {
            templatePR.addChildReplacement("#pageJScript#", "" );
        }
        
        if( ! replaceMoleculeOption ) {
            templatePR.addChildReplacement("#moleculeOption#", "" );
        }
        if( ! replacedFilterOption ) {
            templatePR.addChildReplacement("#filterOption#", "");
            templatePR.addChildReplacement("#lastHR#", "");
        }

        // Submit button
        value = QBControlConstants.InputAction.SUBMIT_INPUT.toString();
        ServletSubmitElement submit = new ServletSubmitElement( this.drData, "Submit", value );
        submit.setCSSClass("button");
        // Appends the molecule editor's script, or empty text when no option was a molecule.
        submit.addToOnClickScript(submitAddOnClickText);
        templatePR.addChildReplacement("#submitEle#", submit.toString() );

        // Cancel button
        value = QBControlConstants.InputAction.CANCEL_INPUT.toString();
        submit = new ServletSubmitElement( this.drData, "Cancel", value );
        submit.setCSSClass("button");
        templatePR.addChildReplacement("#cancelEle#", submit.toString() );

        // Fills #poweredBySection# from the handler's remark before the page is generated.
        this.compilePoweredBySection(templatePR);
        
        return FORM_TEMPLATE.generateString(templatePR);
    }
    
    /**
     * Registers one nested #filterOption# section holding a label and an input element named
     * foName.
     */
    private void compileFilterOption(Replacement templatePR,
            String foName, String foValue,
            SimpleOption.OptionType optionType, String optionLabel, 
            List<NameValuePair<String,String>> optionVocabulary ) {
        Replacement filterPR = templatePR.registerChildReplacement("#filterOption#");
        filterPR.addChildReplacement("#optLabel#", optionLabel);
        // The value is stored in drData under foName before the element is created from drData and
        // foName.
        this.drData.setElementValue(foName, foValue);
        // With no vocabulary, TEXT options get a multi-line text area and all other types a
        // single-line text input; with a vocabulary, a select list is built.
        if( optionVocabulary == null ) {
            if( SimpleOption.OptionType.TEXT == optionType ) {
                TextAreaElement txtEle = new TextAreaElement( this.drData, foName );
                filterPR.addChildReplacement("#optInputEle#", txtEle.toString() );
            } else {
                TextInputElement txtEle = new TextInputElement( this.drData, foName );
                filterPR.addChildReplacement("#optInputEle#", txtEle.toString() );
            }
        } else {
            SelectElement selEle = new SelectElement( this.drData, foName );
            // One group with a null label holds all the choices in vocabulary order, and each
            // pair's name and value go to OptionElement in that order; an empty vocabulary gives a
            // select with an empty group.
            OptionGroupElement optGrpEle = new OptionGroupElement(null);
            for( int j=0; j<optionVocabulary.size(); j++ ) {
                NameValuePair<String,String> cv = optionVocabulary.get(j);
                OptionElement optEle = new OptionElement( cv.getName(), cv.getValue() );
                optGrpEle.addOption(optEle);
            }
            selEle.addOptionGroup(optGrpEle);
            filterPR.addChildReplacement("#optInputEle#", selEle.toString() );
        }
    }    

    private void compilePoweredBySection( Replacement templatePR ) {
        String rem = this.handler.getFilterRemark();
        // Only null empties the section; any other remark, even empty text, renders the nested
        // section with the remark as its text.
        if( rem == null ) {
            templatePR.addChildReplacement("#poweredBySection#", "" );
        } else {
            Replacement remPR = templatePR.registerChildReplacement("#poweredBySection#");
            remPR.addChildReplacement("#poweredByText#", rem );
        }
    }
}
