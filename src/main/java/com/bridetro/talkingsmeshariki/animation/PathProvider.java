/*
 * Builds paths from a chain of parent providers. getPath joins every ancestor name and always
 * starts with a separator. getRelativePath starts from the root's name, so root a with child b
 * gives a/b with no leading separator.
 */
package com.bridetro.talkingsmeshariki.animation;

import java.io.File;

public abstract class PathProvider {

    private final PathProvider mParentPathProvider;

    PathProvider(final PathProvider parentPathProvider) {
        mParentPathProvider = parentPathProvider;
    }

    protected abstract String getName();

    protected String getPath() {
        return (mParentPathProvider == null ? "" : mParentPathProvider.getPath()) + File.separator
                + getName();
    }

    public String getRelativePath() {
        if (mParentPathProvider == null) {
            return getName();
        }
        final String parentRelativePath = mParentPathProvider.getRelativePath();
        if (parentRelativePath == null) {
            return getName();
        }
        return parentRelativePath + File.separator + getName();
    }
}
