package com.google.api.client.generator.linewrap;

/**
 * Determines quote blocks from Java, JavaScript, and XML code.
 * 
 */
final class QuoteProcessor {

  /**
   * Set to {@code true} if last character is a backslash.
   */
  private boolean lastSlash = false;

  /**
   * Set to either a single quote or double quote if we are in a block quote.
   */
  private char lastQuote = '\0';

  /**
   * Should we skip this character and continue the loop rather than processing the character as
   * normal?
   */
  boolean isSkipped(char first) {
    // The opening and closing quote characters themselves count as quoted, so no cut lands on
    // them.
    boolean inQuote = true;
    if (lastSlash) {
      // The character after a backslash is taken as escaped, so \" does not close the quote.
      // Backslashes only matter inside quotes.
      lastSlash = false;
    } else if (lastQuote == '\0') {
      if (first == '\'' || first == '"') {
        lastQuote = first;
      } else {
        inQuote = false;
      }
    } else if (first == lastQuote) {
      lastQuote = '\0';
    } else if (first == '\\') {
      lastSlash = true;
    }
    return inQuote;
  }
}
