/*
 * Lists creative-format property keys, each bound to a fixed string. AdLoader.getFormatPropValue
 * sends getAttribute() to SQLHelper, so the string, not the constant name, is what reaches the
 * database lookup.
 */
package com.garlalin.fetch.database;

/**
 * This class holds the property keys of the creative formats.
 */
public enum FormatAttribute {
	COMPANION_HOST("companion_host"), 
	COMP_CLICK_THROUGH("comp_click_through"),
	COMPANION_CACHE("companion_cache"), 
	QUESTION("question"), 
	ANSWER("answer"), 
	HINT("hint"),
	FIRST_OPTION("firstOption"), 
	SECOND_OPTION("secondOption"), 
	THIRD_OPTION("thirdOption"), 
	FOURTH_OPTION("fourthOption"), 
	OPTION_ONE_STATE("isOptionOneCorrect"), 
	OPTION_TWO_STATE("isOptionTwoCorrect"), 
	OPTION_THREE_STATE("isOptionThreeCorrect"), 
	OPTION_FOUR_STATE("isOptionFourCorrect"); 
	
	private final String attr;

	FormatAttribute(String attrib) {
		attr = attrib;
	}

	public String getAttribute() {
		return attr;
	}

}
