/*
 * The gallery copy made by Share.execute is the whole share, so run does nothing.
 */
package com.bridetro.talkingsmeshariki.video.share;

import android.app.Activity;

public class GalleryShare extends Share {

  @Override
  public void run(String path, Activity activity) {}

}
