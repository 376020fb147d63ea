/*
 * Finds modules as subdirectories holding a src folder and derives their dependencies on each
 * other from the import lines of their Java sources. compute works in two passes. First it walks
 * every module's tree, collecting its files and mapping each package that contains a .java file to
 * its module. Only then does it resolve each import to the module owning the longest matching
 * package. Equality, hashing and ordering all use artifactId alone, which keeps TreeSet and
 * TreeMap lookups consistent.
 */
package com.google.api.client.generator.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Represents a module (one jar) of the project: a subdirectory holding a {@code src} directory.
 * <p>
 * PackageModel has a total ordering by artifactId.
 */
public final class PackageModel implements Comparable<PackageModel> {

  public static final String GROUP_ID = "com.google.api.client";

  public static final String PARENT_ARTIFACT_ID = "google-api-client-parent";

  /**
   * Shared by the generated poms and the jar names in the dist descriptor.
   */
  public static final String VERSION = "1.2.3-alpha";

  /**
   * The module directory's name.
   */
  public final String artifactId;

  /** dependencies on the other modules, found from the imports of this module's sources. */
  public final SortedSet<DependencyModel> dependencies = new TreeSet<DependencyModel>();

  private final File sourceDirectory;

  private PackageModel(File directory) {
    artifactId = directory.getName();
    sourceDirectory = new File(directory, "src");
  }

  /**
   * Returns the modules of the given directory with their dependencies on each other.
   */
  public static SortedSet<PackageModel> compute(File directory) throws IOException {
    SortedSet<PackageModel> pkgs = new TreeSet<PackageModel>();
    File[] children = directory.listFiles();
    if (children != null) {
      for (File child : children) {
        // A plain file fails this check, since a src under it cannot be a directory.
        if (new File(child, "src").isDirectory()) {
          pkgs.add(new PackageModel(child));
        }
      }
    }
    // java package name -> module holding it
    Map<String, PackageModel> owners = new TreeMap<String, PackageModel>();
    // All sources and owners are collected before any import is resolved, because an import may
    // point at a module visited later.
    Map<PackageModel, List<File>> sources = new TreeMap<PackageModel, List<File>>();
    for (PackageModel pkg : pkgs) {
      List<File> files = new ArrayList<File>();
      findSources(pkg, pkg.sourceDirectory, "", owners, files);
      sources.put(pkg, files);
    }
    for (PackageModel pkg : pkgs) {
      for (File file : sources.get(pkg)) {
        for (String imported : readImports(file)) {
          PackageModel owner = null;
          int ownerLength = -1;
          // The longest prefix wins. With a.b in module X and a.b.c in module Y, the import
          // a.b.c.D matches both, and Y wins because a.b.c is longer.
          for (Map.Entry<String, PackageModel> entry : owners.entrySet()) {
            String name = entry.getKey();
            if (imported.startsWith(name + ".") && name.length() > ownerLength) {
              owner = entry.getValue();
              ownerLength = name.length();
            }
          }
          // Imports of the module's own packages, or of packages no module holds, add nothing.
          if (owner != null && owner != pkg) {
            DependencyModel dependency = new DependencyModel();
            dependency.groupId = GROUP_ID;
            dependency.artifactId = owner.artifactId;
            // Left for Maven to resolve, so the dependency follows the project version.
            dependency.version = "${project.version}";
            // Repeated imports of one module collapse only as far as DependencyModel's ordering
            // treats them as equal.
            pkg.dependencies.add(dependency);
          }
        }
      }
    }
    return pkgs;
  }

  /**
   * Adds the java files under the given directory, and the module as owner of their package.
   */
  private static void findSources(PackageModel pkg, File directory, String packageName,
      Map<String, PackageModel> owners, List<File> files) {
    File[] children = directory.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          String name = child.getName();
          // The package name grows one segment per directory level, so src/a/b gives a.b.
          findSources(pkg, child, packageName.length() == 0 ? name : packageName + "." + name,
              owners, files);
        } else if (child.getName().endsWith(".java")) {
          files.add(child);
          // Modules are visited in artifactId order. A package found in several modules therefore
          // ends up owned by the one with the greatest artifactId.
          owners.put(packageName, pkg);
        }
      }
    }
  }

  private static List<String> readImports(File file) throws IOException {
    List<String> imports = new ArrayList<String>();
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // Only single-line imports ending in ';' count. A line like "import a.B; // c" is skipped.
        if (line.startsWith("import ") && line.endsWith(";")) {
          // 7 is the length of "import ". For example, "import static a.B.c;" gives "static
          // a.B.c", and the static prefix is then removed.
          String name = line.substring(7, line.length() - 1).trim();
          if (name.startsWith("static ")) {
            // "static " is also 7 characters long.
            name = name.substring(7).trim();
          }
          imports.add(name);
        }
      }
    } finally {
      reader.close();
    }
    return imports;
  }

  @Override
  public int compareTo(PackageModel other) {
    // Agrees with equals and hashCode, all three based on artifactId.
    return artifactId.compareTo(other.artifactId);
  }

  @Override
  public int hashCode() {
    return artifactId.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof PackageModel && artifactId.equals(((PackageModel) obj).artifactId);
  }
}
