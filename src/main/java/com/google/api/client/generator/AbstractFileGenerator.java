package com.google.api.client.generator;

import java.io.PrintWriter;

/**
 * Generates one file.
 * 
 */
abstract class AbstractFileGenerator {

  /**
   * Writes the content of the file.
   */
  abstract void generate(PrintWriter out);

  /**
   * Returns the path of the file, relative to the output directory and separated by '/'.
   */
  abstract String getOutputFilePath();
}
