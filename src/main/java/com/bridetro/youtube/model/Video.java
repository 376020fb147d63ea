package com.bridetro.youtube.model;

import com.google.api.client.util.Key;

import java.util.List;

/** Mutable model class for a YouTube video entry. */
public class Video extends Item {

  @Key
  public String description;

  /**
   * Holds the player page URL when the response includes one.
   */
  @Key
  public Player player;

  @Key
  public List<String> tags;
}
