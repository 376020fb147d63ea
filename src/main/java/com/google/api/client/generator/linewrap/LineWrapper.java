package com.google.api.client.generator.linewrap;

/**
 * Wraps the lines of a text.
 * 
 */
public interface LineWrapper {

  /**
   * Returns the given multiple line text with its long lines wrapped.
   * 
   * @param text the multiple line input
   * @return the wrapped string
   */
  String compute(String text);
}
