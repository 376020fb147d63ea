/*
 * Builds one AnimationSet from a SAX parse of an animation-set XML file, and the handler is the
 * set's only holder until getAnimationSet hands it out. startElement reads each tag's attributes
 * and opens pending objects: an AnimationType, a Gesture, a Region with its Rect list, or a
 * sequence list. endElement commits the pending type, gesture and region into the set, or into the
 * shared gesture and region maps. Gestures and Regions container tags must open before their
 * children close, or those children are dropped. Sound files named by animation lists are
 * registered with the shared InternalSoundPlayer during the parse.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;

import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Rect;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Region;
import com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
* <p/>
* Description: The parser for loading animation sets.
* <p/>
**/

class AnimationSetXMLHandler extends DefaultHandler {
    private static final String ANIMATION_ATTRIBUTES_TAG = "AnimationAttributes";

    private static final String HEIGHT_ATTRIBUTE = "height";
    private static final String LISTENING_ATTRIBUTE = "listening";
    public static final String SOUND_DIR = "sounds";
    private static final String SPLASH_ATTRIBUTE = "splash";
    private static final String VIDEO_SPLASH_ATTRIBUTE = "videoSplash";
    private static final String WIDTH_ATTRIBUTE = "width";
    private static final String GESTURES_TAG = "Gestures";
    private static final String GESTURE_TAG = "Gesture";
    private static final String RECT_TAG = "Rect";
    private static final String REGIONS_TAG = "Regions";
    private static final String REGION_TAG = "Region";
    private static final String SEQUENCE_ATTRIBUTE = "sequence";
    private static final String REGION_ATTRIBUTE = "region";
    private static final String ANIMATION_TAG = "Animation";
    private static final String Y_ATTRIBUTE = "y";
    private static final String X_ATTRIBUTE = "x";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String COUNT_ATTRIBUTE = "count";
    private static final String SOUND_ATTRIBUTE = "sound";
    private static final String ANIMATION_TYPE_TAG = "AnimationType";
    private static final String ANIMATION_LIST_TAG = "AnimationList";
    private static final String ANIMATION_TYPES_TAG = "AnimationTypes";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String ANIMATION_SEQUENCES_TAG = "AnimationSequences";
    private static final String ANIMATION_SEQUENCE_TAG = "AnimationSequence";
    public static final String PRIMARY_LIST_ATTRIBUTE = "primaryList";
    /**
     * Directory that relative sound file names are resolved against, taken from the app's external
     * files "sounds" folder.
     */
    private final File mSoundBaseDir;
    /**
     * Maps a cell index to its Region; filled at each Region end tag and handed to the set at the
     * Regions end tag.
     */
    private Map<Integer, Region> mRegions;
    private Map<Gesture.Type, Gesture> mGestures;
    private AnimationType mAnimationType;
    private InternalSoundPlayer mSoundPlayer;

    private final String mPath;
    private String mSkinPath;
    private AnimationSet mAnimationSet;
    /**
     * Pending gesture, non-null only between a Gesture start tag and its end tag, which is how
     * Animation tags know whether they belong to a gesture.
     */
    private Gesture mCurrentGesture;
    private Region mCurrentRegion;
    /**
     * Rects collected for the region being parsed; replaced at each Region start tag.
     */
    private List<Rect> mRects;
    /**
     * Sequence list that currently receives Animation types; the same list object is already
     * stored in the set's sequence map, so appends show up there.
     */
    private List<String> mSequence;

