package com.google.api.client.generator.linewrap;

import java.util.regex.Pattern;

/**
 * Line wrapper that cuts each line at the cutting points its subclass computes.
 * 
 */
public abstract class AbstractLineWrapper implements LineWrapper {

  /**
   * platform-specific line separator.
   */
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * Splits the text into lines, drops white-space only lines and trailing white space, and cuts
   * each remaining line at the points given by
   * {@link #getCuttingPoint(ComputationState, String, StringBuilder, boolean)}. The first piece
   * keeps the line's indent, the others get the indent the cutting point computation leaves.
   */
  public final String compute(String text) {
    StringBuilder result = new StringBuilder();
    ComputationState computationState = new ComputationState();
    // Pattern.quote splits on the separator literally. Limit -1 keeps trailing empty pieces, which
    // are then skipped as blank.
    for (String line : text.split(Pattern.quote(LINE_SEPARATOR), -1)) {
      line = stripTrailing(line);
      int start = 0;
      while (start < line.length() && Character.isWhitespace(line.charAt(start))) {
        start++;
      }
      // Blank and white-space-only lines are left out of the output.
      if (start == line.length()) {
        continue;
      }
      StringBuilder indent = new StringBuilder(line.substring(0, start));
      String rest = line.substring(start);
      boolean firstCut = true;
      // getCuttingPoint must return between 1 and rest.length(). A cut of 0 leaves rest unchanged
      // and loops forever.
      while (rest.length() != 0) {
        // The indent is read before getCuttingPoint, which may change it for the following pieces.
        String prefix = indent.toString();
        int cut = getCuttingPoint(computationState, rest, indent, firstCut);
        result.append(prefix).append(stripTrailing(rest.substring(0, cut))).append(LINE_SEPARATOR);
        // trim drops the white space at the cut, so the next piece starts at text.
        rest = rest.substring(cut).trim();
        firstCut = false;
      }
    }
    return result.toString();
  }

  /**
   * Returns the length of the first piece of the given line (the whole length for no cut).
   * 
   * @param computationState state of the current computation
   * @param line line without leading white space
   * @param indent indent of the line, which may be changed for the following pieces
   * @param firstCut whether this is the first cut of the line
   */
  abstract int getCuttingPoint(
      ComputationState computationState, String line, StringBuilder indent, boolean firstCut);

  private static String stripTrailing(String line) {
    int end = line.length();
    while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) {
      end--;
    }
    return line.substring(0, end);
  }
}
