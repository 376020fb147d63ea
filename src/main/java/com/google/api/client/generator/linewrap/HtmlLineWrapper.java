package com.google.api.client.generator.linewrap;

/**
 * Code wrapper for HTML (just uses the XML line wrapper algorithm).
 * 
 */
public final class HtmlLineWrapper extends XmlLineWrapper {

  /**
   * instance.
   */
  private static final HtmlLineWrapper INSTANCE = new HtmlLineWrapper();

  /**
   * Returns an instance.
   */
  public static LineWrapper get() {
    // Every call returns the same shared instance.
    return INSTANCE;
  }

  /**
   * Method that performs line wrapping using line width limits optimized for the mode. This method
   * should be the one used most often. Method executes the following steps: 1) split lines (using
   * platform-specific line-separator); 2) remove white space: a) strip leading and trailing
   * white-space from each line, b) remove white-space only lines; 3) optimize text: a) strip
   * consecutive and interleaving (java) comments , b) merge consecutive lines if that you;
   * matches per-line maximum; 4) For each line: a) truncate if exceeding strict max; b) if exceeds
   * regular max, try to split using context-aware XmlLineWrapper (XML doesn't allow soft wraps for
   * logical attribute names, element names; cutting at spaces! d) remove unnecessary white space;
   * e) concatenate until you hit min, max, or strict max length in that order.
   * 
   * @param text the multiple line input
   * @return the wrapped string
   */
  public static String wrap(String text) {
    // HTML gets exactly the XML cutting rules, since this class adds no wrapping logic of its own.
    return INSTANCE.compute(text);
  }

  /**
   * Private, so INSTANCE is the only HtmlLineWrapper that can exist.
   */
  private HtmlLineWrapper() {
  }
}
