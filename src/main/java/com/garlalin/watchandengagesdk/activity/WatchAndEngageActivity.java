/*
 * Plays the ad media from AdLoader's path in a VideoView, fires the impression and start trackers,
 * and polls playback every 500 ms to fire quartile and progress trackers. On completion it fires
 * the complete tracker, rewards at once if the reward is mandatory, and shows a question from the
 * ad's format properties, with the question bank's first entry as a fallback. A right answer fires
 * the correct-answer tracker and rewards at most once. Wrong answers count against
 * DefaultManager.maxAttemptCounter. Closing, by button or back, fires the close tracker, marks the
 * ad played and displayed, and finishes.
 */
package com.garlalin.watchandengagesdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlalin.fetch.AdLoader;
import com.garlalin.fetch.MyLog;
import com.garlalin.fetch.database.FormatAttribute;
import com.garlalin.fetch.database.Tracker;
import com.garlalin.watchandengagesdk.DefaultManager;
import com.garlalin.watchandengagesdk.R;
import com.garlalin.watchandengagesdk.ZedoWatchAndEngage;
import com.garlalin.watchandengagesdk.listener.VastParser;
import com.garlalin.watchandengagesdk.utils.BitapSearchAlgorithm;
import com.garlalin.watchandengagesdk.utils.QuestionBank;

import java.util.Iterator;
import java.util.Map;

/**
 * Plays the loaded ad, then asks its question and rewards a right answer.
 */
public class WatchAndEngageActivity extends Activity {

	/**
	 * These three arrays are parallel: index i pairs an option's text attribute, its true/false
	 * state attribute and its button id, so their orders must stay in step.
	 */
	private static final FormatAttribute[] OPTIONS = {FormatAttribute.FIRST_OPTION,
			FormatAttribute.SECOND_OPTION, FormatAttribute.THIRD_OPTION, FormatAttribute.FOURTH_OPTION};
	private static final FormatAttribute[] OPTION_STATES = {FormatAttribute.OPTION_ONE_STATE,
			FormatAttribute.OPTION_TWO_STATE, FormatAttribute.OPTION_THREE_STATE, FormatAttribute.OPTION_FOUR_STATE};
	private static final int[] OPTION_IDS = {R.id.zweOption1, R.id.zweOption2, R.id.zweOption3, R.id.zweOption4};

	private AdLoader adLoader;
	private VideoView videoView;
	private TextView messageText;
	private EditText answerText;
	private final Handler handler = new Handler();
	/**
	 * Trackers still pending for this showing; each entry is removed once fired, so it fires at
	 * most once. Quartile keys are fractions of the duration, progress keys are positions in
	 * milliseconds.
	 */
	private final Map<Float, Tracker> quartileTrackers = Tracker.getQuartileTrackers();
	private final Map<Integer, Tracker> progressTrackers = Tracker.getProgressTrackers();
	private String answer;
	private int attempts = 0;
	private boolean rewarded = false;
	private boolean answering = true;

