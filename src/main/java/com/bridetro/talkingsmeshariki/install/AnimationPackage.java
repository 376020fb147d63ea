/*
 * Holds one animation package's pixel size and URL, and picks the list entry whose height is
 * nearest a requested height.
 */
package com.bridetro.talkingsmeshariki.install;

import java.util.List;

public class AnimationPackage {
    private int width;
    private int height;
    private String urlString;

    public AnimationPackage(int width, int height, String urlString) {
        this.width = width;
        this.height = height;
        this.urlString = urlString;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getUrlString() {
        return urlString;
    }

    /**
     * Keeps, in list order, the package with the smallest absolute height difference and returns
     * null for an empty list; for height 720 and heights 480, 800, 640 the differences are 240,
     * 80, 80, so 800 wins because a tie does not replace it.
     */
    public static AnimationPackage getBestSizePackage(List<AnimationPackage> packages, int height) {
        AnimationPackage packageToReturn = null;
        if (!packages.isEmpty()) {
            for (AnimationPackage pack : packages) {
                if (packageToReturn == null || Math.abs(height - pack.getHeight()) < Math.abs(height - packageToReturn.getHeight())) {
                    packageToReturn = pack;
                }
            }
        }
        return packageToReturn;
    }
}
