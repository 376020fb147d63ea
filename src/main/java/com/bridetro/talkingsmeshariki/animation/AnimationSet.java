/*
 * Keeps an animation set read from an XML config: animation types by name, named sequences of type
 * names, gestures, screen regions, dimensions and screen image paths. getAnimationSet parses the
 * config with AnimationSetXMLHandler and returns the set that the handler built, or null on any
 * failure. The base folder is set with setBaseDir, and setSkinPath then moves it to a sibling
 * folder of another skin.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;

import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Region;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Encapsulates information about loaded animations and appropriate sounds.
 */
public class AnimationSet extends PathProvider {

    public static final String TAG = AnimationSet.class.getSimpleName();
    /**
     * Types keyed by their own name; adding a type with an existing name replaces the earlier one.
     */
    private final Map<String, AnimationType> mTypes = new HashMap<String, AnimationType>();
    /**
     * Sequence name to the ordered type names it plays; it is filled through the live map that
     * getSequences returns.
     */
    private final Map<String, List<String>>   mSequences = new HashMap<String, List<String>>();

    private String videoSplashPath;

    private String splashPath;
    private String listeningPath;
    /**
     * Gestures and regions stay null until their setters are called.
     */
    private Map<Gesture.Type, Gesture> gestures;
    private Map<Integer, Region> regions;
    private int width;
    private int height;

    public void addAnimationType(AnimationType animationType) {
        mTypes.put(animationType.getName(), animationType);
    }

    public AnimationType getAnimationType(String typeName) {
        return mTypes.get(typeName);
    }

    public List<String> getAnimationSequence(String seqName) {
        return mSequences != null ? mSequences.get(seqName) : null;
    }


    /**
     * Checks whether animation archive should contain animation with the given name.
     *
     * @param name animation type name to check
     * @return <code>true</code> if this animation archive should contain the animation with the given name;
     *         <code>false</code> otherwise
     */
    public boolean containsType(String name) {
        return mTypes != null && mTypes.containsKey(name);
    }

    public boolean containsSequence(String name) {
        // Example: a sequence ["idle","wave"] passes only if both "idle" and "wave" are registered
        // types; an unknown sequence name passes as well.
        List<String> sequence = mSequences != null ? mSequences.get(name) : null;
        if (sequence != null) {
            for (String animationType : sequence) {
                if (!mTypes.containsKey(animationType)) {
                    return false;
                }
            }
        } else {
            // No such sequence, nothing to check.
            return true;
        }
        return true;
    }

    public Map<Gesture.Type, Gesture> getGestures() {
        return gestures;
    }

    public void setGestures(Map<Gesture.Type, Gesture> gestures) {
        this.gestures = gestures;
    }

    public Map<Integer, Region> getRegions(){
        return regions;
    }

    public void setRegions(Map<Integer, Region> regions){
        this.regions=  regions;
    }

    public void setDimensions(int w,int h){
        width= w;
        height = h;
    }

    public void setListeningScreenPath(String filePath){
        this.listeningPath = filePath;
    }
    public String getListeningScreenPath(){
        return listeningPath;
    }
    public void setSplashScreenPath(String filePath){
        this.splashPath = filePath;
    }
    public String getSplashScreenPath(){
        return splashPath;
    }

    public void setVideoSplashPath(String videoSplashPath) {
        this.videoSplashPath = videoSplashPath;
    }

    @Override
    protected String getPath() {
        // The folder is mBaseDir, which is null until setBaseDir is called.
        return mBaseDir;
    }

    public String getVideoSplashPath() {
        return videoSplashPath;
    }

    @Override
    protected String getName() {
        return null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBaseDir(String baseDir) {
        mBaseDir = baseDir;
    }

    public static final File getSoundBaseDir(Context context){
        return context.getExternalFilesDir("sounds");
    }





    /**
     * The handler gets baseDir, skin and context, and the set it builds is returned only if
     * parsing finished without an exception.
     */
    public static final AnimationSet getAnimationSet(Context context, String configFile, String baseDir, String skin) {
        InputStream in = null;
        AnimationSetXMLHandler handler = new AnimationSetXMLHandler(baseDir, skin, context);

        try {
            in = new BufferedInputStream(configFile.startsWith("/") ? new FileInputStream(configFile) : context.getAssets().open(configFile));

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches tags by localName, which a parser reports only when namespace aware.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Turning off external entities keeps the parser from loading files or URLs named by
            // entities inside the config.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setContentHandler(handler);
            xr.parse(new InputSource(in));
        } catch (Exception e) {
            // Any failure while opening or parsing is logged and returned as null, so callers must
            // handle a null set.
            Log.e(TAG, "getAnimationSet: ", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

        return handler.getAnimationSet();
    }

    private String mBaseDir;

    public AnimationSet() {
        super(null);
    }

    /**
     * mBaseDir must already be set, or new File(null) throws. The last folder is swapped:
     * "/x/anims/default" with "blue" becomes "/x/anims/blue", and the listening screen becomes
     * "/x/anims/blue/listening.jpg".
     */
    public void setSkinPath(String skinPath) {

        File parent = new File(mBaseDir);
        mBaseDir = new File(parent.getParentFile(), skinPath).getAbsolutePath();
        listeningPath = mBaseDir + File.separator + "listening.jpg";
    }

    /**
     * Returns the map itself, so changes made by callers change this set's sequences.
     */
    public Map<String, List<String>> getSequences() {
        return mSequences;
    }




}
