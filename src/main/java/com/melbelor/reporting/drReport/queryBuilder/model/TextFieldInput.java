/*
 * Holds a query field's text-style search condition: one selected search type, plus a map from
 * each search type to the strings entered for it. setAllValues and setSelectedSearchCondition
 * first save the current selection and map into the old fields. They then install the new input
 * and run validateSearchInput, which trims, transforms and format-checks values through the two
 * abstract hooks and drops blank entries for types that are not selected. restore puts the saved
 * state back. getAllValues flattens the state into a name/value map keyed by search type names
 * plus _SELECTED_, the same shape setAllValues reads.
 */
package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.reporting.drReport.dataRelationship.DBField;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TextFieldInput extends FieldInput implements TextFieldInputInterface
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Map key that carries the selected search type's name in the flattened map used by
    * getAllValues and setAllValues; it shares that map with keys that are TextSearch names, so it
    * must not equal any of them.
    */
   public static String _SELECTED_ = "selectedTextSearch";

   /**
    * Search type currently chosen; null means no condition, which makes hasQueryInput false.
    */
   protected QBModelConstants.TextSearch selectedSearchType;
   /**
    * After validation, BETWEEN holds two strings, LIST one newline-joined string, EXISTS a single
    * empty string, and the other types one value each.
    */
   protected Map<QBModelConstants.TextSearch, String[]> searchInput;
   
   /**
    * State saved by the two setters so restore can undo them; null when there is nothing to
    * restore.
    */
   protected QBModelConstants.TextSearch oldSelectedSearchType;
   protected Map<QBModelConstants.TextSearch, String[]> oldSearchInput;
   
   protected TextFieldInput(DBField field, QBModelConstants.InputType fieldInputType)
   {
      super(field, fieldInputType);
      
      this.searchInput = new HashMap<QBModelConstants.TextSearch, String[]>();
      this.selectedSearchType = null;
      
      oldSearchInput = null;
      oldSelectedSearchType = null;
   }
   
   /**
    * The maps are rebuilt with copied arrays, so editing values in one instance's arrays leaves
    * the other's untouched; the old map is copied only when an old selection exists, otherwise
    * both saved fields are null.
    */
   protected TextFieldInput(TextFieldInput clone)
   {
      super(clone);
      
      selectedSearchType = clone.selectedSearchType;
      searchInput = cloneInputMap(clone.searchInput);
      
      if(clone.oldSelectedSearchType == null)
      {
         this.oldSelectedSearchType = null;
         this.oldSearchInput = null;
      }
      else
      {
         this.oldSelectedSearchType = clone.oldSelectedSearchType;
         this.oldSearchInput = cloneInputMap(clone.oldSearchInput);
      }
   }
   
   // overriden from super --
   public boolean isStructureInput()
   {
      return false;
   }
   
   /**
    * Sets isIncluded only when a search type is selected; with nothing selected the flag keeps
    * whatever value it already had.
    */
   public void includeInput()
   {
      if(hasQueryInput())
         this.isIncluded = true;
   }
   
   public boolean hasQueryInput()
   {
      if(selectedSearchType == null)
         return false;
      else
         return true;
   }
   
   /**
    * SQL input exists exactly when a search type is selected.
    */
   public boolean hasSQLInput() 
   {
      return hasQueryInput();
   }
   
   /**
    * Text inputs never supply filter input, and getFilterInput correspondingly returns null.
    */
   public boolean hasFilterInput()
   {
      return false;
   }
   
   public FilterInputInterface getFilterInput()
   {
      return null;
   }
   // -- overriden from super
   
   // overriden from DBFieldInput --
   public Map<String, String[]> getAllValues()
   {
      // Builds a fresh map holding a copy of each value array, keyed by the search type name, so
      // callers can change the result without touching this input; an empty input returns an empty
      // map with no _SELECTED_ key.
      Map<String, String[]> nvp = new HashMap<String, String[]>();
      
      if(searchInput.size() == 0)
         return nvp;
         
      Iterator<Map.Entry<QBModelConstants.TextSearch, String[]>> it = searchInput.entrySet().iterator();
      while(it.hasNext())
      {
         Map.Entry<QBModelConstants.TextSearch, String[]> entry = it.next();
         String[] vals = entry.getValue();
         String[] newVals = new String[vals.length]; 
         for(int i = 0; i < vals.length; i++)
            newVals[i] = vals[i];
         nvp.put(entry.getKey().toString(), newVals);
      }
      
      assert this.selectedSearchType != null : "Should not happend.";
      // The selected type's name goes under _SELECTED_ so setAllValues can read the choice back
      // from the same map.
      nvp.put(_SELECTED_, new String[] { this.selectedSearchType.toString() } );
      return nvp;
   }
   
   public void setAllValues(Map<String, String[]> allValues) throws IncorrectInputException
   {
      // The previous selection and map are saved before anything changes, so restore can undo this
      // call even when the validation below throws.
      oldSelectedSearchType = this.selectedSearchType;
      
      // A missing or empty _SELECTED_ entry clears the selection, which validateSearchInput then
      // rejects.
      String[] selected = allValues.get(_SELECTED_);
      if(selected == null || selected.length == 0)
         this.selectedSearchType = null;
      else
         this.selectedSearchType = QBModelConstants.TextSearch.toSearchType(selected[0]);
      
      oldSearchInput = this.searchInput;
      this.searchInput = new HashMap<QBModelConstants.TextSearch, String[]>();
      
      // Only keys named after a TextSearch value are read; any other keys in allValues are
      // ignored.
      QBModelConstants.TextSearch[] sTypes = QBModelConstants.TextSearch.values(); 
      for(int i = 0; i < sTypes.length; i++)
      {
         String sType = sTypes[i].toString();
         if(allValues.containsKey(sType) == false)
            continue;

         String[] vals = allValues.get(sType);
         assert vals != null && vals[0] != null : "Should not happened.";
         
         // An entry is kept when it belongs to the selected type or its first value is non-empty.
         // For example, an unselected LIST box submitted as an empty string is dropped, while an
         // empty value for the selected type stays so validation can report it as missing.
         if(sTypes[i] == this.selectedSearchType || vals[0].length() > 0)
            this.searchInput.put(sTypes[i], vals);
      }
      
      // Validation may rewrite or remove entries, and it throws after the new state is already
      // installed; restore is the way back.
      validateSearchInput();
   }
   
   /**
    * Replaces the whole condition with one selected type and its values, saving the old state
    * first as setAllValues does; entries for every other type are discarded.
    */
   public void setSelectedSearchCondition(QBModelConstants.TextSearch searchType, String[] values) throws IncorrectInputException
   {
      oldSelectedSearchType = this.selectedSearchType;
      oldSearchInput = this.searchInput;
      
      this.selectedSearchType = searchType;
      this.searchInput = new HashMap<QBModelConstants.TextSearch, String[]>();
      
      this.searchInput.put(searchType, values);
      
      validateSearchInput();
   }
   
   public String[] getConstraintSummary()
   {
      if(selectedSearchType == null)
         return null;

      // A selected type with no stored values gets two empty strings from getSearchValues. The
      // result is a one-element array: the field name in bold, two non-breaking spaces, then the
      // search text.
      String summary = QBModelConstants.getSearchString(selectedSearchType,getSearchValues(selectedSearchType));
      return new String[]{"<b>" + this.getFieldName() + "</b>&nbsp;&nbsp;" + summary};
   }

   public void setSelectedSearchType(QBModelConstants.TextSearch searchType)
   {
      // Changes the selection alone, with no saved state and no validation, so the map may hold no
      // entry for the new type.
      this.selectedSearchType = searchType;
   }
   
   public void removeSelectedSearchType()
   {
      this.selectedSearchType = null;
   }
   
   public boolean isSelectedSearchType(QBModelConstants.TextSearch searchType)
   {
      if(this.selectedSearchType == null)
         return false;
      
      return this.selectedSearchType == searchType;
   }

   public QBModelConstants.TextSearch getSelectedSearchType()
   {
      if(this.selectedSearchType == null)
         return null;
      
      return this.selectedSearchType;
   }
   
   public String getSelectedSearchTypeText()
   {
      QBModelConstants.TextSearch type = this.getSelectedSearchType();
      if(type == null)
         return "";
      
      return type.toString();
   }
   
   public String[] getSearchValues(QBModelConstants.TextSearch searchType)
   {
      // An absent type yields two empty strings, so callers can read both slots of a BETWEEN pair,
      // or slot 0 of any other type, without checking the length; a null searchType also lands
      // here.
      if(this.searchInput.get(searchType) == null)
         return new String[]{"",""};
      return this.searchInput.get(searchType);
   }

   public String[] getSelectedSearchValues()
   {
      return this.getSearchValues(this.getSelectedSearchType());
   }
   
   public Map<QBModelConstants.TextSearch, String[]> getAllSearchInput()
   {
      // Returns a copy, so changes to the returned map or arrays do not affect this input.
      return cloneInputMap(this.searchInput);
   }
   
   public void restore()
   {
      // Reverts only when a previous selection was recorded; if the saved type is null (nothing
      // was selected before), the current input stays. Either way the saved state is cleared, so a
      // second restore does nothing.
      if(oldSelectedSearchType != null)
      {
         this.selectedSearchType = oldSelectedSearchType;
         this.searchInput = oldSearchInput;
      }
      
      oldSelectedSearchType = null;
      oldSearchInput = null;
   }
   // -- overriden from DBFieldInput

   protected abstract boolean hasRequiredFormat(String value);
   
   /**
    * The two hooks work as a pair: every value other than EXISTS is trimmed, passed through
    * transformSearchValue, then checked with hasRequiredFormat, and the transformed text is what
    * gets stored.
    */
   protected abstract String transformSearchValue(String value);
   
   // private methods --
   private void validateSearchInput() throws IncorrectInputException
   {
      // With no selection the method throws at once with a single message, before any entry is
      // examined.
      if(selectedSearchType == null)
      {
         String text = "Missing selected search type specification.";
         throw new IncorrectInputException(new Message(text,Message.Level.ERROR,this));
      }
      
      List<Message> mList = new ArrayList<Message>();
      // Keys are copied into an array first because the loop puts into and removes from
      // searchInput; removing from a HashMap while iterating its key set would throw
      // ConcurrentModificationException.
      QBModelConstants.TextSearch[] searchTypes = searchInput.keySet().toArray(new QBModelConstants.TextSearch[searchInput.size()]);
      for(QBModelConstants.TextSearch sType : searchTypes)
      {
         String[] inputs = this.searchInput.get(sType);
         
         // Exist search type --
         if(sType == QBModelConstants.TextSearch.EXISTS)
         {
            // EXISTS takes no value: when selected, its entry is normalized to one empty string;
            // otherwise it is removed.
            if(sType == selectedSearchType)
               searchInput.put(sType, new String[]{ "" } );
            else
               searchInput.remove(sType);
         }
         // -- Exist search type 
         // Between search type --
         else if(sType == QBModelConstants.TextSearch.BETWEEN)
         {
            assert inputs.length==2 : "GUI should take care of the number.";
            
            assert inputs[0] != null && inputs[1] != null : "If both values are assigned to the same request parameter name, this should not happened.";
            
            // Both bounds are trimmed and transformed in place, inside the array held in the map.
            inputs[0] = transformSearchValue(inputs[0].trim());
            inputs[1] = transformSearchValue(inputs[1].trim());
            
            // When both bounds are blank the pair is dropped, and this is reported only when
            // BETWEEN is the selected type.
            if(inputs[0].length() == 0 && inputs[1].length() == 0)
            {
               if(sType == selectedSearchType)
               {
                  String text = "Missing value for the "+sType.toString()+" search.";
                  mList.add(new Message(text,Message.Level.ERROR,this));
               }
               searchInput.remove(sType);
            }
            else if(inputs[0].length() == 0 || inputs[1].length() == 0)
            {
               // Exactly one blank bound is always an error, even when BETWEEN is not selected,
               // and the pair stays in the map.
               String text = "Missing values for the Between search.";
               mList.add(new Message(text,Message.Level.ERROR,this));   
            }
            else
            {
               if(hasRequiredFormat(inputs[0]) == false || hasRequiredFormat(inputs[1]) == false)
               {
                  String text = inputs[0]+" & "+inputs[1]+" - Incorrect search values.";
                  mList.add(new Message(text,Message.Level.ERROR,this));
               }
               else
               {
                  // Well-formed bounds are put in order through orderBetweenValues and then stored
                  // as a fresh two-element array.
                  orderBetweenValues(inputs);
                  searchInput.put(QBModelConstants.TextSearch.BETWEEN, new String[]{inputs[0],inputs[1]});
               }
            }
         }
         // -- Between Search type
         // other single value and list search types --
         else if(inputs == null || inputs[0] == null || inputs[0].trim().length() == 0)
         {
            // A LIST or single-value entry whose first value is missing or blank is dropped, with
            // an error only for the selected type.
            if(sType == selectedSearchType)
            {
               String text = "Missing value for the "+sType.toString()+" search.";
               mList.add(new Message(text,Message.Level.ERROR,this));
            }
            searchInput.remove(sType);   
         }
         else
         {
            if(sType == QBModelConstants.TextSearch.LIST)
            {
               boolean ok = true;
               StringBuilder sb = new StringBuilder(inputs[0].length());
               // Each line is trimmed and transformed, blank lines are skipped, and bad lines are
               // reported with a 1-based position. For example, with a transform that leaves
               // values unchanged, the text a, an empty line, then " b" is stored as a and b, each
               // followed by a newline.
               String[] vals = inputs[0].split("\n");
               for(int j = 0; j < vals.length; j++)
               {
                  vals[j] = transformSearchValue(vals[j].trim());
                  if(vals[j].length() == 0)
                     continue;
                  
                  if(hasRequiredFormat(vals[j]) == false)
                  {
                     String text = vals[j]+" - Incorrect list item (# "+(j+1)+").";
                     mList.add(new Message(text,Message.Level.ERROR,this));
                     ok = false;
                  }
                  sb.append(vals[j]).append("\n");
               }
               // The rebuilt text replaces the entry only when every line passed; otherwise the
               // original text stays in the map alongside the errors.
               if(ok)   searchInput.put(QBModelConstants.TextSearch.LIST, new String[]{sb.toString()});
            }
            else if(inputs != null && inputs[0] != null && inputs[0].length() != 0)
            {
               // Other single-value types keep just the transformed first value; on a format error
               // the raw entry is left in the map.
               inputs[0] = transformSearchValue(inputs[0].trim());
               if(hasRequiredFormat(inputs[0]) == false)
               {
                  String text = inputs[0]+" - Incorrect search value";
                  mList.add(new Message(text,Message.Level.ERROR,this));   
               }
               else
                  this.searchInput.put(sType, new String[]{ inputs[0] });
            }
         }
      }
      
      // All problems are collected and thrown together, so every bad entry is reported in one
      // exception; the map changes made above stay in place.
      if(mList.size() > 0)
         throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
   }
   
   private static Map<QBModelConstants.TextSearch, String[]> cloneInputMap(Map<QBModelConstants.TextSearch, String[]> src)
   {
      // Null gives null, and null values are kept as null entries; the arrays are new but the
      // strings are shared, which is enough since String is immutable.
      if(src == null)
         return null;

      Map<QBModelConstants.TextSearch, String[]> clone = new HashMap<QBModelConstants.TextSearch, String[]>();
      if(src.size() == 0)
         return clone;
      
      Iterator<Map.Entry<QBModelConstants.TextSearch, String[]>> eSet = src.entrySet().iterator();
      while(eSet.hasNext())
      {
         Map.Entry<QBModelConstants.TextSearch, String[]> entry = eSet.next();
         assert entry != null : "Entry is null.\n";

         String[] vals = entry.getValue();
         if(vals == null)
         {
            clone.put(entry.getKey(), null);
            continue;
         }
         
         String[] valsClone = new String[vals.length];
         for(int i = 0; i < vals.length; i++)
            valsClone[i] = vals[i];
         
         clone.put(entry.getKey(), valsClone);
      }
      
      return clone;
   }
   // -- private methods 
}
