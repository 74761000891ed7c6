/*
 * Declares what a text-style field input offers: choosing a search type, reading and setting its
 * values, ordering BETWEEN pairs and a format hint.
 */
package com.melbelor.reporting.drReport.queryBuilder.model;

import com.melbelor.utility.exception.IncorrectInputException;

import java.util.Map;

public interface TextFieldInputInterface extends DBFieldInputInterface
{
   public boolean isSelectedSearchType(QBModelConstants.TextSearch searchType);
   public QBModelConstants.TextSearch getSelectedSearchType();
   public void setSelectedSearchType(QBModelConstants.TextSearch searchType);
   public Map<String, String[]> getAllValues();
   
   public String[] getSearchValues(QBModelConstants.TextSearch searchType);
   public void setSelectedSearchCondition(QBModelConstants.TextSearch searchType, String[] values) throws IncorrectInputException;
   
   /**
    * TextFieldInput calls this on a checked BETWEEN pair and then stores the array's two slots, so
    * any reordering must happen in place.
    */
   public void orderBetweenValues(String[] values);
   
   public String getFormatInstruction();
}
