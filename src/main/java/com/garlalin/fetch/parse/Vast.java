/*
 * Parses a VAST ad response in one pass with a pull parser. As it meets each tracking URL it
 * writes that URL to the database, and it collects the click URL, candidate media files, companion
 * resource, frequency cap and an embedded question-and-answer block in local variables. After the
 * pass it picks one media file by type priority and link speed, and writes the ad row. For a
 * wrapper response it then has AdRequester fetch the wrapped tag. The finally block decides
 * availability by downloading the companion and media files, clears the trackers of an unavailable
 * ad, and publishes loading state, availability and ad id to shared preferences. Shared
 * preferences under "com.garlalin.fetch" carry the ad id, answer node and chosen media URL between
 * the top-level parse and parses with a depth above zero.
 */
package com.garlalin.fetch.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garlalin.fetch.MyLog;
import com.garlalin.fetch.database.SQLHelper;
import com.garlalin.fetch.database.Tracker;
import com.garlalin.fetch.parse.listener.AdTag;
import com.garlalin.fetch.request.AdRequester;
import com.garlalin.fetch.util.Downloader;
import com.garlalin.fetch.util.NetworkUtil;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements ZParser over one response string captured at construction. All parse state lives in
 * locals of parse, so results leave only through the database, shared preferences and the returned
 * flag.
 */
public class Vast implements ZParser {

    private Context context = null;
    /**
     * Raw response text; each call to parse wraps it in a fresh StringReader, so calling parse
     * again re-reads the same text from the start.
     */
    private String response = null;

    public Vast(Context cycleContext, String paramString) {
        this.context = cycleContext;
        this.response = paramString;
    }

