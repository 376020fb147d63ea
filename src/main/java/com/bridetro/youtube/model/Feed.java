package com.bridetro.youtube.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;

/** Base of the YouTube Data API feeds: fetches a feed URL and parses it as the given feed type. */
public class Feed {

  /**
   * Sends a GET to url and maps the response body onto feedClass. Request and parsing failures
   * come out as IOException.
   */
  static <F extends Feed> F executeGet(HttpTransport transport, YouTubeUrl url, Class<F> feedClass)
      throws IOException {
    HttpRequest request = transport.buildGetRequest();
    request.url = url;
    return request.execute().parseAs(feedClass);
  }
}
