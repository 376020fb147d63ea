/*
 * Checks XmlLineWrapper through both of its entry points, wrap and get().compute. The expected
 * output shows that empty lines and trailing spaces are dropped. A line longer than 80 characters
 * is cut at the last space that still fits, and the rest continues four spaces deeper. A quoted
 * attribute value is never cut, even when that leaves a line longer than 80.
 */
package com.google.api.client.generator.linewrap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlLineWrapperTest {

  /**
   * Each line, the last one included, ends with the platform separator, matching the wrapper's
   * output.
   */
  private static String lines(String... lines) {
    StringBuilder text = new StringBuilder();
    for (String line : lines) {
      text.append(line).append(System.lineSeparator());
    }
    return text.toString();
  }

  @Test
  public void longLineIsCutAtLastSpaceThatFitsAndShortLinesStay() {
    // The description line is 74 characters up to "the"; adding " eighty" would make it 81, so the
    // cut falls just before "eighty". The continuation is indented by 6, which is 2 plus 4.
    assertEquals(lines(
        "<a>",
        "  <modelVersion>4.0.0</modelVersion>",
        "  <description>A very long description text that goes on and on beyond the",
        "      eighty character limit for sure yes</description>",
        "  <x a=\"1\" b=\"2\"/><y>text</y>",
        "      <z>more text here to make it long long long long long long long long</z>",
        "</a>"),
        XmlLineWrapper.wrap(lines(
        "<a>",
        "",
        "  <modelVersion>4.0.0</modelVersion>   ",
        "  <description>A very long description text that goes on and on beyond the eighty"
            + " character limit for sure yes</description>",
        "  <x a=\"1\" b=\"2\"/><y>text</y> <z>more text here to make it long long long long long"
            + " long long long</z>",
        "</a>")));
  }

  @Test
  public void quotedAttributeValueIsNotCut() {
    // The schemaLocation value contains a space but stays whole on one line well past 80
    // characters; the closing > goes on its own line indented by 4.
    assertEquals(lines(
        "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"",
        "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"",
        "    xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\"",
        "    >"),
        XmlLineWrapper.get().compute(
        "<project xmlns=\"http://maven.apache.org/POM/4.0.0\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0"
            + " http://maven.apache.org/xsd/maven-4.0.0.xsd\">"));
  }
}
