/*
 * Holds a player URL read from the key named "default".
 */
package com.bridetro.youtube.model;

import com.google.api.client.util.Key;

public class Player {

  @Key("default")
  public String defaultUrl;

}
