/*
 * Checks that getBestSizePackage picks the package whose second size value is nearest the given
 * height, and returns null for an empty list.
 */
package com.bridetro.talkingsmeshariki.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimationPackageTest {

	@Test
	public void picksThePackageClosestToTheScreenHeight() {
		// Fails at once if Robolectric emulates any SDK level other than 35.
		assertEquals(35, Build.VERSION.SDK_INT);
		AnimationPackage small = new AnimationPackage(320, 480, "small.zip");
		AnimationPackage large = new AnimationPackage(640, 960, "large.zip");
		AnimationPackage sameDistance = new AnimationPackage(480, 1440, "same.zip");
		List<AnimationPackage> packages = Arrays.asList(small, large, sameDistance);

		assertEquals(small, AnimationPackage.getBestSizePackage(packages, 470));
		assertEquals(large, AnimationPackage.getBestSizePackage(packages, 1000));
		// At 1200 both large (960) and sameDistance (1440) are 240 away; large comes first in the
		// list.
		assertEquals("a tie keeps the earlier entry", large, AnimationPackage.getBestSizePackage(packages, 1200));
		assertNull(AnimationPackage.getBestSizePackage(new ArrayList<AnimationPackage>(), 480));
	}
}
