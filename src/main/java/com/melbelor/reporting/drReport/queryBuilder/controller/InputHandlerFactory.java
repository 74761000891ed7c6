package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.general.User;
import com.melbelor.reporting.drReport.queryBuilder.model.DateInput;
import com.melbelor.reporting.drReport.queryBuilder.model.FieldInput;
import com.melbelor.reporting.drReport.queryBuilder.model.FilterInput;
import com.melbelor.reporting.drReport.queryBuilder.model.InputInterface;
import com.melbelor.reporting.drReport.queryBuilder.model.NodeInput;
import com.melbelor.reporting.drReport.queryBuilder.model.NumberInput;
import com.melbelor.reporting.drReport.queryBuilder.model.QBModelConstants;
import com.melbelor.reporting.drReport.queryBuilder.model.StringInput;
import com.melbelor.reporting.drReport.queryBuilder.model.StructureInput;

public class InputHandlerFactory {

   /**
    * Only the static create method is used, so no instances are made.
    */
   private InputHandlerFactory() {
      // private constructor
   }


   /**
    * Factory method for handler instances.
    *
    * @param input InputInterface object
    * @param positionIndex Position index of the input in a query builder form
    * @param user User if the input is a NodeInput; not required otherwise.
    *
    * @return The appropriate InputHandlerInterface instance of the specified input;
    *         null if the field input type is not handled.
    */
   public static InputHandlerInterface create(InputInterface input, int positionIndex, User user) {
      // Node inputs are checked first. Any other input must be a FieldInput, or the cast below
      // throws ClassCastException.
      if (input.isNodeInput()) {
         return new NodeInputHandler((NodeInput)input, positionIndex, user);
      }

      FieldInput fieldInput = (FieldInput)input;
      // Each input type must belong to its matching model class. For example, a DATE type on an
      // object that is not a DateInput throws ClassCastException.
      QBModelConstants.InputType type = fieldInput.getFieldInputType();

      if (type == QBModelConstants.InputType.DATE) {
         return new DateInputHandler((DateInput)input, positionIndex);
      }

      if (type == QBModelConstants.InputType.NUMBER) {
         return new NumberInputHandler((NumberInput)input, positionIndex);
      }

      if (type == QBModelConstants.InputType.STRING) {
         return new StringInputHandler((StringInput)input, positionIndex);
      }

      if (type == QBModelConstants.InputType.STRUCTURE) {
         return new StructureInputHandler((StructureInput)input, positionIndex);
      }

      if (type == QBModelConstants.InputType.FILTER) {
         return new FilterInputHandler((FilterInput)input, positionIndex);
      }
      // Types not listed above give null. NodeInputHandler.deleteInput calls a method on the
      // result directly, so inputs reaching it must have one of these types.
      return null;
   }
}
