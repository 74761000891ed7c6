package com.melbelor.io.dataAccess;

public class SQLUtils {

    /**
     * Convert normal wildcards often found in LIKE statements to SQL ones.
     * Field-wildcards are changed according to:
     * 
     * * -> %
     * ? -> _
     * @param qStr
     */
    public static String replaceWildCards( String qStr ) {
        // Output has the same length as the input because each character maps to exactly one
        // character, e.g. "ab*?" becomes "ab%_". A null input throws NullPointerException here.
        char str[] = new char[ qStr.length() ];
        for ( int pos=0; pos<qStr.length(); pos++ ){
            if ( qStr.charAt(pos) == '*' )
                str[pos] = '%';
            else if ( qStr.charAt(pos) == '?' )
                str[pos] = '_';
            else 
                str[pos] = qStr.charAt(pos);
        }

        return new String(str);
    }
    
    /** Convert a string to lower case
     * Not really necessary but in case we
     * change SQL dialect
     * 
     * @param s
     */
    public static String lower( String s ) {
        // Single quotes are doubled so the value stays inside the literal, e.g. O'Neil becomes
        // lower('O''Neil').
        return "lower('"+escapeQuotes(s)+"')";
    }
    
    /**
     * Convert a String to SQL String
     * @param s
     * @param dateFormat
     * @see java.text.SimpleDateFormat#applyPattern(String)
     */
    public static String toDate( String s, String dateFormat ) {
        return "to_date('" + escapeQuotes(s) + "','" + escapeQuotes(dateFormat) + "')";
    }

    /** Double single quotes so the value stays inside the SQL string literal */
    private static String escapeQuotes( String s ) {
        // Null is passed through unchanged.
        return s == null ? null : s.replace("'", "''");
    }

}
