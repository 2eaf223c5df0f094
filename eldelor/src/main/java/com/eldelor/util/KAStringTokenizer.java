package com.eldelor.util;

import java.util.NoSuchElementException;

/**
 * Splits text into fields each ended by the delimiter, which may be longer than one character:
 * "ok$3$" on "$" gives "ok" and "3". An empty field between two delimiters is a token; text after
 * the last delimiter is not.
 */
public class KAStringTokenizer {
	private String text;
	private String delimiter;
	private int position = 0;

	public KAStringTokenizer(String text, String delimiter) {
		this.text = text;
		this.delimiter = delimiter;
	}

	/**
	 * @return the number of tokens that nextToken has still to hand out
	 */
	public int countToken() {
		int count = 0;
		int index = text.indexOf(delimiter, position);
		while (index != -1) {
			count++;
			index = text.indexOf(delimiter, index + delimiter.length());
		}
		return count;
	}

	public boolean hasMoreTokens() {
		return text.indexOf(delimiter, position) != -1;
	}

	public String nextToken() {
		int index = text.indexOf(delimiter, position);
		if (index == -1)
			throw new NoSuchElementException();
		String token = text.substring(position, index);
		position = index + delimiter.length();
		return token;
	}
}
