package com.bridetro.talkingsmeshariki.animation.interactivity.screen;

import java.util.List;

/**
 * A named screen region of AnimationSet.xml; the gestures map its name to an animation.
 */
public class Region {

    private String name;
    private List<Rect> rects;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The list itself is kept, so later changes to it show through here.
     */
    public void setRects(List<Rect> rects) {
        this.rects = rects;
    }
}
