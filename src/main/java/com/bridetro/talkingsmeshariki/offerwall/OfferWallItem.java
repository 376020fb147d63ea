package com.bridetro.talkingsmeshariki.offerwall;

import org.xmlpull.v1.XmlPullParser;

/**
 * One offer of the offers file: {@code <offer id package title link/>}, an app to install and the
 * referral link that opens it.
 */
public class OfferWallItem {

    private final String mId;
    private final String mPackageName;
    private final String mTitle;
    private final String mReferralLink;

    /**
     * Items are created only through parseXML.
     */
    private OfferWallItem(String id, String packageName, String title, String referralLink) {
        mId = id;
        mPackageName = packageName;
        mTitle = title;
        mReferralLink = referralLink;
    }

    /**
     * Reads the offer the parser stands on. Returns null for an offer without a package or a link.
     */
    public static OfferWallItem parseXML(XmlPullParser xpp) {
        // The parser is not advanced, so the caller keeps control of its position.
        String packageName = xpp.getAttributeValue(null, "package");
        String link = xpp.getAttributeValue(null, "link");
        if (packageName == null || link == null) {
            return null;
        }
        // id and title may be null. Only package and link are required.
        return new OfferWallItem(xpp.getAttributeValue(null, "id"), packageName,
                xpp.getAttributeValue(null, "title"), link);
    }

    public String getId() {
        return mId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getReferralLink() {
        return mReferralLink;
    }
}
