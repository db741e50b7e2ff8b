/*
 * Lists ad event trackers, each bound to the key string that AdLoader.trackerHasOccurred hands to
 * SQLHelper, and offers two lookup tables for timed events. getProgressTrackers maps elapsed
 * milliseconds to the fixed-time progress events, and getQuartileTrackers maps the fractions 0.25,
 * 0.5 and 0.75 to the quartile events. Both build a new HashMap on every call, so a caller can
 * change its copy without affecting others.
 */
package com.garlalin.fetch.database;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the tracker keys of the action trackers
 */
public enum Tracker {
	IMPRESSION_URL("IMP"), 
	CLICK_TRACKING("ClickTracking"), 
	START("start"), 
	CREATIVE_VIEW("creativeView"), 
	FIRST_QUARTILE("firstQuartile"), 
	MID_POINT("midpoint"), 
	THIRD_QUARTILE("thirdQuartile"), 
	COMPLETE("complete"), 
	ACCEPT_INVITATION("acceptInvitation"), 
	EXPAND("expand"), 
	COLLAPSE("collapse"), 
	FULL_SCREEN("fullscreen"), 
	MUTE("mute"), 
	UNMUTE("unmute"), 
	CLOSE("close"), 
	PAUSE("pause"), 
	RESUME("resume"), 
	REWIND("rewind"), 
	/**
	 * These four keys are timestamps in hours:minutes:seconds.milliseconds form rather than event
	 * names.
	 */
	TEN_SECONDS_PROGRESS("00:00:10.000"), 
	FIFTEEN_SECONDS_PROGRESS("00:00:15.000"), 
	TWENTY_SECONDS_PROGRESS("00:00:20.000"), 
	THIRTY_SECONDS_PROGRESS("00:00:30.000"), 
	BASE_VIEW("BaseView"),
	BASE_CLOSE("BaseClose"),
	ERRORS("Errors"),
	ANSWERS_ATTEMPT("AnswersAttempt"),
	TOTAL_ATTEMPT("TotalAttempt"),
	CORRECT_ANSWERS("CorrectAnswers"),
	IMPRESSION_TRACK_URL("impTrack"),
	AD_READY("ready"),
	TAG_CALL("tag"),
	AD_OPPORTUNITY("oppor");
	
	
	private final String key;

	Tracker(String eventKey) {
		key = eventKey;
	}

	
	
	public String getKey() {
		return key;
	}

	/**
	 * Keys are elapsed milliseconds, e.g. 15000 maps to FIFTEEN_SECONDS_PROGRESS;
	 * THIRTY_SECONDS_PROGRESS sits under 29000.
	 */
	public static Map<Integer, Tracker> getProgressTrackers() {
		Map<Integer, Tracker> progTrackers = new HashMap<Integer, Tracker>();
		progTrackers.put(10000, TEN_SECONDS_PROGRESS);//10 seconds
		progTrackers.put(15000, FIFTEEN_SECONDS_PROGRESS);
		progTrackers.put(20000, TWENTY_SECONDS_PROGRESS);
		progTrackers.put(29000, THIRTY_SECONDS_PROGRESS);
		return progTrackers;
	}

	/**
	 * Float keys match only on exact equality; 0.25f, 0.5f and 0.75f are exact in binary, so a
	 * computed fraction finds them only when it equals one of them exactly.
	 */
	public static Map<Float, Tracker> getQuartileTrackers() {
		Map<Float, Tracker> quartTrackers = new HashMap<Float, Tracker>();
		quartTrackers.put(0.25f, FIRST_QUARTILE);
		quartTrackers.put(0.5f, MID_POINT);
		quartTrackers.put(0.75f, THIRD_QUARTILE);
		return quartTrackers;
	}
}
