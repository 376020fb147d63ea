package com.bridetro.youtube.model;

import com.google.api.client.googleapis.GoogleUrl;

/** A YouTube Data API URL asking for the JSON-C format that the model classes map. */
public class YouTubeUrl extends GoogleUrl {

  public YouTubeUrl(String encodedUrl) {
    super(encodedUrl);
    // alt is set after super, so every URL built here asks for jsonc.
    alt = "jsonc";
  }
}
