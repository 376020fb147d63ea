package com.bridetro.youtube.model;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

/** Mutable model class for a YouTube Data API feed of video entries. */
public class VideoFeed extends Feed {

  @Key
  public List<Video> items;

  /**
   * Delegates to Feed.executeGet, passing VideoFeed.class so the response is parsed into this
   * type; I/O failures propagate to the caller.
   */
  public static VideoFeed executeGet(HttpTransport transport, YouTubeUrl url) throws IOException {
    return Feed.executeGet(transport, url, VideoFeed.class);
  }
}
