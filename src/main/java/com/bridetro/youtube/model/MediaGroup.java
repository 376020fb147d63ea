/*
 * Maps media:group; its media: and yt: keys resolve only through the namespace dictionary that the
 * controller registers before writing.
 */
package com.bridetro.youtube.model;

import com.google.api.client.util.Key;

public class MediaGroup {

  @Key("media:title")
  public String title;

  @Key("media:description")
  public String description;

  @Key("media:keywords")
  public String keywords;

  @Key("media:category")
  public MediaCategory category;

  @Key("yt:incomplete")
  public Incomplete incomplete;

}
