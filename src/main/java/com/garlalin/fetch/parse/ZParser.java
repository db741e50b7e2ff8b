/*
 * Contract for parsers that report to an AdTag listener, given a depth.
 */
package com.garlalin.fetch.parse;

import com.garlalin.fetch.parse.listener.AdTag;

public interface ZParser {
	boolean parse(AdTag listener, int depth) throws Exception;
}
