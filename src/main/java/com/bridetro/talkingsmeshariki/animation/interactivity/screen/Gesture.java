/*
 * Keeps, for one gesture type, an animation code and an animation sequence for each screen region,
 * each in its own map keyed by region name. Putting a region again replaces its earlier entry, and
 * looking up a region that was never put returns null. The type is read here only for logging, so
 * setting it before the put calls makes the log lines name it.
 */
package com.bridetro.talkingsmeshariki.animation.interactivity.screen;

import com.bridetro.talkingsmeshariki.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Gesture {

    /**
     * toString gives the lower-case key, e.g. SWIPE_RIGHT prints "swipe_right".
     */
    public enum Type {
        TOUCH("touch"),
        TICKLE("tickle"),
        ROTATE("rotate"),
        SWIPE_RIGHT("swipe_right"),
        SWIPE_LEFT("swipe_left"),
        SWIPE_DOWN("swipe_down");

        private String value;

        public String toString() {
            return value;
        }

        private Type(String name) {
            this.value = name;
        }
    }

    private Type type;

    private Map<String, String> codes = new HashMap<String, String>();
    private Map<String, String> sequences = new HashMap<String, String>();

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void putAnimationCode(String region, String animationCode) {
        Log.d("Animation", "Adding animation '%s' to gesture %s, reqion %s", animationCode, type, region);
        codes.put(region, animationCode);
    }

    public void putAnimationSequence(String region, String sequence) {
        Log.d("Animation", "Adding sequence '%s' to gesture %s, reqion %s", sequence, type, region);
        sequences.put(region, sequence);
    }

    public String getAnimationCode(String region) {
        return codes.get(region);
    }

    public String getAnimationSequence(String region) {
        return sequences.get(region);
    }
}