    /**
     * Returns true only when the finally block concludes an ad is ready. A depth of 0 marks a
     * top-level parse, which reads the Ad id and clears the stored answer node. Any other depth
     * inherits the stored ad id and answer node instead. Because the finally block ends with
     * return, an exception thrown in the try block is logged and the method still returns the flag
     * computed so far.
     */
    @Override
    public boolean parse(AdTag adTagParserListener, int depth) throws Exception {
        // Every tracker insert below uses the value adId has at that moment. Trackers met before
        // the Ad element are therefore keyed by 0 at depth 0, or by the inherited id at other
        // depths.
        SQLHelper sqlHelper = SQLHelper.getInstance(context);

        boolean isNewAd = false;

        String mediaFileUrl = null;
        // Stays 0 unless the Ad tag at depth 0 or the stored wrapperAdId at other depths sets it.
        // A value of 0 is written to preferences as AdId to mean no ad.
        int adId = 0;
        boolean isAdAvailable = false;
        // Set once the NonLinearAds name is seen on any tag event and never reset. After that
        // point, Impression, MediaFile and the first Tracking block are skipped for the rest of
        // the document.
        boolean nonLinearAdsTag = false;

        String ClickUrl = null;

        String companionAdUrl = null, companionClickThrough = null;
        int adCap = 0;

        String question = null, answer = null;
        String optionOne = null, optionTwo = null, optionThree = null, optionFour = null;
        String hint = null;
        // Each flag stays null when its option element is absent, or becomes the string "true" or
        // "false". It is passed to parserToDB unchanged.
        String isOptionOneCorrect = null, isOptionTwoCorrect = null, isOptionThreeCorrect = null, isOptionFourCorrect = null;
        // Name of an element whose text holds the answer in a nested response. It is read from
        // preferences only when depth is above 0, so it stays null at depth 0.
        String answerNode = null;

        // Becomes true only when parserToDB reports success. The finally block attempts downloads
        // only in that case, even if a later step threw.
        boolean parserJob = false;

        boolean isWrapper = false;
        String wrapperTag = null;

        // Maps a lowercased MIME type to a bitrate-to-URL map. TreeMap keeps bitrates ascending,
        // which the selection loops rely on. A second MediaFile with the same type and bitrate
        // replaces the earlier URL.
        HashMap<String, TreeMap<Integer, String>> supportedMediaTrackers = new HashMap<String, TreeMap<Integer, String>>();

        try {
            // Compared directly against the MediaFile bitrate attribute during selection, so the
            // two must share a unit. A value of -1 lets every bitrate pass the first selection
            // pass.
            int linkSpeed = NetworkUtil.getLinkSpeed(context);
            MyLog.i("Fetcher/Vast", "linkSpeed : " + linkSpeed);

            // Priority for media tracker types.
            List<String> mMediaTracker = new ArrayList<String>();

            // The list order sets the priority: mp4, then 3gpp, then webm. It also acts as the
            // accepted set, so a MediaFile whose lowercased type is not listed is dropped.
            mMediaTracker.add("video/mp4");
            mMediaTracker.add("video/3gpp");
            mMediaTracker.add("video/webm");
            // Priority for media tracker types ends.

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Branches below advance zVP themselves with next(), usually from an element's start
            // tag to its text and then to its end tag. The loop's own next() then moves past that
            // end tag.
            XmlPullParser zVP = factory.newPullParser();
            zVP.setInput(new StringReader(response));
            int eventCode = zVP.getEventType();
            SharedPreferences SP = null;
            if (depth > 0) {
                // parsing wrapper, reuse the stored adId if any.
                SP = context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
                // The default of 0 means no id was stored, so adId keeps its 0.
                int tempAdId = SP.getInt("wrapperAdId", 0);
                if (tempAdId != 0) {
                    adId = tempAdId;
                }

                // parsing wrapper, check if answerNode is included.
                answerNode = SP.getString("answerNode", "");
            } else {
                // not parsing wrapper, clear the answerNode if any.
                SP = context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
                // A top-level parse drops any answer node left from an earlier ad, so a nested
                // parse of this ad only sees one written while parsing this response. apply
                // updates the in-memory preferences at once and writes to disk later.
                SharedPreferences.Editor SEditor = SP.edit();
                SEditor.remove("answerNode");
                SEditor.apply();
            }

            MyLog.d("Fetcher/Vast", "Start parsing - adId = " + adId);
            MyLog.d("Fetcher/Vast", "Start parsing - depth = " + depth);

            // Each iteration runs a fixed sequence of independent checks against the current
            // element name. A branch that advances the parser changes what the later checks in the
            // same iteration see.
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                // getName returns null for text events and the document start, so only tag events
                // are examined.
                if (zVP.getName() != null) {

                    if (zVP.getName().equals("NonLinearAds")) {
                        nonLinearAdsTag = true;
                    }

                    // Element: AdTag
                    /**
                     * Parsing for the "id" attribute.
                     */
                    /**
                     * Not parsing for "sequence" attribute.
                     */
                    if (zVP.getName().equalsIgnoreCase("Ad") && zVP.getEventType() == XmlPullParser.START_TAG && depth == 0) {

                        // Atrribute for Ad tag
                        String adID = zVP.getAttributeValue(null, "id");

                        // A missing or non-numeric id throws NumberFormatException, which ends the
                        // whole parse through the outer catch with adId still 0. This runs only at
                        // depth 0.
                        adId = Integer.parseInt(adID);

                        SP = context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
                        SharedPreferences.Editor SEditor = SP.edit();
                        // Saved so that a nested parse with depth above 0 reuses this id, keeping
                        // trackers from every level under one ad id.
                        SEditor.putInt("wrapperAdId", adId);
                        SEditor.apply();

                        // The two next() calls step past the Ad start tag and, when whitespace
                        // separates the tags, the following text. The parser then usually sits on
                        // the first child start tag, which the later checks test in this same
                        // iteration.
                        zVP.next();
                        zVP.next();
                    }
                    // Element: AdTag ends

                    // Element: VASTAdTagURI
                    if (zVP.getName().equalsIgnoreCase("VASTAdTagURI")) {
                        // next() merges text and CDATA sections into one TEXT event, so a
                        // CDATA-wrapped URI arrives here as text and trim removes the surrounding
                        // whitespace.
                        zVP.next();

                        if (zVP.getText() != null) {
                            if (zVP.getText().length() > 0) {
                                String uri = zVP.getText().trim();

                                // Replaces every occurrence of the URL-escaped placeholder with
                                // the app's package name. For example, "...?app=%25zzappname%25"
                                // becomes "...?app=com.example.app".
                                if (uri.contains("%25zzappname%25")) {
                                    String applicationName = context.getPackageName();
                                    uri = uri.replace("%25zzappname%25", applicationName);
                                }

                                MyLog.d("Fetcher/Vast", "Wrapper URI is " + uri);
                                wrapperTag = uri;
                                // Set only when the URI text is non-empty, so an empty
                                // VASTAdTagURI does not make the response a wrapper. With several
                                // URIs, the last one wins.
                                isWrapper = true;
                            }
                            // Moves from the text to the end tag, so the loop's next() steps past
                            // the element.
                            zVP.next();
                        }
                    }
                    // Element: VASTAdTagURI ends

                    // Element: ClickThrough
                    if (zVP.getName().equalsIgnoreCase("clickthrough")) {
                        zVP.next();
                        if (zVP.getText() != null) {
                            if (zVP.getText().length() > 0) {
                                String constructedClickUrl = zVP.getText().trim();

                                // Last ClickThrough wins if several appear. The value goes to
                                // parserToDB only and is not stored as a tracker.
                                ClickUrl = constructedClickUrl;
                                MyLog.d("Fetcher/Vast", "ClickUrl: " + ClickUrl);

                            }

                            zVP.next();
                        }
                    }
                    // Element: ClickThrough ends

                    if (answerNode != null && answerNode.trim().length() > 0) {
                        if (zVP.getName().equalsIgnoreCase(answerNode)) {
                            zVP.next();
                            if (zVP.getText() != null) {
                                if (zVP.getText().length() > 0) {
                                    answer = zVP.getText().trim();
                                    // The single-argument decode turns "+" into a space and
                                    // percent escapes into characters, so "Blue+Sky%21" becomes
                                    // "Blue Sky!".
                                    answer = URLDecoder.decode(answer);
                                    MyLog.d("Fetcher/Vast", "answer from answerNode: " + answer);
                                }
                                zVP.next();
                            }
                        }
                    }

                    // Element: IMPRESSION
                    if (zVP.getName().equalsIgnoreCase("Impression")
                            && !nonLinearAdsTag) {

                        // The start-tag check stops this branch from running again on the
                        // Impression end tag.
                        if (zVP.getEventType() == XmlPullParser.START_TAG) {
                            // Atrribute for Impression Tag
                            String impType = null;

                            if (zVP.getAttributeCount() > 0) {

                                // Only the first attribute's value is read, whatever its name.
                                // "IMP", matched case-sensitively, stores an IMPRESSION_URL. Any
                                // other value stores an IMPRESSION_TRACK_URL with that value as
                                // its type, and a tag without attributes stores one with an empty
                                // type.
                                impType = zVP.getAttributeValue(0);

                                if (impType.equals("IMP")) {
                                    zVP.next();
                                    if (zVP.getText() != null) {
                                        if (zVP.getText().length() > 0) {
                                            String ImpressionUrl = zVP.getText().trim();

                                            // adding impressionurl to DB
                                            sqlHelper.addingEventTrackersToDB(adId,
                                                    Tracker.IMPRESSION_URL.getKey(),
                                                    depth, impType, ImpressionUrl);

                                            MyLog.d("Fetcher/Vast", "ImpressionUrl : " + ImpressionUrl);
                                        }
                                        zVP.next();
                                    }
                                } else {
                                    zVP.next();
                                    if (zVP.getText() != null) {
                                        if (zVP.getText().length() > 0) {
                                            String ImptTracking = zVP.getText().trim();

                                            // adding impressionturl to DB
                                            sqlHelper.addingEventTrackersToDB(adId,
                                                    Tracker.IMPRESSION_TRACK_URL.getKey(),
                                                    depth, impType, ImptTracking);

                                            MyLog.d("Fetcher/Vast", "ImpressionTuuidUrl : " + ImptTracking);
                                        }
                                        zVP.next();
                                    }
                                }

                            } else {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String ImpTacking = zVP.getText().trim();
                                        // adding impressionturl to DB
                                        MyLog.d("Fetcher/Vast", "ImpTrackTracking url : " + ImpTacking);
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.IMPRESSION_TRACK_URL.getKey(),
                                                depth, "", ImpTacking);
                                    }
                                    zVP.next();
                                }
                            }
                        }
                    }
                    // Element: IMPRESSION ends

                    // Element: ClickTracking
                    if (zVP.getName().equalsIgnoreCase("ClickTracking")) {

                        zVP.next();
                        if (zVP.getText() != null) {
                            if (zVP.getText().length() > 0) {
                                String ClickTrackingUrl = zVP.getText().trim();
                                // adding ClickTracking url to DB
                                MyLog.d("Fetcher/Vast", "ClickTracking url : " + ClickTrackingUrl);
                                sqlHelper.addingEventTrackersToDB(adId,
                                        Tracker.CLICK_TRACKING.getKey(), depth,
                                        "",
                                        ClickTrackingUrl);
                            }
                            zVP.next();
                        }
                    }
                    // Element: ClickTracking ends

