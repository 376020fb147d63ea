/*
 * Runs GeneratePom.main on a temporary folder and then reads the files it wrote. The folder holds
 * three module folders with Java files under src, and a docs folder without src. The checks cover
 * the root pom's module list in name order and its pointer to assemble/dist.xml. They also cover
 * the dist.xml entry for each module's 1.2.3-alpha jar, wrapped when the line is too long. Finally
 * they check each module pom, which gets a dependency for each other module whose package the
 * module imports.
 */
package com.google.api.client.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratePomTest {

  /**
   * The generated files end their lines with the platform separator, so every expected line is
   * built with it too.
   */
  private static final String NL = System.lineSeparator();

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void writesRootPomDistXmlAndModulePomsWithDependencies() throws IOException {
    File root = temp.getRoot();
    // http imports nothing, so its pom gets no dependencies block.
    write(root, "http/src/com/example/http/Http.java", "package com.example.http; class Http {}");
    // json imports a class from http, and so depends on http. java.util.List is not a module's
    // package and adds no dependency, as the exact json pom shows.
    write(root, "json/src/com/example/json/Json.java",
        "package com.example.json;" + NL + "import com.example.http.Http;" + NL
            + "import java.util.List;" + NL + "class Json {}");
    // Both a static import from json and a wildcard import from http count as dependencies.
    write(root, "google-api-client-extensions/src/com/example/ext/Ext.java",
        "package com.example.ext;" + NL + "import static com.example.json.Json.X;" + NL
            + "import com.example.http.*;" + NL + "class Ext {}");
    // docs has no src folder, so it is neither a module nor given a pom.
    write(root, "docs/readme.txt", "not a module");

    GeneratePom.main(new String[] {root.getPath()});

    String pom = read(root, "pom.xml");
    // Modules appear sorted by name: google-api-client-extensions, then http, then json.
    assertTrue(pom, pom.contains("  <packaging>pom</packaging>" + NL + "  <modules>" + NL
        + "    <module>google-api-client-extensions</module>" + NL + "    <module>http</module>" + NL
        + "    <module>json</module>" + NL + "  </modules>" + NL));
    assertTrue(pom, pom.contains("<descriptor>assemble/dist.xml</descriptor>"));
    assertFalse(new File(root, "docs/pom.xml").exists());

    String dist = read(root, "assemble/dist.xml");
    assertTrue(dist, dist.contains(
        "      <source>http/target/http-1.2.3-alpha.jar</source>" + NL + "    </file>" + NL));
    // too long for one line: wrapped by the XML line wrapper
    assertTrue(dist, dist.contains("      <source" + NL
        + "          >google-api-client-extensions/target/google-api-client-extensions-1.2.3-alpha.jar"
        + "</source" + NL + "          >" + NL));

    assertFalse(read(root, "http/pom.xml").contains("<dependencies>"));
    // The json pom is compared in full: parent with ../pom.xml, sourceDirectory src, and http at
    // ${project.version}.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + NL
        + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">" + NL
        + "  <modelVersion>4.0.0</modelVersion>" + NL
        + "  <parent>" + NL
        + "    <groupId>com.google.api.client</groupId>" + NL
        + "    <artifactId>google-api-client-parent</artifactId>" + NL
        + "    <version>1.2.3-alpha</version>" + NL
        + "    <relativePath>../pom.xml</relativePath>" + NL
        + "  </parent>" + NL
        + "  <artifactId>json</artifactId>" + NL
        + "  <build>" + NL
        + "    <sourceDirectory>src</sourceDirectory>" + NL
        + "  </build>" + NL
        + "  <dependencies>" + NL
        + "    <dependency>" + NL
        + "      <groupId>com.google.api.client</groupId>" + NL
        + "      <artifactId>http</artifactId>" + NL
        + "      <version>${project.version}</version>" + NL
        + "    </dependency>" + NL
        + "  </dependencies>" + NL
        + "</project>" + NL, read(root, "json/pom.xml"));
    String ext = read(root, "google-api-client-extensions/pom.xml");
    assertTrue(ext, ext.contains("<artifactId>http</artifactId>"));
    assertTrue(ext, ext.contains("<artifactId>json</artifactId>"));
  }

  private static void write(File root, String path, String content) throws IOException {
    File file = new File(root, path);
    // Parent folders are created first, because the test writes nested paths into an empty
    // temporary root.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File root, String path) throws IOException {
    return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
  }
}
