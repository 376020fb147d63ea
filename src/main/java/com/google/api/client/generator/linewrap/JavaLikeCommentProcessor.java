package com.google.api.client.generator.linewrap;

/**
 * Determines comments blocks from Java (and JavaScript!) code. Note: Allows for "interleaving
 * comments", e.g. comments starting on one line and ending the next. as javac allows it.
 * 
 */
final class JavaLikeCommentProcessor {
  /**
   * Initially null, set to comment block start if processing a comment block.
   */
  private String commentStart = null;

  /**
   * set to the current comment start line processing state.
   */
  private String curCommentStart = null;

  /**
   * Process a single line. Note: code before the start of a comment or after the end of a comment
   * is still included! (this to avoid having an extra boolean and the burden of interpreting it for
   * each caller!)
   * 
   * @param line the line in question.
   */
  void processLine(String line) {
    // not in a comment: search for comment start
    if (commentStart == null && line.startsWith("/*")) {
      if ((line.length() >= 3) && (line.charAt(2) == '*')) {
        commentStart = "/**";
      } else {
        commentStart = "/*";
      }
    }

    // update the current comment block state
    curCommentStart = commentStart;

    // comment end (note: works for both regular comments, and "/**/")
    if (commentStart != null && line.endsWith("*/")) {
      commentStart = null;
    }
  }

  /**
   * Gets if the current line being processed has a comment block start (of the same type).
   * 
   * @return the appropriate comment block start (if in a comment block) or null.
   */
  String getCommentStart() {
    return curCommentStart;
  }
}
