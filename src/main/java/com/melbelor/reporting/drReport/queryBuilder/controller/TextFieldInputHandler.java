/*
 * Connects a web form to a text-style field input. It reads search parameters from an HTTP request
 * into a map and hands that map to the input's setAllValues. It answers the form's questions by
 * delegating to the input or to the input's field, and FieldInputForm receives this handler and
 * builds the HTML from these getters. Cancelling restores the input's earlier values and excludes
 * the input when nothing is left, while deleting clears only the selected search type. The wrapped
 * input is the only state, and every call reads or changes it.
 */
package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.dataRelationship.ListValueResource;
import com.melbelor.reporting.drReport.queryBuilder.model.InputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.QBModelConstants;
import com.melbelor.reporting.drReport.queryBuilder.model.StringInput;
import com.melbelor.reporting.drReport.queryBuilder.model.TextFieldInput;
import com.melbelor.reporting.drReport.queryBuilder.model.TextFieldInputInterface;
import com.melbelor.reporting.drReport.queryBuilder.view.FieldInputForm;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TextFieldInputHandler extends FieldInputHandler
{
    // include new member variables when this class is modified!
    private static final long serialVersionUID = 1L;

    // POJO input variables and objects
    protected TextFieldInputInterface input;

    // general constructor
    public TextFieldInputHandler( TextFieldInputInterface  input )
    {
        // This constructor relies on the parent's default constructor, while the second form
        // passes its index on to FieldInputHandler.
        this.input = input;
    }

    // general constructor
    public TextFieldInputHandler(TextFieldInputInterface input, int index) {
        super(index);
        this.input = input;
    }

    public InputInterface getInput()
    {
        return input;
    }

    protected Map<String, String[]> retrieveSearchValues(HttpServletRequest req)
    {
        Map<String, String[]> uis = new HashMap<String, String[]>();
        // The chosen search type arrives under the fixed parameter _searchType_ and is stored
        // under TextFieldInput._SELECTED_; when the parameter is absent, that key is left out of
        // the map.
        String selected = req.getParameter("_searchType_");
        if(selected != null)
        {
            uis.put(TextFieldInput._SELECTED_, new String[]{selected});
        }
        QBModelConstants.TextSearch[] textSearchTypes = QBModelConstants.TextSearch.values();
        // Every search type gets an entry keyed by its string form, so the map holds one key per
        // TextSearch constant whatever the request carries.
        for(QBModelConstants.TextSearch textSearch : textSearchTypes)
        {
            if(textSearch == QBModelConstants.TextSearch.EXISTS )
            {
                // EXISTS needs no operand, so it is given a one-element array holding an empty
                // string.
                uis.put(QBModelConstants.TextSearch.EXISTS.toString(), new String[]{""});
            }
            else if(textSearch == QBModelConstants.TextSearch.BETWEEN)
            {
                // BETWEEN keeps every value sent under its name, in request order, so two form
                // fields give a two-element array; with no such parameter the entry is null.
                String[] vals = req.getParameterValues(textSearch.toString());
                uis.put(QBModelConstants.TextSearch.BETWEEN.toString(), vals);
            }
            else
            {
                // Other types take only the first value, and a missing parameter yields a
                // one-element array holding null rather than a null array.
                String val = req.getParameter(textSearch.toString());
                uis.put( textSearch.toString(), new String[]{val} );
            }
        }
        return uis;
    }

    public void submitInput(HttpServletRequest req) throws IncorrectInputException
    {
        //  translate HttpServletRequest to a map of attribute-name to array of String-values!!
        input.setAllValues(retrieveSearchValues(req));
    }

    public void cancelInput() {
        // Restore brings back the values saved before the last submit; if the input then has no
        // query values, it is excluded so that an empty condition does not stay in the query.
        input.restore();
        if (!input.hasQueryInput()) {
            input.excludeInput();
        }
    }

    public void deleteInput(int index, User user)
    {
        // The index and user arguments are not used here; only the selected search type is
        // cleared.
        input.removeSelectedSearchType();
    }

    public String getFormHTML(DRReportData data, String title) throws IncorrectInputException {
        return new FieldInputForm(data, this).toHTML(title);
    }

    public String getFormHTML(DRReportData data) throws IncorrectInputException {
        return new FieldInputForm(data, this).toHTML();
    }

    public String getInputNodeId() {
        return input.getNodeId();
    }

    public String getInputFieldId() {
        return input.getFieldId() ;
    }

    public String getInputExtendedFieldName() {
        return input.getExtendedFieldName();
    }

    public QBModelConstants.InputType getFieldInputType() {
        return input.getFieldInputType();
    }

    public String getFieldFormatInstruction()
    {
        return input.getFormatInstruction();
    }

    public boolean inputIsIncluded() {
        return input.isIncluded();
    }

    public boolean hasSearchInput() {
        return input.hasQueryInput();
    }

    public boolean inputFieldIsCaseSensitive() {
        // The cast assumes that a STRING input type means a StringInput object; for any other type
        // the answer is false.
        if (input.getFieldInputType() == QBModelConstants.InputType.STRING) {
            StringInput sInput = (StringInput) input;
            return sInput.isCaseSensitive();
        }
        return false;
    }

    public boolean inputFieldCaseOptionDisabled() {
        if (input.getFieldInputType() == QBModelConstants.InputType.STRING) {
            StringInput sInput = (StringInput) input;
            return sInput.caseOptionDisabled();
        }
        return false;
    }

    public boolean isSelectedSearchType(QBModelConstants.TextSearch searchType) {
        return input.isSelectedSearchType(searchType);
    }

    public String[] getInputSearchValues(QBModelConstants.TextSearch searchType) {
        return input.getSearchValues(searchType);
    }

    public String[][] getListOfValues() {
        // The result is null when the field has no list-of-values resource or the resource is
        // disabled, so callers must check for null before reading rows.
        ListValueResource lvRes = input.getField().getListOfValuesResource();
        if (lvRes == null) {
           return ( String[][] )null;
        }
        if (!lvRes.isEnabled()) {
            return ( String[][] )null;
        }
        return lvRes.fetchListValues();
    }
}