	private final Runnable progressCheck = new Runnable() {
		@Override
		public void run() {
			int position = videoView.getCurrentPosition();
			int duration = videoView.getDuration();
			for (Iterator<Map.Entry<Float, Tracker>> it = quartileTrackers.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<Float, Tracker> entry = it.next();
				// A quartile fires once the position reaches key times duration, e.g. key 0.25 of
				// a 20000 ms video fires at 5000 ms. The duration check holds back every quartile
				// while no positive duration is known yet.
				if (duration > 0 && position >= entry.getKey() * duration) {
					adLoader.trackerHasOccurred(DefaultManager.AdId, entry.getValue());
					it.remove();
				}
			}
			for (Iterator<Map.Entry<Integer, Tracker>> it = progressTrackers.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<Integer, Tracker> entry = it.next();
				// Progress keys are compared directly with the position in milliseconds, so key
				// 3000 fires at the first poll at or past 3 s.
				if (position >= entry.getKey()) {
					adLoader.trackerHasOccurred(DefaultManager.AdId, entry.getValue());
					it.remove();
				}
			}
			// Reposts itself until completion, close or onDestroy removes it, so a tracker can
			// fire up to half a second after its point.
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_and_engage);
		adLoader = AdLoader.getInstance(DefaultManager.tagURL, getApplicationContext(), new VastParser());

		videoView = findViewById(R.id.zweVideo);
		messageText = findViewById(R.id.zweMessage);
		answerText = findViewById(R.id.zweAnswer);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Polling stops first so that no quartile or progress tracker fires after the
				// complete tracker.
				handler.removeCallbacks(progressCheck);
				adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.COMPLETE);
				ZedoWatchAndEngage.onVideoComplete();
				// With a mandatory reward the user is rewarded on completion whatever the later
				// answer; reward() keeps a correct answer from rewarding a second time.
				if (DefaultManager.mandatoryRewardCallback) {
					reward();
				}
				showQuestion();
			}
		});
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String clickUrl = adLoader.getClickUrl();
				MyLog.i("ZWE_SDK", "WatchAndEngageActivity - ad clicked - " + clickUrl);
				if (clickUrl != null) {
					adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.CLICK_TRACKING);
					ZedoWatchAndEngage.onAdClicked();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
					ZedoWatchAndEngage.onAdLeftApplication();
				}
			}
		});
		findViewById(R.id.zweClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		ZedoWatchAndEngage.onAdOpened();
		videoView.setVideoPath(adLoader.getMediaPath());
		videoView.start();
		adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.IMPRESSION_URL);
		adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.START);
		ZedoWatchAndEngage.onVideoStarted();
		handler.post(progressCheck);
	}

	/**
	 * Builds the question panel. A missing question and a missing answer each fall back to entry 1
	 * of the question bank independently, so an ad question can be paired with the bank's answer.
	 */
	private void showQuestion() {
		QuestionBank questionBank = new QuestionBank();
		String question = adLoader.getFormatPropValue(FormatAttribute.QUESTION);
		answer = adLoader.getFormatPropValue(FormatAttribute.ANSWER);
		if (question == null) {
			question = questionBank.getQuestion(1);
		}
		if (answer == null) {
			answer = questionBank.getAnswer(1);
		}
		((TextView) findViewById(R.id.zwePublisherText)).setText(DefaultManager.publisherText);
		((TextView) findViewById(R.id.zweQuestion)).setText(question);
		((TextView) findViewById(R.id.zweHint)).setText(adLoader.getFormatPropValue(FormatAttribute.HINT));

		// A first option switches to multiple choice: the typed-answer field and the submit button
		// are hidden, and each non-null option gets a visible button. Its correctness is its state
		// attribute equal to "true" in any letter case.
		if (adLoader.getFormatPropValue(FormatAttribute.FIRST_OPTION) != null) {
			answerText.setVisibility(View.GONE);
			findViewById(R.id.zweSubmit).setVisibility(View.GONE);
			for (int i = 0; i < OPTIONS.length; i++) {
				final String option = adLoader.getFormatPropValue(OPTIONS[i]);
				final boolean correct = "true".equalsIgnoreCase(adLoader.getFormatPropValue(OPTION_STATES[i]));
				if (option != null) {
					Button optionButton = findViewById(OPTION_IDS[i]);
					optionButton.setText(option);
					optionButton.setVisibility(View.VISIBLE);
					optionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkAnswer(option, correct);
						}
					});
				}
			}
		} else {
			findViewById(R.id.zweSubmit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// -1 from the ad means no count was set, so DefaultManager's default is used;
					// the typed text is then matched against the answer with that count.
					int charCount = adLoader.getCharCountToVerify();
					if (charCount == -1) {
						charCount = DefaultManager.charCountToVerify;
					}
					String typed = answerText.getText().toString();
					checkAnswer(typed, new BitapSearchAlgorithm().findPattern(typed, answer, charCount));
				}
			});
		}
		findViewById(R.id.zweQuestionLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Each accepted call counts one attempt and reports the given text. Once answering is false,
	 * after a right answer or the last allowed wrong one, further taps are ignored. E.g. with
	 * maxAttemptCounter 3, the third wrong answer ends the question.
	 */
	private void checkAnswer(String given, boolean correct) {
		if (!answering) {
			return;
		}
		attempts++;
		adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.ANSWERS_ATTEMPT, given);
		MyLog.i("ZWE_SDK", "WatchAndEngageActivity - answer " + attempts + " - " + given + " - " + correct);
		if (correct) {
			answering = false;
			adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.CORRECT_ANSWERS);
			messageText.setText("Correct answer");
			reward();
		} else if (attempts >= DefaultManager.maxAttemptCounter) {
			answering = false;
			messageText.setText("Wrong answer, no tries left");
		} else {
			messageText.setText("Wrong answer, try again");
		}
	}

	/**
	 * The flag makes the rewarded callback fire once even when a mandatory reward and a correct
	 * answer both call this.
	 */
	private void reward() {
		if (!rewarded) {
			rewarded = true;
			ZedoWatchAndEngage.onRewarded();
		}
	}

	/**
	 * Shared by the close button and back; polling is removed before finish so the Runnable stops
	 * reading the VideoView.
	 */
	private void close() {
		handler.removeCallbacks(progressCheck);
		adLoader.trackerHasOccurred(DefaultManager.AdId, Tracker.CLOSE);
		adLoader.played();
		adLoader.setStatus(AdLoader.STATUS.AD_DISPLAYED);
		ZedoWatchAndEngage.onAdClosed();
		finish();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	protected void onDestroy() {
		// Also stops polling when the activity is destroyed without going through close().
		handler.removeCallbacks(progressCheck);
		super.onDestroy();
	}
}
