/*
 * Writes one module's pom from its PackageModel. The pom inherits group and version from the
 * parent pom one directory up, compiles from src, and lists the dependencies that
 * PackageModel.compute derived from the module's imports.
 */
package com.google.api.client.generator;

import com.google.api.client.generator.model.DependencyModel;
import com.google.api.client.generator.model.PackageModel;

import java.io.PrintWriter;

/**
 * Generates the pom.xml of a module with its dependencies.
 * 
 */
final class ModulePomFileGenerator extends AbstractFileGenerator {

  private final PackageModel pkg;

  ModulePomFileGenerator(PackageModel pkg) {
    this.pkg = pkg;
  }

  @Override
  void generate(PrintWriter out) {
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<project xmlns=\"http://maven.apache.org/POM/4.0.0\">");
    out.println("  <modelVersion>4.0.0</modelVersion>");
    out.println("  <parent>");
    out.println("    <groupId>" + PackageModel.GROUP_ID + "</groupId>");
    out.println("    <artifactId>" + PackageModel.PARENT_ARTIFACT_ID + "</artifactId>");
    out.println("    <version>" + PackageModel.VERSION + "</version>");
    // The parent pom is written at the output root, one level above each module directory.
    out.println("    <relativePath>../pom.xml</relativePath>");
    out.println("  </parent>");
    out.println("  <artifactId>" + pkg.artifactId + "</artifactId>");
    out.println("  <build>");
    out.println("    <sourceDirectory>src</sourceDirectory>");
    out.println("  </build>");
    // When the dependency set is empty, the dependencies element is left out entirely.
    if (!pkg.dependencies.isEmpty()) {
      out.println("  <dependencies>");
      for (DependencyModel dependency : pkg.dependencies) {
        out.println("    <dependency>");
        out.println("      <groupId>" + dependency.groupId + "</groupId>");
        out.println("      <artifactId>" + dependency.artifactId + "</artifactId>");
        // A null version or scope leaves that element out. PackageModel.compute sets version to
        // ${project.version} and does not set scope.
        if (dependency.version != null) {
          out.println("      <version>" + dependency.version + "</version>");
        }
        if (dependency.scope != null) {
          out.println("      <scope>" + dependency.scope + "</scope>");
        }
        out.println("    </dependency>");
      }
      out.println("  </dependencies>");
    }
    out.println("</project>");
  }

  @Override
  String getOutputFilePath() {
    // The module's directory name, then pom.xml, relative to the output directory.
    return pkg.artifactId + "/pom.xml";
  }
}
