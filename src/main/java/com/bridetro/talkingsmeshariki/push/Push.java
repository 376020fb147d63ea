/*
 * Models one push of the pushes file. parseXML reads the attributes, then consumes the children up
 * to the push's own closing tag and collects the pushlets that parse. A missing or unreadable type
 * becomes UNKNOWN, and missing or unreadable version bounds fall back to defaults that accept any
 * version. A push without an id is still read to its end and then dropped.
 */
package com.bridetro.talkingsmeshariki.push;

import com.bridetro.talkingsmeshariki.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One push of the pushes file: {@code <push id type minVersion maxVersion message>} with optional
 * {@code <pushlet>} children.
 */
public class Push {
    private static final String TAG = Push.class.getSimpleName();

    private final String mId;
    private final PushType mType;
    private final int mMinVersion;
    private final int mMaxVersion;
    private final String mMessage;
    private final List<Pushlet> mPushlets = new ArrayList<Pushlet>();

    private Push(String id, PushType type, int minVersion, int maxVersion, String message) {
        mId = id;
        mType = type;
        mMinVersion = minVersion;
        mMaxVersion = maxVersion;
        mMessage = message;
    }

    /**
     * Reads the push the parser stands on, through its closing tag. Returns null for a push
     * without an id.
     */
    public static Push parseXML(XmlPullParser xpp, int appVersionCode) throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        PushType type;
        try {
            String typeValue = xpp.getAttributeValue(null, "type");
            // A missing type is looked up as UNKNOWN_PUSH_TYPE_VALUE; any IllegalArgumentException
            // from fromString turns into UNKNOWN instead of failing the whole file.
            type = PushType.fromString(typeValue != null ? typeValue : PushType.UNKNOWN_PUSH_TYPE_VALUE);
        } catch (IllegalArgumentException e) {
            type = PushType.UNKNOWN;
        }
        // A missing bound accepts every version (0 to Integer.MAX_VALUE); minVersion="abc" also
        // gives 0.
        Push push = new Push(id, type, parseInt(xpp.getAttributeValue(null, "minVersion"), 0),
                parseInt(xpp.getAttributeValue(null, "maxVersion"), Integer.MAX_VALUE),
                xpp.getAttributeValue(null, "message"));

        // The depth of the push's start tag marks its own end tag, so end tags of deeper children
        // don't stop the loop.
        int depth = xpp.getDepth();
        while (!(xpp.next() == XmlPullParser.END_TAG && xpp.getDepth() == depth)) {
            // Ending the document inside a push throws rather than looping on END_DOCUMENT.
            if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unclosed push " + id);
            }
            if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("pushlet")) {
                Pushlet pushlet = Pushlet.parseXML(xpp);
                if (pushlet != null) {
                    push.mPushlets.add(pushlet);
                }
            }
        }
        // Checked only after the children are consumed, so the caller's parser is past this push
        // even when it is skipped. An empty id counts as missing.
        if (id == null || id.length() == 0) {
            Log.w(TAG, "parseXML: push without id skipped, appVersionCode=%d", appVersionCode);
            return null;
        }
        return push;
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            // Null or unparsable text, such as "12x", gives the default.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getId() {
        return mId;
    }

    public PushType getType() {
        return mType;
    }

    public int getMinVersion() {
        return mMinVersion;
    }

    public int getMaxVersion() {
        return mMaxVersion;
    }

    public String getMessage() {
        return mMessage;
    }

    public List<Pushlet> getPushlets() {
        // Returns the live list, not a copy.
        return mPushlets;
    }
}
