package com.lorsalor.util;

/**
 * Efficient search for a small byte array in a byte array.
 */
public class PatternMatcher{
	/**
	 * Prefix lengths for KMP: failure[m] is the longest proper prefix of pattern[0..m] that is
	 * also a suffix of it.
	 */
	private final byte[] pattern;
	private final int[] failure;
	/**
	 * @param pattern The byte array to search for
	 */
	public PatternMatcher(byte[] pattern){
		this.pattern = pattern;
		failure = buildFailure(pattern);
	}
	/**
	 * @param text Byte array to search for the pattern.
	 * @return returns the index of the match if found or -1 if not found.
	 */
	public int indexOf(byte[] text){
		return indexOf(text, text.length);
	}

	/**
	 *
	 * @param text Byte array to search for the pattern.
	 * @param length Length of the text to search.
	 * @return returns the index of the match if found or -1 if not found.
	 */
	public int indexOf(byte[] text, int length){
		/**
		 * KMP Algorithm (Knuth, Morris, and Pratt).
		 * This algorithm never reexamines a matched character.
		 * The failure table provides the number of characters that do not have to
		 * be matched when a mismatch occurs.
		 * Conventional approaches would have to restart at the next character resulting in
		 * O(M*N) matches where N = pattern length and M = text length.
		 */
		int k = 0;
		// A text shorter than the pattern cannot contain it. length must not exceed text.length.
		if (length >= pattern.length) {
			for (int i=0; i < length ; i++) {
				// On a mismatch, fall back to the next shorter prefix that still matches. text[i]
				// is compared again and i never moves back.
				while (k > 0 && pattern[k] != text[i]) {
					k = failure[k-1];
				}
				if (pattern[k] == text[i]) k++;
				if (k == pattern.length) {
					// i is the last matched byte, so the match starts pattern.length-1 earlier.
					// For example, a 3-byte match ending at 7 starts at 5.
					return i-pattern.length+1;
				}
			}
		}
		return -1;
	}
	private int[] buildFailure(byte[] pattern) {
		/**
		 * Build next array for Pattern.
		 * The array defines how much we may shift within the pattern when a failure occurs.
		 * Once we find a partial match, we can use the matched characters
		 * to avoid starting over at the next position in the text.
		 */
		int[] failure = new int[pattern.length];
		int k = 0;
		for (int m = 1; m < pattern.length; m++) {
			while(k > 0 && pattern[k] != pattern[m]) {
				k = failure[k-1];
			}
			if (pattern[k] == pattern[m]) k++;
			// For example, "abab" gives failure {0,0,1,2}.
			failure[m] = k;
		}
		return failure;
	}
}
