/*
 * Maps a category element: scheme defaults to the developer-tags URI and the element text holds
 * the tag.
 */
package com.bridetro.youtube.model;

import com.bridetro.youtube.Consts;
import com.google.api.client.util.Key;

public class DeveloperTagCategory {

  @Key("@scheme")
  public String scheme = Consts.DEVELOPER_TAGS_SCHEME;

  @Key("text()")
  public String text;

}
