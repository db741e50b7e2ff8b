/*
 * Tests, ignoring case, whether text contains any window of a pattern of a given length, using the
 * shift-or bitap matcher. findPattern slides a fixed-length window along the pattern and searches
 * each substring until one matches; bitap_search returns the start of the first exact occurrence
 * or -1.
 */
package com.garlalin.watchandengagesdk.utils;

import android.util.Log;

public class BitapSearchAlgorithm {

	public boolean findPattern(String text, String pattern, int patternLenMatch){
		boolean retFlag = false;
		if(text == null || pattern == null || text.trim().length() == 0 || pattern.trim().length() == 0){
			retFlag = false;
		}
		else{
			boolean patternMatchEquals = false;
			if (text.trim().length() >= pattern.trim().length() || text.trim().length() >= patternLenMatch) {
				patternMatchEquals = true;
			}
			if (patternMatchEquals) {
				char[] text_c = text.toLowerCase().toCharArray();
				retFlag = false;
				int patternLen = patternLenMatch;
				
				// A non-positive or oversized window means the whole pattern is one window. With
				// "brand" and 3, the windows are "bra", "ran" and "and".
				if (pattern.length() < patternLenMatch || patternLenMatch <= 0) {
					patternLen = pattern.length();
				}

				for(int i = 0; i <= pattern.length() - patternLen; i++) {
					String subPattern = pattern.substring(i, i + patternLen);
					int retVal = bitap_search(text_c, subPattern.toLowerCase().toCharArray());
					if(retVal!=-1){
						retFlag = true;
						break;
					}else{
						retFlag = false;
					}
				}
				Log.d("ZWE_SDK", "Returning Pattern match : "+retFlag);
			}
		}
		return retFlag;
	}

	private  int bitap_search(char text[], char pattern[])
	{
		int m = pattern.length;
		// The table is indexed by any char value; bit i is cleared where pattern char i equals
		// that char.
		long pattern_mask[] = new long[65536];
		int i;
		long r = ~1;

		if (m == 0)
			return -1;

		// A long leaves room for 63 pattern bits beside the match bit.
		if (m > 63) {
			Log.d("ZWE_SDK","Pattern is too long!");
			return -1;
		}
		for (i = 0; i <= 0xffff; i++)
			pattern_mask[i] = ~0;
		for (i = 0; i < m; i++)
			pattern_mask[pattern[i]] &= ~(1L << i);

		for (i = 0; i < text.length ; i++)
		{
			// Update the bit array
			r |= pattern_mask[text[i]];
			r <<= 1;

			// Bit m is zero once all m chars matched ending at i, so the match starts at i-m+1.
			if ((r & ((long)1 << m)) == 0)
				return (i - m) + 1;
		}

		return -1;
	}
}
