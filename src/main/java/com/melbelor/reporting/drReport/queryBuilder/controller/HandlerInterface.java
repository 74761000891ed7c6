package com.melbelor.reporting.drReport.queryBuilder.controller;

import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.utility.exception.IncorrectInputException;

/**
 * Shared by node and field handlers. A node handler delegates to its open field handler, so
 * callers should ask getCurrentHandler which form to render.
 */
public interface HandlerInterface {



   /**
    * The current handler is itself for field input handlers; it is the current field input
    * handler for node input handlers.
    *
    * @return the current handler
    */
   HandlerInterface getCurrentHandler();

   /**
    * Returns the form of this input handler.
    *
    * @param data     DRReportData.
    * @return         The HTML string defining the form of this input handler.
    * @throws IncorrectInputException If the input is incorrect.
    */
   String getFormHTML(DRReportData data) throws IncorrectInputException;
}
