/*
 * Pairs each question with its expected answer through two maps sharing an integer key. Only key 1
 * is filled, so other keys return null.
 */
package com.garlalin.watchandengagesdk.utils;

import java.util.HashMap;
import java.util.Map;

public class QuestionBank {

	Map<Integer,String> questionMap = new HashMap<Integer, String>();
	Map<Integer,String> answerMap = new HashMap<Integer, String>();
	
	public QuestionBank()
	{
		questionMap.put(1, "What is the Advertiser name?");
		answerMap.put(1, "anything");
	}
	
	public String getQuestion(int key){
		return questionMap.get(key);
	}
	
	public String getAnswer(int key){
		return answerMap.get(key);
	}
}
