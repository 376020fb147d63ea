/*
 * Callback for upload state changes, with a Bundle that may be null.
 */
package com.bridetro.youtube;

import android.os.Bundle;

public interface YouTubeStateListener {
  public void onYouTubeStateChanged(YouTubeState state,Bundle data);
}
