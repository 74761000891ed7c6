package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.queryBuilder.model.FilterInput;
import com.melbelor.reporting.drReport.queryBuilder.model.InputInterface;
import com.melbelor.reporting.drReport.queryBuilder.view.FilterInputForm;
import com.melbelor.reporting.filter.SimpleOption;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles a filter input made of several named options. Each option is filled from the request
 * parameter of the same name.
 */
public class FilterInputHandler extends FieldInputHandler {

   private static final long serialVersionUID = 1L;

   /**
    * Never checked for null. Every accessor below dereferences it, so a null filter input fails on
    * first use.
    */
   private FilterInput input;

   // ====================================================================
   //                   --- CONSTRUCTOR AND SETUP ---
   // ====================================================================

   /**
    * Constructor.
    *
    * @param fInput  Filter input
    */
   public FilterInputHandler(FilterInput fInput) {
      // This constructor relies on the implicit super(), which leaves the position index at -1.
      input = fInput;
   }


   /**
    * Constructor.
    *
    * @param fInput    Filter input
    * @param posIndex  Position index
    */
   public FilterInputHandler(FilterInput fInput, int posIndex) {
      super(posIndex);
      input = fInput;
   }


   // ====================================================================
   //                   --- HANDLER ATTRIBUTE ACCESS ---
   // ====================================================================

   /**
    * @return The node id of the associated node input.
    */
   @Override
   public String getInputNodeId() {
      return input.getNodeId();
   }


   /**
    * @return The id of the associated field.
    */
   @Override
   public String getInputFieldId() {
      return input.getFieldId();
   }


   /**
    * @return The extended name of the associated field.
    */
   @Override
   public String getInputExtendedFieldName() {
      return input.getExtendedFieldName();
   }


   /**
    * @return true if the input is included
    */
   @Override
   public boolean inputIsIncluded() {
      return input.isIncluded();
   }


   /**
    * @return true if the input has search (query) input.
    */
   @Override
   public boolean hasSearchInput() {
      return input.hasQueryInput();
   }


   @Override
   public InputInterface getInput() {
      return input;
   }


   // ====================================================================
   //                      INPUT OPTION HANDLING
   // ====================================================================

   /**
    * @return  The number of filter options of this filter input.
    */
   public int getOptionCount() {
      // Option indexes given to the accessors below run from 0 to this count minus one, the same
      // range that submitInput walks.
      return input.getOptionCount();
   }


   /**
    * @param foIndex   Filter option index.
    * @return          The type of the filter option at foIndex.
    */
   public SimpleOption.OptionType getOptionType(int foIndex) {
      return input.getOptionType(foIndex);
   }


   /**
    * @param foIndex   Filter option index.
    * @return          Label of the filter option at foIndex.
    */
   public String getOptionLabel(int foIndex) {
      return input.getOptionLabel(foIndex);
   }


   /**
    * @param foIndex   Filter option index.
    * @return          Name of the filter option at foIndex.
    */
   public String getOptionName(int foIndex) {
      return input.getOptionName(foIndex);
   }


   /**
    * @param foIndex   Filter option index.
    * @return          Value of the filter option at foIndex.
    */
   public String getOptionValue(int foIndex) {
      return input.getOptionValue(foIndex);
   }


   /**
    * @return          The remark of the filter description of this filter input.
    */
   public String getFilterRemark() {
      return input.getFilterDescription().getFilterRemark();
   }


   /**
    * Returns the filter option vocabulary of the filter option at the specified index.
    * @param foIndex   Filter option index.
    * @return          The filter option vocabulary of the filter option at foIndex.
    */
   public List<NameValuePair<String, String>> getOptionVocabulary(int foIndex) {
      return input.getOptionVocabulary(foIndex);
   }


   // ====================================================================
   //                   --- CHECK DATA HANDLING ---
   // ====================================================================


   /**
    * Updates the input values of the handler input with the parameters of the specified request.
    *
    * @param req                     Http request.
    * @throws IncorrectInputException  If the user input is incorrect.
    */
   @Override
   public void submitInput(HttpServletRequest req) throws IncorrectInputException {

      // foCount only sizes the list. The loop reads getOptionCount again on each pass.
      int foCount = input.getOptionCount();

      List<NameValuePair<String, String>> nvps = new ArrayList<NameValuePair<String, String>>(foCount);
      for (int foIndex = 0; foIndex < input.getOptionCount(); foIndex++) {
         String foName = input.getOptionName(foIndex);
         // The request parameter name must equal the option name. A parameter missing from the
         // request gives a null value for that option.
         nvps.add(NameValuePair.create(foName, req.getParameter(foName)));
      }
      // All option values are replaced together, in option order, so a list shorter than the
      // option count never reaches the input.
      input.setOptionValues(nvps);
   }


   @Override
   public void cancelInput() {
      // Restores the input's earlier state and does not read any request data.
      input.restore();
   }


   @Override
   public void deleteInput(int positionIndex, User user) {
      // Only the user-set option values are cleared.
      input.deleteUserOptionValues();
   }


   @Override
   public String getFormHTML(DRReportData data, String fieldLabel) throws IncorrectInputException {

      // A new form is built from this handler on every call, so it always shows the current option
      // values.
      return new FilterInputForm(data, this).toHTML(fieldLabel);
   }


   @Override
   public String getFormHTML(DRReportData data) throws IncorrectInputException {

      return new FilterInputForm(data, this).toHTML();
   }
}
