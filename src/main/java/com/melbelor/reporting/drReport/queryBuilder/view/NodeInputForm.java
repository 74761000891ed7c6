/*
 * Renders the page that lists one node's filter inputs, where the user can edit or include each
 * one, or add, cancel or delete. When the template loads, its #SBOnClick# block is cut out as a
 * separate script, and the block is then emptied in the main template. toHTML fills the frame,
 * hidden-field, URL, title and message markers. compileSummary then adds one row per input field
 * of the NodeInputHandler, each with an edit image button whose script is made from that block,
 * and compileSubmitElements adds the form buttons.
 */
package com.melbelor.reporting.drReport.queryBuilder.view;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.drReport.queryBuilder.controller.NodeInputHandler;
import com.melbelor.reporting.drReport.queryBuilder.controller.QBControlConstants;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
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
 * this screen is to select/change filter options
 */
public class NodeInputForm  {

    /**
     * For each row, compileSummary replaces the first nodeId, cBoxFieldId, cBoxPosIndex and event
     * in its own copy of this text.
     */
    private final static String ONClickAddOn;
    private static final StringTemplate TEMPLATE;
    private static final String IMGSrc;
    static {
        String filename = "html/NodeInputForm.html";
        String str = IOUtil.getResource(NodeInputForm.class, filename );
        Map<String,String> m = new HashMap<String, String>();
        m.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
        m.put("#_NODEId_#", "nodeId" );
        m.put("#_FIELDId_#", "fieldId");
        m.put("#_POSIndex_#", "positionIndex");
        m.put("#_CBOXPosIndex_#", "includeInput");
        // The length of the checkbox parameter name, as text: 12 for includeInput.
        m.put("#CBOXPosIndexLEN#", String.valueOf("includeInput".length()));
        m.put("#_BOXId_#", "boxId");
        m.put("#_BOXChecked_#", "boxChecked");

        StringTemplate template = new StringTemplate(str, m);
        ONClickAddOn = template.getSubTemplate("#SBOnClick#");
        // The same map is cleared and reused to build the final template with #SBOnClick# set to
        // empty text, so the block taken out above does not appear in the page itself.
        m.clear();
        m.put("#SBOnClick#", "");
        TEMPLATE = new StringTemplate(template, m);
        // The image root: for a context named ctx it is /ctx/img, and the edit button uses pen.png
        // under it.
        IMGSrc = "/" + Settings.SERVLET_CONTEXT + "/img";
    }

    private DRReportData drData;
    private NodeInputHandler niHandler;
    
    public NodeInputForm( DRReportData data, NodeInputHandler handler ) {
        this.drData = data;
        this.niHandler = handler;
    }

    public String toHTML() throws IncorrectInputException {
        // The node name becomes the title.
        return this.toHTML(this.niHandler.getInputNodeName());
    }

    public String toHTML(String title) throws IncorrectInputException {
        Replacement templatePR = TEMPLATE.createTemplateReplacement();

        String value;
        // As in the filter form, the action URL and the editor frame depend on the data type.
        if( this.drData instanceof TableDesignerData ) {
            templatePR.addChildReplacement("#formActionUrl#", "com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet");
            value = TableDesignerServlet.EDITOR_FRAME.getId();
        } else {
            templatePR.addChildReplacement("#formActionUrl#", "com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet");
            value = QueryBuilderServlet.EDITOR_FRAME.getId();
        }

        String defaultEvent = QBControlConstants.InputAction.SUBMIT_INPUT.toString();
        ServletHiddenElement hEle = new ServletHiddenElement( this.drData, defaultEvent, value );
        templatePR.addChildReplacement("#servletHiddenEle#", hEle.toString() );

        // Checkbox clicks always target QueryBuilderServlet with CHECK_BOX, whichever branch was
        // taken above, and are built from the same hidden element.
        value = hEle.toURL("com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet", QBControlConstants.InputAction.CHECK_BOX.toString(),"");
        templatePR.addChildReplacement("#boxClickUrl#", value );

        // The literal text #event# is passed as the event name of the edit URL.
        value = hEle.toURL("com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet", "#event#","");
        templatePR.addChildReplacement("#editObjectUrl#", value );

        templatePR.addChildReplacement("#formTitle#", title);
        
        templatePR.addChildReplacement("#nodeId#", this.niHandler.getInputNodeId());
        // Read from the handler on each call instead of being stored.
        templatePR.addChildReplacement("#posIndex#", Integer.toString(this.niHandler.getPositionIndex()));

        // Display Message
        if (this.drData.getMessages().size() > 0) {
            ServletMessageElement msgEle = new ServletMessageElement( this.drData );
            value = msgEle.toString();
            templatePR.addChildReplacement("#messages#", value);
        } else {
            templatePR.addChildReplacement("#messages#", "");
        }

        this.compileSummary(templatePR);
        this.compileSubmitElements(templatePR);

        return TEMPLATE.generateString(templatePR);
    }

