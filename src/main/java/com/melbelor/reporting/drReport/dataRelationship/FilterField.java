/*
 * Models a search-only report field backed by a filter description, which is fetched by filter id
 * from FilterDescriptionKeeper.FILTER_MAP. The static factory createFilterField checks the input
 * with checkInput and then calls the private constructor. That constructor merges the caller's
 * option values onto the filter's declared input options. replaceMyTreeNode and replaceParameters
 * never change this instance; they build new ones through the same constructor and pass the merged
 * options back in. Metadata and validation for each input option are delegated to the filter
 * description, by index or by option name.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.reporting.filter.FilterDescriptionInterface;
import com.melbelor.reporting.filter.FilterDescriptionKeeper;
import com.melbelor.reporting.filter.FilterOptionInterface;
import com.melbelor.reporting.filter.SimpleOption;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterField extends Field {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Looked up once at construction; every FilterField with the same filter id shares the
	 * description object held in the static map.
	 */
	private final FilterDescriptionInterface filter;
	/**
	 * Holds one name/value pair per option the filter declares, in the filter's declared order,
	 * after caller overrides are applied.
	 */
	private final List<NameValuePair<String, String>>  inputFilterOptions;

	private FilterField(String fieldId, String fieldName, String fieldOrder, String defaultActive, 
			String[] columns, String[] tableAlias,
			FieldAttribute[] attributes, String[] privilegeRestriction,
			String nodeId, String nodeName, 
			String filterId, List<NameValuePair<String, String>> filterInputOptions) {
		super(fieldId, fieldName, fieldOrder, defaultActive, columns, tableAlias, attributes, 
			privilegeRestriction, nodeId, nodeName);
		filter = FilterDescriptionKeeper.FILTER_MAP.get(filterId);
		inputFilterOptions = new ArrayList<NameValuePair<String,String>>();
		List<FilterOptionInterface> inOpts = filter.getInputOptions();
		// Walks the declared options and takes the default unless the caller supplies the same
		// name. For example, declared a=1, b=2 with caller b=5 gives a=1, b=5. The break means the
		// first caller entry with a given name wins, and caller names the filter does not declare
		// are dropped here.
		for(int i=0; i<inOpts.size(); ++i){
			String n = inOpts.get(i).getName();
			String v = inOpts.get(i).getValue();
			
			for(int j=0; j<filterInputOptions.size(); ++j){
				String s = filterInputOptions.get(j).getName();
				if(n.equals(s)){
					v = filterInputOptions.get(j).getValue();
					break;
				}
			}
			inputFilterOptions.add(NameValuePair.create(n, v));
		}
	}

	private FilterField(String fieldId, String fieldName, String fieldOrder, String defaultActive, 
			String[] columns, String[] tableAlias,
			FieldAttribute[] attributes, String[] privilegeRestriction,
			String filterEngine, List<NameValuePair<String, String>> filterOptions) {
		// Used by the factory for fields not yet attached to a tree node, so the node id and name
		// start as null.
		this(fieldId, fieldName, fieldOrder, defaultActive, columns, tableAlias, attributes, privilegeRestriction, null, null, filterEngine, filterOptions);
	}
	@Override
	public XMLConstants.Datatype getDatatype() {
		return XMLConstants.Datatype.FILTER;
	}
	@Override
	public boolean isFilter() {
		return true;
	}
	@Override
	public boolean isSearchField() {
		return true;
	}
	public boolean isReportField() {
		return false;
	}
	public boolean isSortField() {
		return false;
	}

	@Override
	public boolean excludeFromUse(XMLConstants.Usage use){
		// A filter field is excluded from every usage except SEARCH.
		if(XMLConstants.Usage.SEARCH!=use)return true;
		return false;
	}
	public String getFilterId(){
		return filter.getFilterId();
	}
	public FilterDescriptionInterface getFilterDescription(){
		return filter;
	}
	/**
	 * @return copies of user input filter options
	 */
	public List<NameValuePair<String, String>> getFilterOptions(){
		// Each pair is rebuilt with NameValuePair.create, so edits to the returned list or its
		// entries do not reach the stored options.
		List<NameValuePair<String, String>> options = new ArrayList<NameValuePair<String,String>>(inputFilterOptions.size());
		for(int i=0; i<inputFilterOptions.size(); ++i){
			NameValuePair<String, String> uio = inputFilterOptions.get(i);
			options.add(NameValuePair.create(uio.getName(), uio.getValue()));
		}
		return options;
	}
	public SimpleOption.OptionType getInputOptionType(int index){
		return filter.getInputOptionType(index);
	}
	public SimpleOption.ContentType getInputOptionContentType(int index){
		return filter.getInputOptionContentType(index);
	}
	public String getInputOptionLabel(int index){
		return filter.getInputOptionLabel(index);
	}
	public List<NameValuePair<String, String>> getInputOptionVocabulary(int index){
		return filter.getInputOptionVocabulary(index);
	}
	/**
	 * @param myName my filter option name
	 * @param value current value
	 * @return true if valid
	 */
	public boolean isValidValue(String myName, String value){
		// Finds the declared option by name and lets that option judge the value; a name the
		// filter does not declare is reported as invalid.
		List<FilterOptionInterface> opts = filter.getInputOptions();
		for(int i=0; i<opts.size(); ++i){
			FilterOptionInterface opt = opts.get(i);
			if(opt.getName().equals(myName)){
				return opt.isValid(value);
			}
		}
		return false;
	}
	@Override
	public FilterField replaceMyTreeNode(String nodeId, String nodeName){
		// A null or empty node id or node name returns this same instance with nothing replaced.
		if(nodeId==null || nodeId.length()==0) return this;
		if(nodeName==null || nodeName.length()==0) return this;

		// Attributes are gathered from attributeMap, so their order follows that map's iteration
		// order.
		FieldAttribute[] attributes = this.attributeMap.values().toArray(new FieldAttribute[this.attributeMap.size()]);
		// The constructor takes the string form, so the boolean flag is turned back into "y" or
		// "n".
		String defActive = defaultActive ? "y" : "n";
		// The stored options already hold one value per declared option, so running them through
		// the constructor's merge again reproduces them unchanged.
		return new FilterField(getFieldId(), getFieldName(), getFieldOrder(), defActive, getDBTableColumnNames(), getTableAlias(), attributes, getRequiredPrivileges(),
				nodeId, nodeName, filter.getFilterId(), inputFilterOptions);
	}
	@Override
	public FilterField replaceParameters(Pattern[] paramPatterns, Map<String, String> nameValueMap) throws IncorrectInputException {
		Matcher matcher = null;
		
		String newName = this.getFieldName();
		String newFieldOrder = this.getFieldOrder();
		String[] newColumns = this.getDBTableColumnNames();
		String[] newPRestricts = this.getRequiredPrivileges();
		String newId = this.getFieldId();
		// Kept in string form so that parameter patterns can be substituted into the flag as well.
		String newDefActive = this.defaultActive ? "y" : "n";

		for(int i=0; i<paramPatterns.length; ++i){
			// The replacement value is keyed by the pattern's source text. quoteReplacement makes
			// "$" and "\" literal, so a value such as "a$1" is inserted exactly as written.
			String val = Matcher.quoteReplacement(nameValueMap.get(paramPatterns[i].pattern()));

			// Patterns are applied one after another, so a later pattern sees the text left by
			// earlier substitutions.
			matcher = paramPatterns[i].matcher(newName);
			newName = matcher.replaceAll(val).intern();
			matcher = paramPatterns[i].matcher(newFieldOrder);
			newFieldOrder = matcher.replaceAll(val).intern();
			matcher = paramPatterns[i].matcher(newId);
			newId = matcher.replaceAll(val).intern();
			matcher = paramPatterns[i].matcher(newDefActive);
			newDefActive = matcher.replaceAll(val).intern();


			for(int j=0; j<newColumns.length; ++j){
				matcher = paramPatterns[i].matcher(newColumns[j]);
				newColumns[j] = matcher.replaceAll(val).intern();
			}
			// Privilege restrictions are optional; when null they are carried over as null.
			if(newPRestricts!=null){
				for(int j=0; j<newPRestricts.length; ++j){
					matcher = paramPatterns[i].matcher(newPRestricts[j]);
					newPRestricts[j] = matcher.replaceAll(val).intern();
				}
			}
		}
		FieldAttribute[] newAttributes = this.attributeMap.values().toArray(new FieldAttribute[this.attributeMap.size()]);
		for(int i=0; i<newAttributes.length; ++i){
			// Each attribute performs its own substitution and returns its replacement.
			newAttributes[i] = newAttributes[i].replaceParameters(paramPatterns, nameValueMap);
		}
		// Table aliases, the tree node and the filter options are copied over without
		// substitution; only the filter id is passed, and the constructor looks the description up
		// again.
		return new FilterField(newId, newName, newFieldOrder, newDefActive, newColumns, getTableAlias(), newAttributes, newPRestricts, getMyTreeNodeId(), getMyTreeNodeName(), filter.getFilterId(), inputFilterOptions );
	}

	@Override
	public String getSelectClause(){
		String[] cols = getDBTableColumnNames();
		StringBuilder sb = new StringBuilder();
		// Joins the columns with ", ", so ["a.x", "b.y"] becomes "a.x, b.y". This relies on having
		// at least one column, which checkInput requires for fields built by the factory.
		sb.append(cols[0]);
		for(int i=1; i<cols.length; ++i){
			sb.append(", ").append(cols[i]);
		}
		return sb.toString();
	}
	@Override
	public String getWhereClause(final String comparisonOperator) {
		// A filter field contributes no WHERE condition through this method.
		return "";
	}

	public static FilterField createFilterField(
			final String fieldId, 
			final String fieldName,
			final String fieldOrder,
			final String defaultActive,
			final String[] columns,
			final String[] tableAlias,
			final FieldAttribute[] attributes,
			final String[] privilegeRestrictions,
			final String filterId, List<NameValuePair<String, String>> filterInputOptions) throws IncorrectInputException{

		// A null option list is treated as empty, so checkInput and the constructor can iterate
		// over it and all declared defaults apply.
		if(filterInputOptions == null){
			filterInputOptions = new ArrayList<NameValuePair<String,String>>();
		}
		// Runs before construction so the constructor only ever sees a registered filter id.
		checkInput(fieldId, fieldName, columns, filterId, filterInputOptions);
		return new FilterField(fieldId, fieldName, fieldOrder, defaultActive, columns,tableAlias, attributes, privilegeRestrictions, filterId, filterInputOptions);		
	}
	public static void checkInput(
			final String fieldId,
			final String fieldName,
			final String[] columns,
			final String filterId, final List<NameValuePair<String, String>> filterInputOptions) throws IncorrectInputException{
		// Collects every problem rather than stopping at the first, then throws them together in
		// one IncorrectInputException.
		List<Message> mList = new ArrayList<Message>();
		String s;
		if(fieldId==null || fieldId.length()==0){
			s = "Missing field id.";
			mList.add(new Message(s, Message.Level.ERROR, "id"));
		}
		if(fieldName==null || fieldName.length()==0){
			s = "Missing field name.";
			mList.add(new Message(s, Message.Level.ERROR, "name"));
		}
		if(columns==null || columns.length==0){
			s = "Missing reference to database column(s).";
			mList.add(new Message(s, Message.Level.ERROR, "column"));
		}
		if(filterId==null || filterId.length()==0){
			s = "Missing filter id.";
			mList.add(new Message(s, Message.Level.ERROR, "filterEngine"));
		}
		// The lookup runs even when the filter id is missing, so a missing id yields both the
		// "Missing filter id." and "not registered" messages.
		FilterDescriptionInterface fd = FilterDescriptionKeeper.FILTER_MAP.get(filterId);
		if(fd==null){
			s = filterId + ": Filter is not registered in filterEngine.xml.";
			mList.add(new Message(s, Message.Level.ERROR, "id"));
		}
		else{
			List<FilterOptionInterface> foList = fd.getInputOptions();
			// The two checks are independent, so a single option that is both unknown and empty
			// produces two messages.
			for(int i=0; i<filterInputOptions.size(); ++i){
				String n = filterInputOptions.get(i).getName();
				boolean found = false;
				for(int j=0; j<foList.size(); ++j){
					if(n.equals(foList.get(j).getName())){
						found = true;
						break;
					}
				}
				if(!found){
					s = n + ": Unknown filter input option.";
					mList.add(new Message(s, Message.Level.ERROR, "option"));
				}
				String v = filterInputOptions.get(i).getValue();
				if(v==null || v.length()==0){
					s = n + ": No value set for this filter input option.";
					mList.add(new Message(s, Message.Level.ERROR, "option"));
				}
			}
		}
		
		if(mList.size()>0){
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
		}
	}
	public static void checkPrivilegeRestrictions(final String[] privilegeRestrictions){
		if(privilegeRestrictions==null || privilegeRestrictions.length==0) return;
	}
}
