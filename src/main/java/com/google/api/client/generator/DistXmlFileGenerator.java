/*
 * Lists one jar per module for the zip assembly, using Maven's target layout for each jar path.
 */
package com.google.api.client.generator;

import com.google.api.client.generator.model.PackageModel;

import java.io.PrintWriter;
import java.util.SortedSet;

/**
 * Generates the assembly descriptor assemble/dist.xml listing the jars of the modules.
 * 
 */
final class DistXmlFileGenerator extends AbstractFileGenerator {

  private final SortedSet<PackageModel> pkgs;

  DistXmlFileGenerator(SortedSet<PackageModel> pkgs) {
    this.pkgs = pkgs;
  }

  @Override
  void generate(PrintWriter out) {
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<assembly>");
    out.println("  <id>dist</id>");
    out.println("  <formats>");
    out.println("    <format>zip</format>");
    out.println("  </formats>");
    out.println("  <files>");
    // pkgs is sorted by artifactId, so every run lists the modules in the same order.
    for (PackageModel pkg : pkgs) {
      out.println("    <file>");
      // For example, artifactId foo gives foo/target/foo-1.2.3-alpha.jar.
      out.println("      <source>" + pkg.artifactId + "/target/" + pkg.artifactId + "-"
          + PackageModel.VERSION + ".jar</source>");
      out.println("    </file>");
    }
    out.println("  </files>");
    out.println("</assembly>");
  }

  @Override
  String getOutputFilePath() {
    // Must match the descriptor path that PomFileGenerator writes into the parent pom.
    return "assemble/dist.xml";
  }
}
