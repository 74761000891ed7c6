package com.melbelor.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of helper method which act on strings
 *
 */
public class StringHelper {
    /**
     * no declaration of a StringHelper. use the static methods:
     * for example: StringHelper.countString(source,query)
     */
    private StringHelper() {}

    /**
    * Counts the number of non-overlapping occurrences of query in src.
    *
    * @param src  the src
    * @param query the query
    * @return the numbers of occurrences.
    */
    public static int countString(String src, String query) {
        // An empty query would match at every position without advancing pos, so it returns 0.
        int l=query.length();
        if(l==0)
            return 0;

        int c=0,pos=0;
        while((pos=src.indexOf(query, pos))>=0) {
            c++;
            // Skipping the whole match keeps counts non-overlapping: "aaaa" with query "aa" gives
            // 2.
            pos+=l;
        }
        return c;
    }

    /**
     * Replace all occurences of the regular expression in the text with the string in replacement (faster than the
     * String.replaceAll() method
     *
     * @param p   the regex
     * @param text the text to look in
     * @param replacement the replacement
     * @return the replaced string
     */
    public static String replaceAll(Pattern p,CharSequence text, CharSequence replacement) {
        // The replacement is inserted literally, so "$1" and "\\" carry no special meaning, unlike
        // in String.replaceAll.
        Matcher m=p.matcher(text);
        if(!m.find())
            return text.toString();
        StringBuilder sb=new StringBuilder(text.length()+replacement.length());
        int startPos=0;
        do {
            sb.append(text.subSequence(startPos, m.start())).append(replacement);
            startPos=m.end();
        } while(m.find());
        sb.append(text.subSequence(startPos, text.length()));
        return sb.toString();
    }

    /**
     * Replace all occurrences of the regular expression in the text of the matcher with the string in replacement (faster than the
     * String.replaceAll() method
     * 
     * @param m   the matcher m
     * @param replacement the replacement
     * @return the replaced string
     */ 
    public static String replaceAll(Matcher m,String replacement) {
        // On a matcher with no earlier appendReplacement, appendTail copies its whole input. reset
        // then restarts the search from the beginning, whatever find state the caller left.
        StringBuffer sb=new StringBuffer();
        m.appendTail(sb);
        String text=sb.toString();
        m.reset();
        if(!m.find())
            return text;
        sb.setLength(0);
        int startPos=0;
        do {
            sb.append(text.subSequence(startPos, m.start())).append(replacement);
            startPos=m.end();
        } while(m.find());
        sb.append(text.subSequence(startPos, text.length()));
        return sb.toString();
    }

    /**
     * ensure that null values are always translated to an empty String
     *
     * @param str the str
     * @return the input string or an empty String if the str argument was null
     */
    public static String nullToEmptyString(String str) {
        if(str==null)
            return "";
        return str;
    }

    /**
     * ensure that empty Strings are always translated to null
     *
     * @param str the str
     * @return the input string or null if the str argument was empty
     */
    public static String emptyStringToNull(String str) {
        // str must not be null.
        if(str.length()==0)
            return null;
        return str;
    }

    /**
     * A token is either a double-quoted run, a single-quoted run, or a run of non-space
     * characters. For example, say "hello world" gives [say, hello world].
     */
    private static final Pattern QUOTESSplitPat=Pattern.compile("\"[^\"]*\"|'[^']*'|\\S+");
	/**
	 * split string on all spaces except if a quote (") or apostrophy (') is around the text. Remove any quotes if the whole term is 
	 * quoted
	 *
	 * @param str
	 *            the string to be split
	 * @return the string array with all elements
	 */
    public static String[] splitWithQuotes(String str) {
    	List<String> strs=new ArrayList<String>(20);
    	Scanner sc=new Scanner(str);
    	String token;
    	// findInLine does not search past a line separator, so text after the first line break is
    	// not returned.
    	while((token=sc.findInLine(QUOTESSplitPat))!=null) {
    		// Quotes are removed only when the same kind of quote both opens and closes the token.
    		if ((token.startsWith("'") && token.endsWith("'"))
    				|| (token.startsWith("\"") && token.endsWith("\"")))
    			token = token.substring(1, token.length() - 1);
    		strs.add(token);
    	}
		return strs.toArray(new String[strs.size()]);
    }

