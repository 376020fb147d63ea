package com.google.api.client.generator;

import com.google.api.client.generator.linewrap.LineWrapper;
import com.google.api.client.generator.linewrap.XmlLineWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

/**
 * Runs file generators.
 * 
 */
final class Generation {

  private Generation() {
  }

  /**
   * Returns the canonical directory of the given path.
   * 
   * @throws IllegalArgumentException if it is not a directory
   */
  static File getDirectory(String path) throws IOException {
    File directory = new File(path).getCanonicalFile();
    if (!directory.isDirectory()) {
      throw new IllegalArgumentException("not a directory: " + directory);
    }
    return directory;
  }

  /**
   * Writes the file of each generator under the output directory, its XML lines wrapped.
   */
  static void compute(List<AbstractFileGenerator> fileGenerators, File outputDirectory)
      throws IOException {
    LineWrapper lineWrapper = XmlLineWrapper.get();
    for (AbstractFileGenerator fileGenerator : fileGenerators) {
      StringWriter content = new StringWriter();
      // Content is built in memory first, so a generator that throws leaves no half-written file.
      PrintWriter out = new PrintWriter(content);
      fileGenerator.generate(out);
      out.flush();
      File file = new File(outputDirectory, fileGenerator.getOutputFilePath());
      // Creates folders such as assemble/ or a module directory. If that fails, opening the stream
      // below throws.
      file.getParentFile().mkdirs();
      // UTF-8 to match the encoding the generated XML declares.
      Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      try {
        // Lines come back wrapped and joined with the platform line separator.
        writer.write(lineWrapper.compute(content.toString()));
      } finally {
        writer.close();
      }
      System.out.println("Generated " + file);
    }
  }
}
