/*
 * Maps a name in any letter case to one of two constants; unknown names give null.
 */
package com.melbelor.reporting;

public enum RemoveOption {
    REMOVE_AVAIL,
    REMOVE_NOT_AVIAL;  
   
    public static RemoveOption toRemoveOption(String name) {
      name = name.toUpperCase();
      try {
        return RemoveOption.valueOf(name);
      }
      catch(IllegalArgumentException e) {
        return null;
      }
    }
}
