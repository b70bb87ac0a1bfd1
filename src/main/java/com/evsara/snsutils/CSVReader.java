package com.evsara.snsutils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a CSV table into a dictionary. The first row names the columns; each later row becomes
 * {column: cell} (all strings), stored under the row's first cell. A cell may be quoted with
 * '"' (a quoted cell may hold the separator, line breaks and "" for a quote). Empty lines are
 * skipped; missing cells are "".
 */
public class CSVReader {

	/**
	 * The dictionary, or null if the text cannot be read.
	 */
	public static JSONObject readCSVFileIntoDictionary(Reader reader, char separator) {
		try {
			ArrayList<ArrayList<String>> rows = readRows(reader, separator);
			JSONObject result = new JSONObject();
			if (rows.isEmpty()) {
				return result;
			}
			ArrayList<String> header = rows.get(0);
			for (int i = 1; i < rows.size(); i++) {
				ArrayList<String> row = rows.get(i);
				JSONObject rec = new JSONObject();
				for (int j = 0; j < header.size(); j++) {
					// If the header repeats a column name, the later column's cell wins.
					rec.put(header.get(j), j < row.size() ? row.get(j) : "");
				}
				// Rows are keyed by their first cell, so a later row with the same first cell
				// replaces the earlier one. Cells beyond the header are dropped.
				result.put(row.get(0), rec);
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static ArrayList<ArrayList<String>> readRows(Reader reader, char separator) throws IOException {
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		ArrayList<String> row = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		boolean lineEmpty = true;
		int c = reader.read();
		// A leading byte-order mark is skipped so it does not end up in the first column's name.
		if (c == '\uFEFF') {
			c = reader.read();
		}
		for (; c != -1; c = reader.read()) {
			if (quoted) {
				if (c == '"') {
					// a quote closes the cell unless another follows; the char read ahead is
					// then handled as usual
					int next = reader.read();
					if (next == '"') {
						cell.append('"');
						continue;
					}
					quoted = false;
					c = next;
					if (c == -1) {
						break;
					}
				} else {
					cell.append((char) c);
					continue;
				}
			}
			// A quote opens quoting only at the start of a cell. Anywhere else it is kept as an
			// ordinary character.
			if (c == '"' && cell.length() == 0) {
				quoted = true;
				lineEmpty = false;
			} else if (c == separator) {
				row.add(cell.toString());
				cell.setLength(0);
				lineEmpty = false;
			} else if (c == '\n' || c == '\r') {
				// A line of only separators still counts as a row; "," gives two "" cells. With
				// "\r\n", the '\r' ends the row and the '\n' is skipped as an empty line.
				if (!lineEmpty || cell.length() > 0) {
					row.add(cell.toString());
					rows.add(row);
					row = new ArrayList<String>();
				}
				cell.setLength(0);
				lineEmpty = true;
			} else {
				cell.append((char) c);
				lineEmpty = false;
			}
		}
		// Keeps the last row when the text does not end with a line break.
		if (!lineEmpty || cell.length() > 0) {
			row.add(cell.toString());
			rows.add(row);
		}
		return rows;
	}
}
