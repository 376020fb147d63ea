/*
 * Parses the installed animation set from its XML and checks its 320×480 size, the touch gesture
 * on the head, the dance sequence and the region grid built from the set's rectangles.
 */
package com.bridetro.talkingsmeshariki.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Region;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnimationSetTest {

    /** The animation package the stand-in server installs. */
    private static final File PACKAGE = new File(
            "stubs/content/assets.sample-vendor.example/downloads/smeshariki/default/animations/320x480/animations");

    @Test
    public void installedSetParsesWithItsRegionGrid() {
        // Takes the XML file's path, the folder holding the animations and the set name, all
        // absolute.
        AnimationSet set = AnimationSet.getAnimationSet(RuntimeEnvironment.getApplication(),
                new File(PACKAGE, "AnimationSet.xml").getAbsolutePath(), PACKAGE.getAbsolutePath(), "default");

        assertEquals(320, set.getWidth());
        assertEquals(480, set.getHeight());
        assertEquals("poke", set.getGestures().get(Gesture.Type.TOUCH).getAnimationCode("head"));
        assertEquals(Arrays.asList("dance"), set.getAnimationSequence("dance"));

        // Rects are grid cells keyed x + 10 * y, right and bottom edges excluded.
        Map<Integer, Region> regions = set.getRegions();
        // 60 cells in all, written as 6·4 + 6·6.
        assertEquals(6 * 4 + 6 * 6, regions.size());
        // Key 2 + 10·3 = 32 is the cell at x 2, y 3.
        assertEquals("head", regions.get(2 + 10 * 3).getName());
        assertEquals("head", regions.get(7 + 10 * 6).getName());
        assertEquals("belly", regions.get(7 + 10 * 12).getName());
        // Cell 68 lies just right of head cell 67 and belongs to no region; cell 132 below it is
        // empty too.
        assertNull(regions.get(8 + 10 * 6));
        assertNull(regions.get(2 + 10 * 13));
    }
}
