/*
 * Keeps a user's option values for a filter field and validates them; it adds nothing to the where
 * clause and supplies the field's select clause instead. Values start as the field's option
 * defaults and are replaced through setAllValues or setOptionValues. Each replacement after the
 * first keeps the previous list, so restore can undo one step. The hasQueryInput flag gates
 * inclusion, getFilterInput and the constraint summary. Options are matched by position across
 * this list, the field's option metadata and the filter description.
 */
package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.chemistry.Constants;
import com.melbelor.chemistry.depict.DepictHelper;
import com.melbelor.chemistry.depict.ImageType;
import com.melbelor.general.User;
import com.melbelor.reporting.drReport.dataRelationship.FilterField;
import com.melbelor.reporting.filter.FilterDescriptionInterface;
import com.melbelor.reporting.filter.FilterOptionInterface;
import com.melbelor.reporting.filter.SimpleOption;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterInput extends FieldInput implements FilterInputInterface
{
    private static final long serialVersionUID = 1L;

    /**
     * Whether user has made any input for this FilterDescriptionInterface.
     */
    private boolean hasQueryInput;

    /**
     * Current option values as name-value pairs, aligned by position with the field's option
     * labels and types.
     */
    private List<NameValuePair<String,String>> optionInputs;

    /**
     * Previous values, before the last change by the user. Ensure proper values when restoring old
     * values of ui.
     */
    private List<NameValuePair<String,String>> oldOptionInputs;


    public FilterInput(FilterField field)
    {
        super(field, QBModelConstants.InputType.FILTER);
        // Defaults are loaded first, so an input without user values can still report its options,
        // and no old values exist yet.
        setDefaultOptionValues();
        hasQueryInput= false;
        oldOptionInputs= null;
    }

    // Creates a new FilterInput holding the same input as this one: inclusion state,
    // option values, previous option values and attributes.
    public FieldInputInterface getClone(User user)
    {
        // Starts from a fresh input made by InputFactory for the same field and then overwrites
        // its state; the cast throws if the factory returns another type.
        FilterInput inputCopy= (FilterInput) InputFactory.create(this.treeField);

        inputCopy.isIncluded= this.isIncluded;
        inputCopy.hasQueryInput= this.hasQueryInput;

        int size= this.optionInputs.size();
        inputCopy.optionInputs= new ArrayList<NameValuePair<String,String>>(size);
        for (int i= 0; i < size; i++) {
            // The copy gets its own lists but shares the pair objects with this input.
            inputCopy.optionInputs.add(this.optionInputs.get(i));
        }

        if (this.oldOptionInputs != null) {
            inputCopy.oldOptionInputs= new ArrayList<NameValuePair<String,String>>(size);
            for (int i= 0; i < size; i++) {
                inputCopy.oldOptionInputs.add(this.oldOptionInputs.get(i));
            }
        }

        inputCopy.attributeInput= this.copyAttributeMap();

        return inputCopy;
    }

    public boolean hasSQLInput() {
        return false;
    }

    public boolean hasFilterInput() {
        return hasQueryInput();
    }

    public FilterInputInterface getFilterInput() {
        if (hasQueryInput()) {
            return this;
        }
        return null;
    }

    public FilterDescriptionInterface getFilterDescription()
    {
        FilterField ff= (FilterField) getField();
        return ff.getFilterDescription();
    }

    public List<NameValuePair<String,String>> getFilterOptionInput()
    {
        // Returns new pairs in a new list, so callers cannot change this input's values through
        // the result.
        List<NameValuePair<String,String>> list= new ArrayList<NameValuePair<String,String>>(optionInputs.size());
        for (int i= 0; i < optionInputs.size(); i++) {
            NameValuePair<String,String> nv= optionInputs.get(i);
            list.add(new NameValuePair<String,String>(nv.getName(), nv.getValue()));
        }
        return list;
    }

    public int getOptionCount() {
        return optionInputs.size();
    }

    public SimpleOption.OptionType getOptionType(int index)
    {
        FilterField ff= (FilterField) this.getField();
        return ff.getInputOptionType(index);
    }

    private SimpleOption.ContentType getOptionContentType(int index)
    {
        FilterField ff= (FilterField) this.getField();
        return ff.getInputOptionContentType(index);
    }

    public String getOptionLabel(int index)
    {
        FilterField ff= (FilterField) this.getField();
        return ff.getInputOptionLabel(index);
    }

    public String getOptionName(int index) {
        return optionInputs.get(index).getName();
    }

    public String getOptionValue(int index) {
        return optionInputs.get(index).getValue();
    }

    public void setAllValues( Map<String,String[]> allValues ) throws IncorrectInputException
    {
        // first, reuse old values but replace those given in allValues
        FilterField ff= (FilterField) getField();
        // Starts from the field's option list and replaces, by name, each option present in
        // allValues with its first value; options that were not sent keep the field's value, so
        // options a=1,b=2 with {b:[5]} give a=1,b=5.
        List<NameValuePair<String,String>> newValues= ff.getFilterOptions();
        for (int i= 0; i < newValues.size(); i++) {
            String name= newValues.get(i).getName();
            String[] vals= allValues.get(name);
            if( vals != null ) {
                NameValuePair<String,String> nvp= new NameValuePair<String,String>(name,vals[0]);
                newValues.set(i,nvp);
            }
        }
        setOptionValues(newValues);
    }

    public void setOptionValues( List<NameValuePair<String,String>> newValues )
    throws IncorrectInputException
    {
        // The current values are saved as old only when they came from the user, so restoring
        // after the first submission keeps the new values instead of returning to the defaults.
        if (this.hasQueryInput) {
            this.oldOptionInputs= this.optionInputs;
        }
        this.optionInputs= newValues;
        this.hasQueryInput= true;

        // Validation runs after the new values are stored and the flag is set, so a rejected
        // submission stays in place until restore or new input replaces it.
        validateSearchInput();
    }

    public void deleteUserOptionValues()
    {
        hasQueryInput= false;
        // With the flag cleared, the reloaded defaults count as no input, so includeInput will not
        // include them and getFilterInput returns null.
        setDefaultOptionValues();
    }

    public List<NameValuePair<String,String>> getOptionVocabulary(int index)
    {
        FilterField ff= (FilterField) this.getField();
        return ff.getInputOptionVocabulary(index);
    }


    public void restore()
    {
        if (oldOptionInputs != null) {
            this.optionInputs= oldOptionInputs;
        }
        // The saved list is dropped after use, so a second restore leaves the values alone;
        // hasQueryInput is not changed.
        oldOptionInputs= null;
    }



    /**
     * Validates search input of FilterInput.
     *
     * Checks whether user has specified any option value and whether that option value is valid.
     */
    public void validateSearchInput() throws IncorrectInputException
    {
        Message m;
        List<Message> mList= new ArrayList<Message>();

        List<FilterOptionInterface> inOptList= this.getFilterDescription().getInputOptions();

        // Options from the filter description are paired with optionInputs by index, so both lists
        // must share one order and optionInputs must be at least as long.
        for (int i= 0; i < inOptList.size(); i++) {
            NameValuePair<String,String> opt= optionInputs.get(i);

            // A value that is null, empty or matched by EMPTY_MOLFILE_PATTERN is reported as
            // missing, using the option's label in lower case.
            if( null == opt.getValue()
                || opt.getValue().length() == 0
                || Constants.EMPTY_MOLFILE_PATTERN.matcher(opt.getValue()).find() )
            {
                String s= "Missing "+inOptList.get(i).getLabel().toLowerCase()+" specification.";
                m= new Message(s, Message.Level.ERROR, null);
                mList.add(m);
            }
            FilterField ff= (FilterField) this.getField();
            // Each value is also checked by the field, so one option can add both a missing and an
            // invalid message.
            if( !ff.isValidValue(opt.getName(), opt.getValue() ) )
            {
                String s= opt.getValue()+": Invalid value for option "+opt.getName();
                m= new Message(s, Message.Level.ERROR, opt.getName());
                mList.add(m);
            }
        }

        // All messages are gathered first, so a single exception reports every bad option at once.
        if( mList.size() > 0 )
            throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
    }


    /**
     * Filter inputs keep no attributes, so these calls are ignored.
     */
    public void setAttributeValue(String name, String value)
    {
    }

    public String getSelectClause()
    {
        return ((FilterField) this.getField()).getSelectClause();
    }

    public String getWhereClause()
    {
        // no restrictions
        return "";
    }

    public void includeInput()
    {
        // Inclusion is refused while there are no user values, and isIncluded then keeps its
        // previous state.
        if( this.hasQueryInput() )
            isIncluded= true;
    }

    public boolean hasQueryInput()
    {
        return hasQueryInput;
    }


    public String[] getConstraintSummary()
    {
        if( !hasQueryInput() )
        {
            return null;
        }

        StringBuilder sb= new StringBuilder(2000);
        // Builds 'Label [value]' for each option, joined by commas, with text values escaped;
        // molfile options are drawn as an 80 by 50 PNG image element instead. The whole string is
        // prefixed by the bold field name and returned in a one-element array.
        for (int i= 0; i < optionInputs.size(); i++) {
            String optVal= optionInputs.get(i).getValue();

            if( i > 0 )
                sb.append(", ");

            sb.append(this.getOptionLabel(i)).append(' ');
            if( SimpleOption.ContentType.MOLFILE == this.getOptionContentType(i) )
            {
                String image= DepictHelper.DEFAULT.getMolfileImageElement(80, 50, ImageType.PNG, optVal, null);
                sb.append(image);
            }
            else
                sb.append('[').append(escapeHtml(optVal)).append(']');
        }
        return new String[] { "<b>"+this.getFieldName()+":</b>  "+sb.toString() };
    }

    private static String escapeHtml(String s)
    {
        // Null stays null; otherwise the five HTML-special characters are replaced, so a<b&c
        // becomes a&lt;b&amp;c.
        if( s == null )
            return null;
        StringBuilder out= new StringBuilder(s.length() + 16);
        for (int i= 0; i < s.length(); i++) {
            char c= s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }


    private void setDefaultOptionValues()
    {
        List<NameValuePair<String,String>> defaultOVals=
            ((FilterField) this.getField()).getFilterOptions();

        // References to the field's default pairs go into a fresh list owned by this input.
        optionInputs= new ArrayList<NameValuePair<String,String>>();
        for (int i= 0; i < defaultOVals.size(); i++) {
            optionInputs.add(defaultOVals.get(i));
        }
    }
}
