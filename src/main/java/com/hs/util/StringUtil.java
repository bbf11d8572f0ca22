/*
 * String helper that title-cases text word by word.
 */
package com.hs.util;

public class StringUtil {

	/**
	 * Upper-cases the first letter of each space-separated word and keeps the rest: "site plans"
	 * gives "Site Plans". Null stays null.
	 */
	public static String initCapWords(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s);
		for (int i = 0; i < b.length(); i++) {
			// Only a plain space starts a new word, so text after a tab or hyphen keeps its case.
			// Runs of spaces do no harm.
			if (i == 0 || b.charAt(i - 1) == ' ') {
				b.setCharAt(i, Character.toUpperCase(b.charAt(i)));
			}
		}
		return b.toString();
	}
}