    /**
     * Registers one #summary# row for each input field of the handler; zero fields give no rows.
     */
    private void compileSummary(Replacement templatePR) {
        int count = this.niHandler.getInputFieldCount();
        for( int i=0; i<count; i++ ) {
            Replacement summaryPR = templatePR.registerChildReplacement("#summary#");
            String fieldId = this.niHandler.getInputFieldId(i);
            // Each replaceFirst changes only the first match; the node id and the field id are
            // URL-encoded, and the loop index takes the place of cBoxPosIndex, so the third row
            // gets 2.
            String onClick = ONClickAddOn.replaceFirst(
                    "nodeId", 
                    StringHelper.urlEncode(this.niHandler.getInputNodeId()));
            onClick = onClick.replaceFirst(
                    "cBoxFieldId", 
                    StringHelper.urlEncode(fieldId));
            onClick = onClick.replaceFirst("cBoxPosIndex", Integer.toString(i));
        
            String event = QBControlConstants.InputAction.OPEN_FORM.toString();
            // The Edit button has an empty event of its own and carries OPEN_FORM only through the
            // script, where OPEN_FORM replaces the word event.
            ServletSubmitElement sEle = new ServletSubmitElement( this.drData, "Edit","" );
            sEle.addToOnClickScript( onClick.replaceFirst("event", event) );
            sEle.setCSSClass("img");
            sEle.setImageSource( IMGSrc + "/pen.png" );
            summaryPR.addChildReplacement("#editEle#", sEle.toString());
            // The checkbox position is the row index, the same index written into that row's
            // script.
            summaryPR.addChildReplacement("#cBoxPosIndex#", Integer.toString(i));

            String value = "";
            // checked is written only for fields the handler reports as included.
            if( this.niHandler.fieldInputIsIncluded(i) ) {
                value = "checked";
            }
            summaryPR.addChildReplacement("#cBoxCheck#", value);

            // show the input field name, or its first search condition if any
            value = this.niHandler.getInputFieldName(i);
            // When search conditions exist, their first entry takes the place of the field name;
            // the array is fetched once for the null test and again to read it.
            if( this.niHandler.getFieldInputSearchConditions(i) != null ) {
                value = this.niHandler.getFieldInputSearchConditions(i)[0];
            }
            summaryPR.addChildReplacement("#searchCondition#", value);
        }
    }

    /**
     * Adds the hidden submit, Add Filter, Cancel and Delete buttons.
     */
    private void compileSubmitElements(Replacement templatePR) {
        // display buttons
        String event = QBControlConstants.InputAction.SUBMIT_INPUT.toString();
        // This one SUBMIT_INPUT element is rendered twice, first with the hiddenButton class and
        // then as a visible button; toString is taken after each setCSSClass, so swapping those
        // lines would swap the classes.
        ServletSubmitElement sEle = new ServletSubmitElement( this.drData, "Add Filter", event );
        sEle.setCSSClass("hiddenButton");
        templatePR.addChildReplacement("#hiddenSubmitEle#", sEle.toString() );        
        sEle.setCSSClass("button");
        templatePR.addChildReplacement("#addEle#", sEle.toString() );        

        event = QBControlConstants.InputAction.CANCEL_INPUT.toString();
        sEle = new ServletSubmitElement( this.drData, "Cancel", event );
        sEle.setCSSClass("button");
        templatePR.addChildReplacement("#cancelEle#", sEle.toString() );

        event = QBControlConstants.InputAction.DELETE_INPUT.toString();
        sEle = new ServletSubmitElement( this.drData, "Delete", event );
        sEle.setCSSClass("button");
        templatePR.addChildReplacement("#removeEle#", sEle.toString() );
    }
    
}
