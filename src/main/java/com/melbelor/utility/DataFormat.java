package com.melbelor.utility;

import com.melbelor.Settings;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Checks and conversions of numbers and dates as the program shows them.
 * Dates are written as {@link Settings#REPORT_DATE_FORMAT}.
 */
public class DataFormat
{
	/** Number formats: R rounds to N decimals, SI keeps N significant digits, U leaves the value. */
	public enum NumberFormatType
	{
		U, R, SI;

		@Override
		public String toString()
		{
			return name().toLowerCase();
		}
	}

	private static final Pattern INTEGERPat = Pattern.compile("[-+]?\\d+");
	private static final Pattern NUMERICPat = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	private static final Pattern DATEPat = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4}");
	private static final Pattern FORMATPat = Pattern.compile("(r|si)(\\d+)");

	private DataFormat()
	{
	}

	public static boolean isInteger(String s)
	{
		return s != null && INTEGERPat.matcher(s.trim()).matches();
	}

	public static boolean isNumeric(String s)
	{
		return s != null && NUMERICPat.matcher(s.trim()).matches();
	}

	public static boolean isDate(String s)
	{
		if (s == null || !DATEPat.matcher(s.trim()).matches())
			return false;
		try {
			stringToDate(s);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static boolean isRegularExpression(String s)
	{
		if (s == null)
			return false;
		try {
			Pattern.compile(s);
			return true;
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	private static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat fmt = new SimpleDateFormat(Settings.REPORT_DATE_FORMAT);
		fmt.setLenient(false);
		return fmt;
	}

	/** @throws IllegalArgumentException if s is not a date */
	public static Date stringToDate(String s)
	{
		try {
			return dateFormat().parse(s.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date (" + Settings.REPORT_DATE_FORMAT + "): " + s, e);
		}
	}

	public static java.sql.Date stringToSQLDate(String s)
	{
		return new java.sql.Date(stringToDate(s).getTime());
	}

	public static String dateToString(Date d)
	{
		return dateFormat().format(d);
	}

	public static Date addDays(Date d, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/** @return today at midnight */
	public static Date getToday()
	{
		return stringToDate(dateToString(new Date()));
	}

	/** @return the current time, to be used in file names */
	public static String getFileTimestamp()
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
	}

	/**
	 * @param fmt "u" leaves the value, "rN" rounds to N decimals, "siN" keeps N significant digits
	 * @return the formatted value; a value that is no number is returned unchanged
	 */
	public static String formatNumber(String value, String fmt)
	{
		if (fmt == null || !isNumeric(value))
			return value;
		java.util.regex.Matcher mat = FORMATPat.matcher(fmt.trim());
		if (!mat.matches())
			return value;
		BigDecimal num = new BigDecimal(value.trim());
		int n = Integer.parseInt(mat.group(2));
		if (NumberFormatType.R.toString().equals(mat.group(1)))
			return num.setScale(n, RoundingMode.HALF_UP).toPlainString();
		if (num.signum() == 0)
			return "0";
		return num.round(new MathContext(n, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString();
	}
}
