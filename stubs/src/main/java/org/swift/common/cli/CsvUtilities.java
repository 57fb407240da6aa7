// Stand-in for the command-line framework's CsvUtilities: only the static members the client calls.
package org.swift.common.cli;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.json.simple.JSONArray;

public class CsvUtilities {

	/** Comma separated values, double quotes allowed, as a JSON array of strings. */
	@SuppressWarnings("unchecked")
	public static JSONArray csvDataAsJsonArray(String data) {
		JSONArray array = new JSONArray();
		array.addAll(split(data, ',', '"'));
		return array;
	}

	public static List<String> csvDataAsListWithSingleQuote(String data) {
		return csvDataAsListWithSingleQuote(data, ',');
	}

	/** Values split at the delimiter; single quotes keep a delimiter inside a value. */
	public static List<String> csvDataAsListWithSingleQuote(String data, char delimiter) {
		return split(data, delimiter, '\'');
	}

	private static List<String> split(String data, char delimiter, char quote) {
		List<String> list = new ArrayList<>();
		if (data == null || data.isBlank()) {
			return list;
		}
		CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).setQuote(quote)
				.setIgnoreSurroundingSpaces(true).get();
		try {
			for (CSVRecord record : format.parse(new StringReader(data))) {
				for (String value : record) {
					list.add(value);
				}
			}
		} catch (IOException | RuntimeException exception) {
			throw new IllegalArgumentException("Invalid list: " + data, exception);
		}
		return list;
	}
}