	/**
	 * A comma splits only when an even number of double quotes follows it up to the end, which
	 * means it lies outside quotes. A limit of -1 keeps trailing empty fields: "a,," gives [a, "",
	 * ""].
	 */
	private static final Pattern CSVPat=Pattern.compile(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
	private static final Pattern QUOTEPat=Pattern.compile("\"(.*)\"");
    /**
	 * Split string separated by comma but treat everything in quotes as one entity
	 *
	 * @param str
	 *            the string to be split
	 * @return the string array with all elements
	 */
    public static String[] splitCSV(String str) {
    	String [] res=CSVPat.split(str,-1);
    	for(int i=0;i<res.length;i++)
    		res[i]=res[i].trim();
    	for(int i=0;i<res.length;i++)
    		res[i] = QUOTEPat.matcher(res[i]).replaceAll("$1");
		return res;
    }

    /**
     * Replace all non-ASCII characters (above 0x7F, ie £ü etc.. ) by a specified char (typically a '?')
     * 
     * @param originalText
     *            the original text (can be also null or empty, then it is returned unchanged)
     * @param replacementChar
     *            the character used to replace (must be an ASCII character)
     * @return the String which replaced every sepcial character with the defined replacement
     */
    public static String replaceAllSpecialChar(String originalText,char replacementChar) {
        assert replacementChar<=0x7F:replacementChar+": replacementChar is a special char";
        if(originalText==null||originalText.length()==0)
            return originalText;
        StringBuilder sb=new StringBuilder(originalText.length());
        for(int i=0;i<originalText.length();i++) {
            // This works on UTF-16 chars, so a character outside the Basic Multilingual Plane is
            // two surrogates and becomes two replacement characters.
            if(originalText.charAt(i)>0x7F)
                sb.append(replacementChar);
            else
                sb.append(originalText.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Perform an URL encoding of the string using the UTF-8 character encoding
     * 
     * @param str the string to be encoded
     * @return the encoded string (null if str is null)
     */
    public static final String urlEncode(String str) {
    	if(str==null)
    		return str;
    	try {
    		// Every Java platform supports UTF-8, so the catch is not reached. Spaces are encoded
    		// as '+'.
    		return URLEncoder.encode(str, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		throw new Error(e);
    	}
    }
    
    /**
     * Concatenate an array of strings separated by a seperator
     * @param strs The array of string to be concatenated
     * @param sep the seperator character(s)
     * @return The concatenated string
     */
	public static String concatenate(String[] strs, String sep) {
		if(strs==null)
			return "";
		// The capacity is an estimate: 3 strings whose first is "abc" give 3*(3+5)=24. Null
		// elements are appended as "null".
		StringBuilder sb=new StringBuilder(strs.length*(strs.length==0?5:(strs[0]==null?5:strs[0].length()+5)));
		for(String s:strs)
			sb.append(s).append(sep);
		// Removes the trailing separator. An empty array gives "".
		if(sb.length()>0)
			sb.setLength(sb.length()-sep.length());
		return sb.toString();
	}
	
    /**
     * Convert a camel case word such as thisIsInCammelCase in This Is In Cammel Case. This is purely for the purpose of 
     * beautifying the string nothing else
     * @param str The camel case string
     * @return the input string only with a space added for every capital letter
     */
	public static String cammelCaseBeautifier(String str) {
		if(str==null)
			return str;
		// Strings of length 0 or 1 are returned without capitalising.
		if(str.length()<=1)
			return str;
		char lastC=str.charAt(0);
		StringBuilder res=new StringBuilder(str.length()+10);
		res.append(Character.toUpperCase(lastC));
		for(int i=1;i<str.length();i++) {
			char c=str.charAt(i);
			// A space is added only where an uppercase letter follows a non-uppercase one, so
			// "parseHTTPRequest" becomes "Parse HTTPRequest".
			if(Character.isUpperCase(c)&!Character.isUpperCase(lastC))
				res.append(' ').append(Character.toUpperCase(c));
			else
				res.append(c);
			lastC=c;
		}
			
		return res.toString();
	}

}
