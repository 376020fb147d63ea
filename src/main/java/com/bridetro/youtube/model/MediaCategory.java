package com.bridetro.youtube.model;

import com.bridetro.youtube.Consts;
import com.google.api.client.util.Key;

/**
 * Serialized as the media:category element whose scheme attribute defaults to the categories scheme.
 */
public class MediaCategory {

  @Key("@scheme")
  public String scheme = Consts.CATEGORY_SCHEME;

  /**
   * text() maps the element's text content.
   */
  @Key("text()")
  public String text;

}
