package com.google.api.client.generator.linewrap;

/**
 * Code wrapper for XML (also used by HTML wrapper).
 * 
 */
public class XmlLineWrapper extends AbstractLineWrapper {

  /**
   * preferred maximum length of lines; we allow this much plus the indent level.
   */
  private static final int MAX_LINE_LENGTH = 80;

  /**
   * instance.
   */
  private static final XmlLineWrapper INSTANCE = new XmlLineWrapper();

  /**
   * Returns an instance.
   */
  public static LineWrapper get() {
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
   * logical attribute names, element names; splitting at first space); d) remove unnecessary white
   * space; e) concatenate until you hit min, max, or strict max length in that order.
   * 
   * @param text the multiple line input
   * @return the wrapped string
   */
  public static String wrap(String text) {
    return INSTANCE.compute(text);
  }

  @Override
  final int getCuttingPoint(
      ComputationState computationState, String line, StringBuilder indent, boolean firstCut) {
    final int lineLength = line.length();

    // width left for the line after the current indent
    final int maxWidth = MAX_LINE_LENGTH - indent.length();

    if (lineLength > maxWidth) {
      if (firstCut) {
        // add the 4 space indent for wrapped lines
        indent.append("    ");
      }
      // Fresh per line, so quote state never carries over from one line to the next.
      QuoteProcessor quoteProcessor = new QuoteProcessor();

      // on x space separator being used, also splits element names
      int spaceCutWithinMaxWidth = -1;
      int elementEndCutWithinMaxWidth = -1;

      for (int x = 0; x < lineLength; x++) {
        final char cur = line.charAt(x);

        // don't split in the middle of a block quote
        if (!quoteProcessor.isSkipped(cur)) {

          switch (cur) {
            case ' ':
              // attribute space
              if (x > maxWidth || x + 1 < lineLength && line.charAt(x + 1) == '<') {
                return x;
              }
              // Otherwise remember it. The latest space at or before maxWidth wins.
              spaceCutWithinMaxWidth = x;
              break;

            case '>':
            case '/':
              // note: always wait for MAX_LINE_LENGTH for / after first character
              if (elementEndCutWithinMaxWidth == -1 && x != 0
                  && (cur == '>' || x + 1 != lineLength && line.charAt(x + 1) == '>')) {
                if (x > maxWidth) {
                  // no way to cut here!
                  return x;
                }
                // keeps whitespace close together!
                elementEndCutWithinMaxWidth = x;

                // cut *after* '/'
                if (cur == '/') {
                  // The recorded cut stays at the '/'. The increment only skips examining the '>'
                  // after it, including feeding it to the quote processor.
                  x++;
                }
              }
              break;
          }
        }

        // Once the scan reaches maxWidth, a space cut beats an element-end cut. If neither exists,
        // the first later cut point found is returned.
        if (x >= maxWidth) {
          if (spaceCutWithinMaxWidth != -1) {
            return spaceCutWithinMaxWidth;
          } else if (elementEndCutWithinMaxWidth != -1) {
            return elementEndCutWithinMaxWidth;
          } // else continue until next opportunity to cut!
        }
      }
      // No cut point anywhere, so the line is returned whole and stays over-long.
      return lineLength;
    } else {
      // no need to cut!
      return lineLength;
    }
  }

  /**
   * Package-private so HtmlLineWrapper can subclass it while outside code goes through get().
   */
  XmlLineWrapper() {
  }
}
