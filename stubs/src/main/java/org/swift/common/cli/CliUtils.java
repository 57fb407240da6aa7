// Stand-in for the command-line framework's CliUtils: only the static members the client calls.
package org.swift.common.cli;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CliUtils {

	/** Appends the value in double quotes, a double quote inside doubled; null gives "". */
	public static void appendDoubleQuoteString(StringBuilder builder, Object value) {
		builder.append('"').append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
	}

	public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Object value) {
		appendDoubleQuoteString(builder, value);
		builder.append(',');
	}

	/** Compares dotted versions part by part as numbers: "3.10" is at least "3.9". */
	public static boolean compareSeparatedGreaterThanOrEqual(String value, String minimum, String separator) {
		String[] values = StringUtils.split(value, separator);
		String[] minimums = StringUtils.split(minimum, separator);
		for (int i = 0; i < Math.max(values.length, minimums.length); i++) {
			long part = i < values.length ? leadingNumber(values[i]) : 0;
			long minimumPart = i < minimums.length ? leadingNumber(minimums[i]) : 0;
			if (part != minimumPart) {
				return part > minimumPart;
			}
		}
		return true;
	}

	private static long leadingNumber(String part) {
		String digits = part.replaceFirst("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	/** Turns the two characters \n into a line break. */
	public static String convertNewLine(String value) {
		return value == null ? null : value.replace("\\n", "\n");
	}

	public static String getYesNo(boolean value) {
		return value ? "Yes" : "No";
	}

	public static boolean isNumeric(String value) {
		return StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value);
	}

	public static String listToSeparatedString(List<String> list) {
		return listToSeparatedString(list, null);
	}

	/** A null separator means a comma. */
	public static String listToSeparatedString(List<String> list, String separator) {
		return StringUtils.join(list, separator == null ? "," : separator);
	}

	/** Removes one pair of the quote character around the value. */
	public static String stripQuotes(String value, char quote) {
		if (value != null && value.length() >= 2 && value.charAt(0) == quote && value.charAt(value.length() - 1) == quote) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
