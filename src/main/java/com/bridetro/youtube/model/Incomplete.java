package com.bridetro.youtube.model;

/**
 * Carries no fields so that it serializes as an empty element.
 */
public class Incomplete {
  // empty element, serialized in the YouTube namespace as yt:incomplete
}
