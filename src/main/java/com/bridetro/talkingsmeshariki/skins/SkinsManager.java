/*
 * Loads the skin catalogue from the app's skins XML resource on the first getInstance call and
 * keeps it by id for the life of the process. The current skin id and each skin's installed flag
 * live in a private preferences file, so they survive restarts, while the catalogue is reread on
 * each start. The default skin named on the root element counts as installed and is current until
 * setCurrent stores another id.
 */
package com.bridetro.talkingsmeshariki.skins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.youtube.util.ApplicationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SkinsManager {

    private static final String TAG = SkinsManager.class.getSimpleName();

    private static final String SKINS_TAG = "skins";
    private static final String DEFAULT_ATTRIBUTE = "default";
    private static final String SKIN_TAG = "skin";
    private static final String ID_ATTRIBUTE = "id";
    private static final String LINK_ATTRIBUTE = "link";
    private static final String TITLE_ATTRIBUTE = "title";
    private static final String PREVIEW_ATTRIBUTE = "preview";

    private static final String CURRENT_SKIN = "current_skin";

    private static final String PREFERENCES_NAME = "skins";

    private static final int INVALID_RESOURCE_ID = -1;

    /**
     * Created once; contexts passed to later getInstance calls are ignored.
     */
    private static SkinsManager sInstance;

    private Skin mDefaultSkin;
    private Map<String, Skin> mSkins = new HashMap<>();
    private SharedPreferences mSkinsPreferences;

    private SkinsManager(Context context) {
        mSkinsPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Parse failures are logged, keeping the skins read before the failure. getCurrentSkinId
        // and isSkinInstalled need mDefaultSkin to be set.
        try {
            parseSkins(context);
        } catch (XmlPullParserException e) {
            Log.w(TAG, "unable to parse skins", e);
        } catch (IOException e) {
            Log.w(TAG, "unable to parse skins", e);
        }
    }

    /**
     * synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized SkinsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SkinsManager(context);
        }
        return sInstance;
    }

    private void parseSkins(Context context) throws XmlPullParserException, IOException {
        XmlResourceParser parser = context.getResources().getXml(R.xml.skins);

        String defaultSkinId = null;

        int eventType;
        // The first next() moves past the start of the document to the first real event.
        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (SKINS_TAG.equals(tag)) {
                        // The default id comes from the root element, so it is known before any
                        // skin is read.
                        defaultSkinId = parser.getAttributeValue(null, DEFAULT_ATTRIBUTE);
                    } else if (SKIN_TAG.equals(tag)) {
                        String id = parser.getAttributeValue(null, ID_ATTRIBUTE);
                        // The link attribute is a string resource reference, resolved here to its
                        // text.
                        String link = context.getResources().getString(
                                Xml.asAttributeSet(parser).getAttributeResourceValue(null, LINK_ATTRIBUTE, INVALID_RESOURCE_ID)
                        );
                        int titleResId = Xml.asAttributeSet(parser).getAttributeResourceValue(null, TITLE_ATTRIBUTE, INVALID_RESOURCE_ID);
                        int previewImageResId = Xml.asAttributeSet(parser).getAttributeResourceValue(null, PREVIEW_ATTRIBUTE, INVALID_RESOURCE_ID);

                        // A skin without an id, or without any of the three resource references,
                        // is skipped.
                        if (id == null || link == null || titleResId == INVALID_RESOURCE_ID || previewImageResId == INVALID_RESOURCE_ID)
                            break;

                        Skin skin = new Skin(id, titleResId, link, previewImageResId);
                        // A repeated id replaces the earlier skin.
                        mSkins.put(id, skin);
                        if (id.equals(defaultSkinId)) {
                            mDefaultSkin = skin;
                        }
                    }

                    break;
                case XmlPullParser.TEXT:
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
        parser.close();
    }

    public Skin getSkin(String skinId) {
        return mSkins.get(skinId);
    }

    public Skin[] getSkins() {
        // Order follows the HashMap, not the order of the XML.
        return mSkins.values().toArray(new Skin[mSkins.size()]);
    }

    public Skin getDefaultSkin() {
        return mDefaultSkin;
    }

    public void setCurrent(String skinId) {
        mSkinsPreferences.edit().putString(CURRENT_SKIN, skinId).commit();
    }

    public String getCurrentSkinId() {
        // Falls back to the default skin id when setCurrent was never called or after reset.
        return mSkinsPreferences.getString(CURRENT_SKIN, mDefaultSkin.getId());
    }

    public void setSkinInstalled(String skinId) {
        // The flag is stored under the skin id itself as the preference key.
        mSkinsPreferences.edit().putBoolean(skinId, true).commit();
    }

    public boolean isSkinInstalled(String skinId) {
        // The default skin counts as installed without any stored flag.
        return skinId.equals(mDefaultSkin.getId()) || mSkinsPreferences.getBoolean(skinId, false);
    }

    public void reset(ApplicationUtils applicationUtils) {
        if (applicationUtils.isDebuggable()) {
            // Clears the current skin and all installed flags, only in debuggable builds; the
            // loaded catalogue is untouched.
            mSkinsPreferences.edit().clear().commit();
        }
    }
}
