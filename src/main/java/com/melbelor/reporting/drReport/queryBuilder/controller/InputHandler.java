package com.melbelor.reporting.drReport.queryBuilder.controller;

/**
 * Defines the functionality of an input handler.
 */
public abstract class InputHandler implements InputHandlerInterface {

   private static final long serialVersionUID = 1L;

   /**
    * Set to -1 when built without a position. Otherwise it holds the index the caller passed in.
    */
   protected int positionIndex;


   /**
    * Constructor.
    */
   protected InputHandler() {

      // -1 marks a handler that has no position in the form.
      this(-1);
   }


   protected InputHandler(int positionIndex) {

      this.positionIndex = positionIndex;
   }


   /**
    * @return  The position index of this input handler.
    */
   @Override
   public int getPositionIndex() {

      return positionIndex;
   }
}
