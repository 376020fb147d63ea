/*
 * Callbacks for a preview image being loaded into, or unloaded from, an item identified by its
 * external index.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.widget.ImageView;

public interface FragmentLoadListener {

    public void onPreviewLoaded(int itemExternalIndex, ImageView imagePreview);

    public void onPreviewUnloaded(int itemExternalIndex);
}