                    // Element: MediaFile
                    if (zVP.getName().equalsIgnoreCase("mediafile")
                            && !nonLinearAdsTag) {

                        if (zVP.getEventType() == XmlPullParser.START_TAG) {
                            // Atrribute for MediaFil Tag
                            String mediaFileType = null;
                            String bitrate = "0";
                            boolean mBADLINK = false;

                            // Attributes are scanned in order. On an unaccepted type the loop
                            // breaks, so a bitrate attribute after it is not read, and bitrate
                            // keeps the default "0" when absent.
                            int mAttCount = zVP.getAttributeCount();
                            MyLog.d("Fetcher/Vast", "mediafile attribCount : " + mAttCount);

                            for (int i = 0; i < mAttCount; i++) {
                                String aName = zVP.getAttributeName(i);

                                if (aName.equalsIgnoreCase("type")) {
                                    mediaFileType = zVP.getAttributeValue(i);

                                    // Lowercasing lets "Video/MP4" match the "video/mp4" entry.
                                    if (!mMediaTracker.contains(mediaFileType.toLowerCase())) {
                                        mBADLINK = true;
                                        break;
                                    }
                                } else if (aName.equalsIgnoreCase("bitrate")) {
                                    bitrate = zVP.getAttributeValue(i);
                                }
                            }

                            zVP.next();
                            if (zVP.getText() != null) {
                                // A MediaFile with an unaccepted type or no type attribute is
                                // skipped, but the parser still advances past its text below.
                                if (zVP.getText().length() > 0 && !mBADLINK && mediaFileType != null) {
                                    String mediaFileUrl1 = zVP.getText().trim();
                                    if (!supportedMediaTrackers.containsKey(mediaFileType.toLowerCase())) {
                                        supportedMediaTrackers.put(mediaFileType.toLowerCase(),
                                                new TreeMap<Integer, String>());
                                    }
                                    TreeMap<Integer, String> zt = supportedMediaTrackers.get(mediaFileType
                                            .toLowerCase());

                                    // A non-numeric bitrate throws NumberFormatException and ends
                                    // the parse through the outer catch. For example,
                                    // type="VIDEO/MP4" with bitrate="800" adds the entry 800 to
                                    // the URL under key "video/mp4".
                                    zt.put(Integer.parseInt(bitrate), mediaFileUrl1);

                                    MyLog.d("Fetcher/Vast", "MediaFile : " + mediaFileUrl1);
                                }
                                zVP.next();
                            }
                        }
                    }
                    // Element: MediaFile ends

