/*
 * Root Atom entry for an upload, holding the media group and a developer-tag category; clone
 * copies it through DataUtil.
 */
package com.bridetro.youtube.model;

import com.google.api.client.util.DataUtil;
import com.google.api.client.util.Key;

public class Entry implements Cloneable {

  @Key("media:group")
  public MediaGroup group;
  
  @Key("category")
  public DeveloperTagCategory category;

  @Override
  protected Entry clone() {
    return DataUtil.clone(this);
  }

}
