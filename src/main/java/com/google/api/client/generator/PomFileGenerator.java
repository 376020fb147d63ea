/*
 * Writes the aggregating parent pom. It fixes the group, artifact and version that each module pom
 * names as its parent, lists every module directory in artifactId order, and points the assembly
 * plugin at the descriptor DistXmlFileGenerator writes.
 */
package com.google.api.client.generator;

import com.google.api.client.generator.model.PackageModel;

import java.io.PrintWriter;
import java.util.SortedSet;

/**
 * Generates the parent pom.xml listing the modules.
 * 
 */
final class PomFileGenerator extends AbstractFileGenerator {

  private final SortedSet<PackageModel> pkgs;

  PomFileGenerator(SortedSet<PackageModel> pkgs) {
    this.pkgs = pkgs;
  }

  @Override
  void generate(PrintWriter out) {
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<project xmlns=\"http://maven.apache.org/POM/4.0.0\">");
    out.println("  <modelVersion>4.0.0</modelVersion>");
    out.println("  <groupId>" + PackageModel.GROUP_ID + "</groupId>");
    out.println("  <artifactId>" + PackageModel.PARENT_ARTIFACT_ID + "</artifactId>");
    out.println("  <version>" + PackageModel.VERSION + "</version>");
    // With pom packaging the parent builds no jar of its own and only drives the module builds.
    out.println("  <packaging>pom</packaging>");
    out.println("  <modules>");
    for (PackageModel pkg : pkgs) {
      // A module entry is a directory name. It equals artifactId because PackageModel takes
      // artifactId from the folder name.
      out.println("    <module>" + pkg.artifactId + "</module>");
    }
    out.println("  </modules>");
    out.println("  <build>");
    out.println("    <plugins>");
    out.println("      <plugin>");
    out.println("        <artifactId>maven-assembly-plugin</artifactId>");
    out.println("        <configuration>");
    out.println("          <descriptors>");
    // Resolved relative to this pom and must equal DistXmlFileGenerator's output path.
    out.println("            <descriptor>assemble/dist.xml</descriptor>");
    out.println("          </descriptors>");
    out.println("        </configuration>");
    out.println("      </plugin>");
    out.println("    </plugins>");
    out.println("  </build>");
    out.println("</project>");
  }

  @Override
  String getOutputFilePath() {
    // Written at the output root, which is why module poms reach it as ../pom.xml.
    return "pom.xml";
  }
}