                    // Element: TrackingTAG Child of Tracking Events
                    if (zVP.getName().equalsIgnoreCase("Tracking") && !nonLinearAdsTag) {

                        if (zVP.getEventType() == XmlPullParser.START_TAG) {
                            // The first attribute value names the event. It is read before any
                            // next(), so the comparisons below stay valid after the parser moves.
                            // A Tracking tag with no attributes throws IndexOutOfBoundsException
                            // here, which ends the parse through the outer catch.
                            String attribute = zVP.getAttributeValue(0);

                            // Event names are compared case-sensitively, while element names in
                            // this method match case-insensitively.
                            if (attribute.equals("Errors")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String errors2 = zVP.getText().trim();
                                        // adding Errors to DB
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.ERRORS.getKey(), depth,
                                                "", errors2);
                                    }
                                    zVP.next();
                                }
                            }

                            // Element: PROGRESS
                            if (attribute.equals("progress")) {

                                // Attribute for Offset time10 Seconds for
                                // Progress
                                if (zVP.getAttributeValue(1).equals("00:00:10.000")) {
                                    // The second attribute is taken as the offset, and only these
                                    // four exact strings are stored. For example,
                                    // offset="00:00:10.000" stores a TEN_SECONDS_PROGRESS tracker,
                                    // while "00:00:10" matches none.
                                    zVP.next();
                                    if (zVP.getText() != null) {
                                        if (zVP.getText().length() > 0) {
                                            String tensec = zVP.getText().trim();
                                            // adding tensecprogresstracker to DB

                                            sqlHelper.addingEventTrackersToDB(adId,
                                                    Tracker.TEN_SECONDS_PROGRESS.getKey(),
                                                    depth, "", tensec);
                                        }
                                        zVP.next();
                                    }
                                }

                                // Attribute for Offset time15 Seconds for
                                // Progress
                                else if (zVP.getAttributeValue(1).equals("00:00:15.000")) {
                                    zVP.next();
                                    if (zVP.getText() != null) {
                                        if (zVP.getText().length() > 0) {
                                            String fifteenSecProgesstracking = zVP.getText()
                                                    .trim();
                                            // adding
                                            // fifteenSecProgesstracking to DB
                                            sqlHelper
                                                    .addingEventTrackersToDB(adId,
                                                            Tracker.FIFTEEN_SECONDS_PROGRESS.getKey(),
                                                            depth, "",
                                                            fifteenSecProgesstracking);
                                        }
                                        zVP.next();
                                    }
                                }

                                // Attribute for Offset time20 SEconds for
                                // Progress
                                else if (zVP.getAttributeValue(1).equals("00:00:20.000")) {
                                    zVP.next();
                                    if (zVP.getText() != null) {
                                        if (zVP.getText().length() > 0) {
                                            String twentySecProgesstracker = zVP.getText().trim();
                                            // adding twentySecProgesstracker to
                                            // DB
                                            sqlHelper
                                                    .addingEventTrackersToDB(adId,
                                                            Tracker.TWENTY_SECONDS_PROGRESS.getKey(),
                                                            depth, "",
                                                            twentySecProgesstracker);
                                        }
                                        zVP.next();
                                    }
                                }

                                // Attribute for Offset time30 Seconds for
                                // Progress
                                else if (zVP.getAttributeValue(1).equals("00:00:30.000")) {
                                    zVP.next();
                                    if (zVP.getText() != null) {
                                        if (zVP.getText().length() > 0) {
                                            String thirtySecProgesstracker = zVP.getText().trim();
                                            // adding ProgessTracking to DB
                                            sqlHelper
                                                    .addingEventTrackersToDB(adId,
                                                            Tracker.THIRTY_SECONDS_PROGRESS.getKey(),
                                                            depth, "",
                                                            thirtySecProgesstracker);
                                        }
                                        zVP.next();
                                    }
                                } else {
                                    // Any other progress offset steps over the text to the end tag
                                    // without storing anything.
                                    zVP.next();
                                    zVP.next();
                                }

                            }
                            // Element: PROGRESS ends

                            // Element: CLOSE
                            if (attribute.equals("close")) {
                                // Each event name from here on maps to one Tracker key. The names
                                // differ, so at most one branch matches. A value matching none
                                // here leaves the parser on the start tag, which the second
                                // Tracking block below then handles.
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String CloseEvent = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.CLOSE.getKey(), depth,
                                                "",
                                                CloseEvent);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: CLOSE ends

                            // Element: ACCEPT INVITATION
                            if (attribute.equals("acceptInvitation")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String acceptinvitation = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.ACCEPT_INVITATION.getKey(), depth,
                                                "",
                                                acceptinvitation);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: ACCEPT INVITATION ends

                            // Element: COLLAPSE
                            if (attribute.equals("collapse")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String Collapse = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.COLLAPSE.getKey(), depth,
                                                "",
                                                Collapse);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: COLLAPSE ends

                            // Element: EXPAND
                            if (attribute.equals("expand")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String Expand = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.EXPAND.getKey(), depth,
                                                "",
                                                Expand);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: EXPAND ends

                            // Element: FULL SCREEN
                            if (attribute.equals("fullscreen")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String fullscreen = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.FULL_SCREEN.getKey(), depth,
                                                "",
                                                fullscreen);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: FULL SCREEN ends

                            // Element: RESUME
                            if (attribute.equals("resume")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String resume = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.RESUME.getKey(), depth,
                                                "",
                                                resume);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: RESUME ends

                            // Element: REWIND
                            if (attribute.equals("rewind")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String rewind = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.REWIND.getKey(), depth,
                                                "",
                                                rewind);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: REWIND ends

                            // Element: PAUSE
                            if (attribute.equals("pause")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String pause = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.PAUSE.getKey(), depth,
                                                "",
                                                pause);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: PAUSE ends

                            // Element: UNMUTE
                            if (attribute.equals("unmute")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String unmute = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.UNMUTE.getKey(), depth,
                                                "",
                                                unmute);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: UNMUTE ends

                            // Element: MUTE
                            if (attribute.equals("mute")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String mute = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.MUTE.getKey(), depth,
                                                "",
                                                mute);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: MUTE ends

                            // Element: MIDPOINT
                            if (attribute.equals("midpoint")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String midpoint = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.MID_POINT.getKey(), depth,
                                                "",
                                                midpoint);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: MIDPOINT ends

                            // Element: FIRST QUARTILE
                            if (attribute.equals("firstQuartile")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String firstQuartile = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.FIRST_QUARTILE.getKey(), depth,
                                                "",
                                                firstQuartile);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: FIRST QUARTILE ends

                            // Element: THIRD QUARTILE
                            if (attribute.equals("thirdQuartile")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String thirdQuartile = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.THIRD_QUARTILE.getKey(), depth,
                                                "",
                                                thirdQuartile);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: THIRD QUARTILE ends

                            // Element: COMPLETE
                            if (attribute.equals("complete")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String complete = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.COMPLETE.getKey(), depth,
                                                "",
                                                complete);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: COMPLETE ends

                            // Element: START
                            if (attribute.equals("start")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String start = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.START.getKey(), depth,
                                                "",
                                                start);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: START ends

                            // Element: CREATIVE VIEW
                            if (attribute.equals("creativeView")) {
                                zVP.next();
                                if (zVP.getText() != null) {
                                    if (zVP.getText().length() > 0) {
                                        String creativeView = zVP.getText().trim();
                                        sqlHelper.addingEventTrackersToDB(adId,
                                                Tracker.CREATIVE_VIEW.getKey(), depth,
                                                "",
                                                creativeView);
                                    }
                                    zVP.next();
                                }
                            }
                            // Element: CREATIVE VIEW ends
                        }
                    }

                    // Element: Companion ADS Resource URL
                    if (zVP.getName().equalsIgnoreCase("StaticResource")) {
                        // Last StaticResource wins. The URL is kept only locally, passed to
                        // parserToDB and downloaded in the finally block.
                        zVP.next();
                        if (zVP.getText() != null) {
                            if (zVP.getText().length() > 0) {
                                companionAdUrl = zVP.getText().trim();
                                MyLog.d("Fetcher/Vast", "Companion Ad URL : " + companionAdUrl);
                            }
                            zVP.next();
                        }
                    }
                    // Element: Companion ADS Resource URL ends

                    // Element: Companion ADS ClickThrough URL
                    if (zVP.getName().equalsIgnoreCase("CompanionClickThrough")) {
                        zVP.next();
                        if (zVP.getText() != null) {
                            if (zVP.getText().length() > 0) {
                                companionClickThrough = zVP.getText().trim();

                                MyLog.d("Fetcher/Vast", "Companion Click through : " + companionClickThrough);
                            }
                            zVP.next();
                        }
                    }
                    // Element: Companion ADS ClickThrough URL ends

                    if (zVP.getName().equalsIgnoreCase("fcv")) {
                        zVP.next();
                        if (zVP.getText() != null) {
                            if (zVP.getText().length() > 0) {
                                String fcv = zVP.getText().trim();
                                // A non-numeric value throws NumberFormatException and ends the
                                // parse through the outer catch.
                                adCap = Integer.parseInt(fcv);
                                if (adCap == 0) {
                                    // fall back to the device cap from the publisher preferences
                                    SP = context.getSharedPreferences
                                            ("com.garlalin.preference.publisher", Context.MODE_PRIVATE);
                                    // For example, an fcv of 0 with a deviceCap of 3 calls
                                    // setTrackCount(adId, 3). With no deviceCap stored, the cap
                                    // stays 0.
                                    adCap = SP.getInt("deviceCap", 0);
                                }
                                // Uses the adId current at this point, so fcv must come after the
                                // Ad tag to attach to the parsed id.
                                sqlHelper.setTrackCount(adId, adCap);
                            }
                            zVP.next();
                        }
                    }

                    if (zVP.getName().equalsIgnoreCase("CP_AD_META")) {
                        zVP.next();
                        if (zVP.getText() != null) {
                            if (zVP.getText().length() > 0) {
                                String zCPUserData = zVP.getText().trim();

                                if (zCPUserData != null && zCPUserData.length() > 0) {

                                    // The trimmed text must begin with the literal
                                    // "<AdProperties>". The block arrives as escaped XML or CDATA
                                    // text and is parsed by a second, separate pull parser.
                                    if (zCPUserData.startsWith("<AdProperties>")) {

                                        // CP_AD_META found.

                                        // creating a parser for CP_AD_META
                                        XmlPullParserFactory zFactory = XmlPullParserFactory
                                                .newInstance();
                                        XmlPullParser zQAP = zFactory.newPullParser();
                                        zQAP.setInput(new StringReader(zCPUserData));
                                        int tagtype = zQAP.getEventType();
                                        // Same loop shape as the outer one. Branches advance zQAP
                                        // themselves, and the loop's next() then moves past the
                                        // current event.
                                        while (tagtype != XmlPullParser.END_DOCUMENT) {
                                            if (zQAP.getName() != null) {

                                                if (zQAP.getName().equalsIgnoreCase(
                                                        "ADMETA_WNE_QUESTION")) {
                                                    zQAP.next();
                                                    if (zQAP.getText() != null) {
                                                        if (zQAP.getText().length() > 0) {
                                                            question = zQAP.getText().trim();
                                                            question = URLDecoder.decode(question);
                                                        }
                                                        zQAP.next();
                                                    }
                                                }

                                                if (zQAP.getName().equalsIgnoreCase(
                                                        "ADMETA_WNE_ANSWER")) {

                                                    boolean answerNodeExists = false;

                                                    // Only the first attribute is examined, so an
                                                    // ADMETA_WNE_ANSWER tag carries either
                                                    // charCountToVerify or answerNode but not both.
                                                    if (zQAP.getAttributeCount() > 0) {
                                                        String attName = zQAP.getAttributeName(0);

                                                        if (attName
                                                                .equals("charCountToVerify")) {
                                                            if (zQAP.getAttributeValue(0) != null) {
                                                                if (zQAP.getAttributeValue(0).trim()
                                                                        .length() > 0) {
                                                                    try {
                                                                        // A non-numeric count is caught and logged here
                                                                        // without ending the parse. A valid count is stored
                                                                        // in preferences, where other code can read it.
                                                                        int charCountToVerify = Integer
                                                                                .parseInt(zQAP
                                                                                        .getAttributeValue(0)
                                                                                        .trim());

                                                                        MyLog.d("Fetcher/Vast", "charCountToVerify - "
                                                                                + charCountToVerify);
                                                                        SP = context.getSharedPreferences
                                                                                ("com.garlalin.fetch",
                                                                                        Context.MODE_PRIVATE);
                                                                        SharedPreferences.Editor SEditor = SP
                                                                                .edit();
                                                                        SEditor.putInt(
                                                                                "charCountToVerify",
                                                                                charCountToVerify);
                                                                        SEditor.apply();
                                                                    } catch (Exception e) {
                                                                        MyLog.e("Fetcher/Vast", "Exception in charCountToVerify parsing - " + e.getMessage());
                                                                    }
                                                                }
                                                            }
                                                        } else if (attName.equals("answerNode")) {
                                                            if (zQAP.getAttributeValue(0) != null) {
                                                                if (zQAP.getAttributeValue(0).trim()
                                                                        .length() > 0) {
                                                                    try {

                                                                        String answerNodeValue = zQAP
                                                                                .getAttributeValue(0)
                                                                                .trim();

                                                                        MyLog.d("Fetcher/Vast", "answerNodeValue - "
                                                                                + answerNodeValue);

                                                                        // A value of "true", in any case, marks the answer
                                                                        // text as the name of an element to read in the
                                                                        // nested response. The old stored node is removed
                                                                        // now, and the new one is written below.
                                                                        if (answerNodeValue
                                                                                .equalsIgnoreCase("true")) {
                                                                            answerNodeExists = true;

                                                                            // clear previous
                                                                            // answerNode
                                                                            SP = context.getSharedPreferences
                                                                                    ("com.garlalin.fetch",
                                                                                            Context.MODE_PRIVATE);
                                                                            SharedPreferences.Editor SEditor = SP
                                                                                    .edit();
                                                                            SEditor.remove("answerNode");
                                                                            SEditor.apply();
                                                                        }

                                                                    } catch (Exception e) {
                                                                        MyLog.e("Fetcher/Vast", "Exception in answerNode parsing - " + e.getMessage());
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // The event right after the answer start tag selects
                                                    // the mode. TEXT means an open-ended answer, and
                                                    // anything else is tried as the first option tag.
                                                    // Whitespace also arrives as TEXT, so options are
                                                    // recognised only when the first option tag follows
                                                    // the ADMETA_WNE_ANSWER start tag directly.
                                                    tagtype = zQAP.next();

                                                    Log.d("Fetcher/Vast", "Parsing Options - False");

                                                    Log.d("Fetcher/Vast", "value of constant - "
                                                            + String.valueOf(tagtype));
                                                    if (tagtype != XmlPullParser.TEXT) {

                                                        Log.d("Fetcher/Vast", "Parsing Options - TRUE");

                                                        // Options must be back to back in order 1 to 4. Each
                                                        // block steps from start tag to text to end tag, and
                                                        // its final next() lands on the next option's start
                                                        // tag, which the following check tests in this same
                                                        // pass. The option 4 block leaves the parser on its
                                                        // end tag.
                                                        if (zQAP.getName().equalsIgnoreCase(
                                                                "ADMETA_WNE_ANSWER_OP_1")) {

                                                            Log.d("Fetcher/Vast", "option 1 - "
                                                                    + "ADMETA_WNE_ANSWER_OP_1");

                                                            if (zQAP.getAttributeCount() > 0) {
                                                                // A first attribute value of "true", in any case,
                                                                // marks the option correct. Any other value, or no
                                                                // attribute, yields "false".
                                                                if (zQAP
                                                                        .getAttributeValue(0)
                                                                        .equalsIgnoreCase("true")) {
                                                                    isOptionOneCorrect = "true";
                                                                } else {
                                                                    isOptionOneCorrect = "false";
                                                                }

                                                            } else {
                                                                isOptionOneCorrect = "false";
                                                            }

                                                            zQAP.next();
                                                            if (zQAP.getText() != null) {
                                                                if (zQAP.getText().length() > 0) {

                                                                    optionOne = URLDecoder.decode(zQAP.getText().trim());

                                                                }
                                                                zQAP.next();
                                                            }
                                                            zQAP.next();

                                                        }
                                                        if (zQAP.getName().equalsIgnoreCase(
                                                                "ADMETA_WNE_ANSWER_OP_2")) {

                                                            Log.d("Fetcher/Vast", "option 2 - "
                                                                    + "ADMETA_WNE_ANSWER_OP_2");

                                                            if (zQAP.getAttributeCount() > 0) {

                                                                if (zQAP
                                                                        .getAttributeValue(0)
                                                                        .equalsIgnoreCase("true")) {
                                                                    isOptionTwoCorrect = "true";
                                                                } else {
                                                                    isOptionTwoCorrect = "false";
                                                                }

                                                            } else {
                                                                isOptionTwoCorrect = "false";
                                                            }

                                                            zQAP.next();
                                                            if (zQAP.getText() != null) {
                                                                if (zQAP.getText().length() > 0) {
                                                                    optionTwo = URLDecoder.decode(zQAP
                                                                            .getText().trim());

                                                                }
                                                                zQAP.next();
                                                            }
                                                            zQAP.next();
                                                        }
                                                        if (zQAP.getName().equalsIgnoreCase(
                                                                "ADMETA_WNE_ANSWER_OP_3")) {

                                                            Log.d("Fetcher/Vast", "option 3 - "
                                                                    + "ADMETA_WNE_ANSWER_OP_3");

                                                            if (zQAP.getAttributeCount() > 0) {

                                                                if (zQAP
                                                                        .getAttributeValue(0)
                                                                        .equalsIgnoreCase("true")) {
                                                                    isOptionThreeCorrect = "true";
                                                                } else {
                                                                    isOptionThreeCorrect = "false";
                                                                }

                                                            } else {
                                                                isOptionThreeCorrect = "false";
                                                            }

                                                            zQAP.next();
                                                            if (zQAP.getText() != null) {
                                                                if (zQAP.getText().length() > 0) {
                                                                    optionThree = URLDecoder
                                                                            .decode(zQAP.getText()
                                                                                    .trim());
                                                                }
                                                                zQAP.next();
                                                            }
                                                            zQAP.next();
                                                        }
                                                        if (zQAP.getName().equalsIgnoreCase(
                                                                "ADMETA_WNE_ANSWER_OP_4")) {

                                                            Log.d("Fetcher/Vast", "option 4 - "
                                                                    + "ADMETA_WNE_ANSWER_OP_4");

                                                            if (zQAP.getAttributeCount() > 0) {
                                                                if (zQAP
                                                                        .getAttributeValue(0)
                                                                        .equalsIgnoreCase("true")) {
                                                                    isOptionFourCorrect = "true";
                                                                } else {
                                                                    isOptionFourCorrect = "false";
                                                                }

                                                            } else {
                                                                isOptionFourCorrect = "false";
                                                            }

                                                            zQAP.next();
                                                            if (zQAP.getText() != null) {
                                                                if (zQAP.getText().length() > 0) {

                                                                    optionFour = URLDecoder.decode(zQAP.getText().trim());

                                                                }
                                                                zQAP.next();
                                                            }
                                                        }
                                                    }

                                                    else {

                                                        // This is an OPEN ended answer

                                                        if (zQAP.getText() != null) {

                                                            Log.d("Fetcher/Vast", "zQAP.getText() - "
                                                                    + zQAP.getText());

                                                            if (zQAP.getText().length() > 0) {

                                                                // When answerNode was flagged, the trimmed text is
                                                                // saved undecoded as the element name for the nested
                                                                // parse, and answer stays unset. Otherwise the text
                                                                // is decoded into the answer.
                                                                if (answerNodeExists) {

                                                                    MyLog.d("Fetcher/Vast", "answerNode Text - "
                                                                            + zQAP.getText().trim());

                                                                    SP = context.getSharedPreferences
                                                                            ("com.garlalin.fetch",
                                                                                    Context.MODE_PRIVATE);
                                                                    SharedPreferences.Editor SEditor = SP
                                                                            .edit();
                                                                    SEditor.putString(
                                                                            "answerNode",
                                                                            zQAP.getText().trim());
                                                                    SEditor.apply();

                                                                } else {

                                                                    answer = zQAP.getText()
                                                                            .trim();

                                                                    answer = URLDecoder
                                                                            .decode(answer);
                                                                }

                                                            }

                                                            Log.d("Fetcher/Vast", "answer - " + answer);

                                                            zQAP.next();

                                                        }

                                                    }
                                                }

                                                if (zQAP.getName().equalsIgnoreCase(
                                                        "ADMETA_WNE_HINT")) {
                                                    zQAP.next();
                                                    if (zQAP.getText() != null) {
                                                        if (zQAP.getText().length() > 0) {
                                                            // The hint is trimmed and then URL-decoded like the
                                                            // question.
                                                            hint = zQAP.getText().trim();
                                                            hint = URLDecoder.decode(hint);
                                                        }
                                                        zQAP.next();
                                                    }
                                                }
                                            }
                                            tagtype = zQAP.next();
                                        }
                                        // CP_AD_META parsing ends.

                                    }

                                }
                            }
                            // Moves the outer parser from the CP_AD_META text to its end tag.
                            zVP.next();
                        }
                    }

                    // Not gated by NonLinearAds, so these events are also stored inside non-linear
                    // ads. When the first Tracking block handled the element, the parser is no
                    // longer on a start tag and this block is skipped.
                    if (zVP.getName().equalsIgnoreCase("Tracking")
                            && zVP.getEventType() == XmlPullParser.START_TAG) {

                        // For example, an event of "BaseView" matched nothing in the first block,
                        // which left the parser on this start tag, so it is stored here.
                        String Attributes = zVP.getAttributeValue(0);

                        // Element: BaseClose
                        if (Attributes.equals("BaseClose")) {
                            zVP.next();
                            if (zVP.getText() != null) {
                                if (zVP.getText().length() > 0) {
                                    String BaseClose = zVP.getText().trim();
                                    sqlHelper.addingEventTrackersToDB(adId,
                                            Tracker.BASE_CLOSE.getKey(),
                                            depth,
                                            "",
                                            BaseClose);
                                }
                                zVP.next();
                            }
                        }
                        // Element: BaseClose ends

                        // Element: BaseView
                        if (Attributes.equals("BaseView")) {
                            zVP.next();
                            if (zVP.getText() != null) {
                                if (zVP.getText().length() > 0) {
                                    String BaseView = zVP.getText().trim();
                                    sqlHelper.addingEventTrackersToDB(adId,
                                            Tracker.BASE_VIEW.getKey(), depth,
                                            "",
                                            BaseView);
                                }
                                zVP.next();
                            }
                        }
                        // Element: BaseView ends

                        // Element: Answers ATTEMPT
                        if (Attributes.equals("ANSATTEMPT")) {
                            zVP.next();
                            if (zVP.getText() != null) {
                                if (zVP.getText().length() > 0) {
                                    String AnsttemptIncntive = zVP.getText().trim();
                                    sqlHelper
                                            .addingEventTrackersToDB(
                                                    adId,
                                                    Tracker.ANSWERS_ATTEMPT
                                                            .getKey(),
                                                    depth, "",
                                                    AnsttemptIncntive);
                                }
                                zVP.next();
                            }
                        }
                        // Element: Ans ATTEMPT ends

                        // Element: Total number of ANSWER
                        if (Attributes.equals("TOTATTEMPT")) {
                            zVP.next();
                            if (zVP.getText() != null) {
                                if (zVP.getText().length() > 0) {
                                    String TotalAttept = zVP.getText().trim();
                                    sqlHelper.addingEventTrackersToDB(adId,
                                            Tracker.TOTAL_ATTEMPT.getKey(),
                                            depth, "",
                                            TotalAttept);
                                }
                                zVP.next();
                            }
                        }
                        // Element: Total attempt ends

                        // Element: Correct Answer
                        if (Attributes.equals("CORRANS")) {
                            zVP.next();
                            if (zVP.getText() != null) {
                                if (zVP.getText().length() > 0) {
                                    String correct = zVP.getText().trim();
                                    sqlHelper.addingEventTrackersToDB(adId,
                                            Tracker.CORRECT_ANSWERS.getKey(),
                                            depth, "",
                                            correct);
                                }
                                zVP.next();
                            }
                        }
                        // Element: Correct Answer ends

                    }

                }
                // Advances past whatever event the branches left current. The loop ends at
                // END_DOCUMENT.
                eventCode = zVP.next();
            }

            // Post-processing runs only when something was identified: an ad id, a nested parse,
            // or a wrapper. Otherwise parserJob stays false and the finally block marks the ad
            // unavailable.
            if (adId != 0 || depth != 0 || isWrapper) {

                if (adId != 0) {
                    // The result is only logged below.
                    isNewAd = sqlHelper.isNewEntry(adId, depth);
                }

                // Choosing file type and bitrate: highest bitrate below the link speed,
                // in order of file type priority.
                for (int i = 0; i < mMediaTracker.size(); i++) {
                    if (supportedMediaTrackers.containsKey(mMediaTracker.get(i))) {

                        // available bitrates
                        TreeMap<Integer, String> zt = supportedMediaTrackers.get(mMediaTracker.get(i));
                        Set<Integer> bitrateKeys = zt.keySet();
                        // Keys come out ascending because the map is a TreeMap.
                        Integer[] bArray = bitrateKeys.toArray(new Integer[bitrateKeys.size()]);

                        // Walks from the highest bitrate down and takes the first one below the
                        // link speed. For example, with mp4 bitrates {300, 800, 1500} and a link
                        // speed of 1000, 1500 fails and 800 is chosen; with -1, 1500 is chosen. If
                        // no mp4 bitrate passes, 3gpp is tried next.
                        for (int j = bArray.length - 1; j >= 0; j--) {
                            if (linkSpeed == -1 || bArray[j] < linkSpeed) {
                                String tempMediaFileUrl = zt.get(bArray[j]);
                                if (tempMediaFileUrl != null && tempMediaFileUrl.trim().length() > 0) {

                                    // bitrate selected.
                                    mediaFileUrl = tempMediaFileUrl;
                                    MyLog.i("Fetcher/Vast", "Choosing - mediaFileType = " + mMediaTracker.get(i) + " : bitRate = " + bArray[j]);
                                    break;
                                }
                            }
                        }

                        if (mediaFileUrl != null) {
                            break;
                        }

                    }
                }

                if (mediaFileUrl == null) {
                    // Try again without Link Speed.
                    for (int i = 0; i < mMediaTracker.size(); i++) {
                        if (supportedMediaTrackers.containsKey(mMediaTracker.get(i))) {

                            // available bitrates
                            TreeMap<Integer, String> zt = supportedMediaTrackers.get(mMediaTracker.get(i));
                            // Ascending order makes the fallback take the lowest bitrate of the
                            // highest-priority type that has entries. For example, mp4 {1500} with
                            // a link speed of 1000 fails the first pass and then yields 1500 here.
                            Object[] bArray = zt.keySet().toArray();

                            for (int j = 0; j < bArray.length; j++) {
                                String tempMediaFileUrl = zt.get(bArray[j]);
                                if (tempMediaFileUrl != null && tempMediaFileUrl.trim().length() > 0) {
                                    mediaFileUrl = tempMediaFileUrl;
                                    MyLog.i("Fetcher/Vast", "Choosing - mediaFileType = " + mMediaTracker.get(i) + " : bitRate = " + bArray[j]);
                                    break;
                                }
                            }

                            if (mediaFileUrl != null) {
                                break;
                            }

                        }
                    }
                }

                SP = context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
                SharedPreferences.Editor SEditor = SP.edit();
                // Passing null for the value removes the key. The outer wrapper parse reads this
                // key after its nested request to see whether a media file was chosen.
                SEditor.putString("mediaFileUrl", mediaFileUrl);
                SEditor.apply();

                if (answer != null && answer.trim().length() > 0) {

                    // answer found, clear the stored answerNode.

                    SP = context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
                    SEditor = SP.edit();
                    SEditor.remove("answerNode");
                    // A found answer makes the stored answer node unnecessary, so the next parse
                    // does not read it.
                    SEditor.apply();

                } else {
                    // An empty string rather than null is passed to parserToDB and to the format
                    // callback.
                    answer = "";
                }

                MyLog.d("Fetcher/Vast", "After parsing - adId = " + adId);
                MyLog.d("Fetcher/Vast", "After parsing - isWrapper = " + isWrapper);
                MyLog.d("Fetcher/Vast", "After parsing - depth = " + depth);
                MyLog.d("Fetcher/Vast", "After parsing - shouldDownload = " + isNewAd);
                MyLog.i("Fetcher/Vast", "After parsing - mediaFileUrl = " + mediaFileUrl);

                parserJob = false;
                // The initial false assignment means a throw inside this call leaves parserJob
                // false for the finally block.
                parserJob = sqlHelper.parserToDB(adId, mediaFileUrl, ClickUrl, adCap, companionAdUrl, companionClickThrough, question, hint, optionOne, isOptionOneCorrect, optionTwo, isOptionTwoCorrect, optionThree, isOptionThreeCorrect, optionFour, isOptionFourCorrect, answer, depth);
                MyLog.d("Fetcher/Vast", "After DB updation - adId = " + adId);
                MyLog.d("Fetcher/Vast", "After DB updation - question = " + question);
                MyLog.d("Fetcher/Vast", "After DB updation - answer = " + answer);

                if (isWrapper) {
                    SP = context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
                    // Created with this parse's listener. The wrapper tag must be set before
                    // request and reset afterwards.
                    AdRequester adRequester = AdRequester.getInstance(context, adTagParserListener, false);

                    adRequester.setWrapperTag(wrapperTag);

                    if (adRequester.request()) {
                        isAdAvailable = true;
                        // The nested parse writes this key, first with the chosen URL and then
                        // with the local path after a successful download. An empty or missing
                        // value means the wrapped ad has no media, so the ad is treated as
                        // unavailable.
                        mediaFileUrl = SP.getString("mediaFileUrl", "");

                        if (mediaFileUrl.length() == 0) {
                            isAdAvailable = false;
                        }
                    } else {
                        isAdAvailable = false;
                    }

                    adRequester.resetTag();
                }

                MyLog.d("Fetcher/Vast", "After Wrapper execution - isAdAvailable = " + isAdAvailable);

            }
        } catch (Exception e) {
            // Any parse, database or network exception lands here. The finally block still decides
            // availability from the state reached so far.
            MyLog.i("Fetcher/Vast", "Exception in Vast Parser Class: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (parserJob) {
                MyLog.i("Fetcher/Vast", "adId = " + adId);
                MyLog.i("Fetcher/Vast", "DefaultManager.companionAdUrl = " + companionAdUrl);
                MyLog.i("Fetcher/Vast", "mediaFileUrl = " + mediaFileUrl);
                MyLog.i("Fetcher/Vast", "isAdAvailable = " + isAdAvailable);

                Downloader downloader = new Downloader(context);

                // For a wrapper, downloads happen in the nested parse, so availability stays as
                // the request result set it.
                if (!isWrapper) {

                    boolean hasFormatSupport = true;

                    if (mediaFileUrl != null && mediaFileUrl.length() > 0) {
                        if (adTagParserListener != null) {
                            try {
                                // The listener can reject the question-and-answer format. An
                                // exception from the callback marks the ad unavailable but keeps
                                // hasFormatSupport true.
                                hasFormatSupport = adTagParserListener.isFormatSupported(question, answer);
                                if (hasFormatSupport)
                                    adTagParserListener.onAdOpportunityExists();
                                else
                                    isAdAvailable = false;
                            } catch (Exception e) {
                                hasFormatSupport = true;
                                isAdAvailable = false;
                                MyLog.e("Fetcher/Vast", "Exception in adTagParserListener callback - " + e.getMessage());
                            }
                        }
                    }

                    MyLog.i("Fetcher/Vast", "hasFormatSupport = " + hasFormatSupport);

                    // Availability becomes: media URL present and format supported, and either no
                    // companion or a downloaded companion, and a downloaded media file. For
                    // example, if a companion is present and its download fails, the flag stays
                    // false and the media download is skipped.
                    if (companionAdUrl == null || companionAdUrl.length() == 0) {
                        isAdAvailable = true;
                    }

                    MyLog.i("Fetcher/Vast", "companionAdUrl = " + companionAdUrl);

                    // The download path is read right after each successful download and before
                    // the next downloadFile call, so the companion and media paths are stored
                    // separately.
                    if (!isAdAvailable && downloader.downloadFile(companionAdUrl)) {
                        sqlHelper.companionURLPathToDB(downloader.getDownloadPath(), adId);
                        isAdAvailable = true;
                    } else if (!isAdAvailable) {
                        MyLog.i("Fetcher/Vast", companionAdUrl + " not downloaded");
                        isAdAvailable = false;
                    }

                    MyLog.i("Fetcher/Vast", "isAdAvailable = " + isAdAvailable);

                    if (mediaFileUrl == null || mediaFileUrl.length() == 0 || !hasFormatSupport)
                        isAdAvailable = false;

                    MyLog.i("Fetcher/Vast", "isAdAvailable = " + isAdAvailable);

                    if (isAdAvailable && downloader.downloadFile(mediaFileUrl)) {
                        MyLog.i("Fetcher/Vast", mediaFileUrl + " downloaded");
                        sqlHelper.downloaderToDB(downloader.getDownloadPath(), adId);
                        SharedPreferences SP = context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
                        SharedPreferences.Editor SEditor = SP.edit();
                        // Replaces the remote URL with the local path, which an outer wrapper
                        // parse then reads.
                        SEditor.putString("mediaFileUrl", downloader.getDownloadPath());
                        SEditor.apply();
                    } else {
                        MyLog.i("Fetcher/Vast", mediaFileUrl + " not downloaded");
                        MyLog.i("Fetcher/Vast", "hasFormatSupport = " + hasFormatSupport);
                        MyLog.i("Fetcher/Vast", "Ad not available");
                        isAdAvailable = false;
                    }

                    MyLog.i("Fetcher/Vast", "isAdAvailable = " + isAdAvailable);
                }

            } else {
                isAdAvailable = false;
            }

            // back end, clean up.
            if (!isAdAvailable) {
                // Clear the trackers inserted for this ad.
                if (adId > 0) {
                    MyLog.i("Fetcher/Vast", "Ad not available - clearing inserted trackers");
                    // Removes every tracker stored under this id, including those from nested
                    // levels. adId is then zeroed so the published AdId reports no ad.
                    sqlHelper.clearEventTrackers(new String[]{String.valueOf(adId)});
                    adId = 0;
                }
            }

            SharedPreferences SP = context.getSharedPreferences("com.garlalin.fetch", Context.MODE_PRIVATE);
            SharedPreferences.Editor SEditor = SP.edit();
            // Always cleared, whether the parse succeeded, failed or threw.
            SEditor.putBoolean("isAdLoading", false);
            SEditor.putBoolean("isAdAvailable", isAdAvailable);
            SEditor.putInt("AdId", adId);
            SEditor.apply();

            if (isWrapper) {
                AdRequester adRequester = AdRequester.getInstance(context, adTagParserListener, false);
                // Resets the wrapper tag again, which also covers an exception thrown after
                // setWrapperTag in the try block.
                adRequester.resetTag();
            }

            MyLog.i("Fetcher/Vast", "ParseResponse - adId = " + adId);
            MyLog.i("Fetcher/Vast", "ParseResponse - question = " + question);
            MyLog.i("Fetcher/Vast", "ParseResponse - answer = " + answer);

            // Returning from finally replaces any pending exception with this flag.
            return isAdAvailable;
        }
    }
}