    public AnimationSetXMLHandler(String path, String skin, Context ctx) {
        super();
        mPath = path;
        // The skin directory is mPath/skins/<skin>, so path "/a" and skin "b" give "/a/skins/b".
        // It is the set's base dir and the parent of the listening screen, while the splash images
        // resolve against mPath itself.
        mSkinPath = new File(mPath, "skins" + File.separator + skin).getAbsolutePath();

        // getExternalFilesDir can return null when external storage is unavailable; with a null
        // parent, new File(parent, sound) resolves the sound name on its own.
        mSoundBaseDir = ctx.getExternalFilesDir(SOUND_DIR);
        mSoundPlayer = InternalSoundPlayer.getInstance(ctx);

        mAnimationSet = new AnimationSet();
        mAnimationSet.setBaseDir(mSkinPath);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Tags are matched on localName, which SAX fills only when the parser is namespace-aware;
        // with a parser that is not namespace-aware, no branch matches.
        if (ANIMATION_ATTRIBUTES_TAG.equals(localName)) {

            String widthStr = attributes.getValue(WIDTH_ATTRIBUTE);
            String heightStr = attributes.getValue(HEIGHT_ATTRIBUTE);
            // Width and height are required; a missing or non-numeric value ends the parse with
            // IllegalStateException rather than SAXException.
            if (widthStr == null || heightStr == null) throw new IllegalStateException("no dimensions attribute");

            try {
                mAnimationSet.setDimensions(Integer.parseInt(widthStr), Integer.parseInt(heightStr));
            } catch (NumberFormatException e) {
                throw new IllegalStateException("no dimensions attribute");
            }

            // These three are effectively required as well, since new File(parent, null) throws
            // NullPointerException.
            String listeningScreenPath = attributes.getValue(LISTENING_ATTRIBUTE);
            String splashScreenPath = attributes.getValue(SPLASH_ATTRIBUTE);
            String videoSplashPath = attributes.getValue(VIDEO_SPLASH_ATTRIBUTE);

            // listening screen
            mAnimationSet.setListeningScreenPath(new File(mSkinPath,
                    listeningScreenPath).getAbsolutePath());
            // splash screen
            mAnimationSet.setSplashScreenPath(new File(mPath, splashScreenPath).getAbsolutePath());

            // video splash screen
            mAnimationSet.setVideoSplashPath(new File(mPath, videoSplashPath).getAbsolutePath());

        } else if(ANIMATION_TYPES_TAG.equals(localName)) {

        } else if(ANIMATION_TYPE_TAG.equals(localName)) {
            final String name = attributes.getValue(NAME_ATTRIBUTE);
            final String primaryAnimationList = attributes.getValue(PRIMARY_LIST_ATTRIBUTE);
            // Without a name no type is opened, so the AnimationList tags inside it are ignored. A
            // null primaryList lets AnimationType take its first added list as primary.
            if(name != null)
                mAnimationType = new AnimationType(name, mAnimationSet, primaryAnimationList);
        } else if(ANIMATION_LIST_TAG.equals(localName)) {
            final String animation = attributes.getValue(NAME_ATTRIBUTE);
            final String countStr = attributes.getValue(COUNT_ATTRIBUTE);
            final String sound = attributes.getValue(SOUND_ATTRIBUTE);

            // The sound is registered with the player even when the list itself is rejected below.
            File soundFile = null;
            if(!StringUtils.isEmpty(sound)) {
                soundFile = new File(mSoundBaseDir, sound);
                mSoundPlayer.addSound(soundFile);
            }

            // A list needs an open type, a name and a count. An unparsable count stays -1 and the
            // list is skipped, as is a literal count of -1.
            if(mAnimationType != null && animation != null && countStr != null) {
                int count = -1;
                try {
                    count = Integer.parseInt(countStr);
                } catch (NumberFormatException ignored) {}
                if(count != -1)
                    mAnimationType.addAnimationList(animation, count, soundFile);
            }
        } else if (GESTURES_TAG.equals(localName)) {
            // A fresh map for each Gestures tag; a second Gestures block replaces the first one at
            // its end tag.
            mGestures = new EnumMap<Gesture.Type, Gesture>(Gesture.Type.class);
        } else if (GESTURE_TAG.equals(localName)) {
            String type = attributes.getValue(NAME_ATTRIBUTE);

            Gesture gesture = new Gesture();

            // The name is compared with each enum constant's toString; with no match the type
            // stays null and the gesture is discarded at its end tag.
            Gesture.Type t = null;
            Gesture.Type[] all = Gesture.Type.values();
            for (int i = 0; i < all.length; i++) {
                if (type.equals(all[i].toString()))
                    t = all[i];
            }
            gesture.setType(t);
            mCurrentGesture = gesture;
        } else if (ANIMATION_TAG.equals(localName)) {
            String region = attributes.getValue(REGION_ATTRIBUTE);
            String animation = attributes.getValue(TYPE_ATTRIBUTE);

            // Inside a Gesture this maps a region to an animation code, with "all" when no region
            // is given. Outside one it is appended to the current AnimationSequence.
            // mCurrentGesture is cleared at each Gesture end tag.
            if(!StringUtils.isEmpty(animation)) {
                if (mCurrentGesture != null) {
                    mCurrentGesture.putAnimationCode(region == null ? "all" : region, animation);
                } else if (mSequence != null) {
                    mSequence.add(animation);
                }
            }

            // Sequence references are stored only inside a gesture, under the same region key as
            // the animation codes.
            String sequence = attributes.getValue(SEQUENCE_ATTRIBUTE);

            if(!StringUtils.isEmpty(sequence) && mCurrentGesture != null) {
                mCurrentGesture.putAnimationSequence(region == null ? "all" : region, sequence);
            }
        } else if (REGIONS_TAG.equals(localName)) {

            mRegions = new HashMap<Integer, Region>();

        } else if (REGION_TAG.equals(localName)) {

            mCurrentRegion = new Region();

            String regionName = attributes.getValue(NAME_ATTRIBUTE);
            mCurrentRegion.setName(regionName);

            // Each Region starts its own rect list, so rects never carry over between regions.
            mRects = new ArrayList<Rect>();

        } else if (RECT_TAG.equals(localName)) {

            String x = attributes.getValue(X_ATTRIBUTE);
            String y = attributes.getValue(Y_ATTRIBUTE);
            String width = attributes.getValue(WIDTH_ATTRIBUTE);
            String height = attributes.getValue(HEIGHT_ATTRIBUTE);

            // Integer.parseInt throws NumberFormatException for null as well, so a missing
            // coordinate is logged and only that Rect is skipped.
            try {
                int xi = Integer.parseInt(x);
                int yi = Integer.parseInt(y);
                int widthi = Integer.parseInt(width);
                int heighti = Integer.parseInt(height);

                Rect r = new Rect(xi, yi, widthi, heighti);
                mRects.add(r);

            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.e(AnimationSet.TAG, "Wrong rect definition");
            }

        } else if (ANIMATION_SEQUENCES_TAG.equals(localName)) {
            // do nothing yet

        } else if (ANIMATION_SEQUENCE_TAG.equals(localName)) {

            final String sequenceName = attributes.getValue(NAME_ATTRIBUTE);

            // The list is stored under its name before its Animation children arrive and keeps
            // filling through mSequence afterwards. A repeated name replaces the earlier list.
            mSequence = new ArrayList<String>();

            mAnimationSet.getSequences().put(sequenceName, mSequence);

        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The type is committed only here, after all its lists were added; resetting it makes
        // lists outside any type be ignored.
        if (ANIMATION_TYPE_TAG.equals(localName)) {
            if (mAnimationType != null)
                mAnimationSet.addAnimationType(mAnimationType);
            mAnimationType = null;
        } else if (GESTURE_TAG.equals(localName)) {

            // Gestures outside a Gestures block, or with an unknown type, are dropped; a later
            // gesture of the same type replaces an earlier one.
            if (mGestures != null) {
                if (mCurrentGesture.getType() != null) {
                    mGestures.put(mCurrentGesture.getType(), mCurrentGesture);
                }

            }
            // Cleared unconditionally so that later Animation tags go to the sequence list
            // instead.
            mCurrentGesture = null;

        } else if (GESTURES_TAG.equals(localName)) {

            if (mGestures != null)
                mAnimationSet.setGestures(mGestures);

        } else if (REGION_TAG.equals(localName)) {

            // Every cell of every rect maps to this region; a cell already claimed by an earlier
            // region is overwritten, so the last region listed wins.
            if (mRects != null && mRegions != null && mCurrentRegion != null) {

                for (Rect rect : mRects) {
                    int[] cells = rect.getCells();
                    for (int i = 0; i < cells.length; i++) {
                        mRegions.put(cells[i], mCurrentRegion);
                    }
                }

                mCurrentRegion.setRects(mRects);

            }

        } else if (REGIONS_TAG.equals(localName)) {

            if (mRegions != null) {
                mAnimationSet.setRegions(mRegions);
            }

        }
    }

    /**
     * The set is complete only after the parser has delivered the final end tag.
     */
    public AnimationSet getAnimationSet() {
        return mAnimationSet;
    }
}
