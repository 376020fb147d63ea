package com.google.api.client.generator;

import com.google.api.client.generator.model.PackageModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * Generates the pom.xml.
 * 
 */
public class GeneratePom {

  private GeneratePom() {
  }

  /**
   * Generates the pom.xml for the google-api-client project and all modules.
   * 
   * @param args {@code args[0]} is the directory of the Google API Client, typically
   *        {@code trunk/google-api-client}
   */
  public static void main(String[] args) throws IOException {
    // args[0] is required; running with no arguments throws ArrayIndexOutOfBoundsException before
    // anything is generated.
    File googleApiClientDirectory = Generation.getDirectory(args[0]);
    SortedSet<PackageModel> pkgs = PackageModel.compute(googleApiClientDirectory);

    // The root pom and dist XML come first, then one module pom per package in the sorted order of
    // pkgs. All are written in one compute pass.
    List<AbstractFileGenerator> fileGenerators = new ArrayList<AbstractFileGenerator>();
    fileGenerators.add(new PomFileGenerator(pkgs));
    fileGenerators.add(new DistXmlFileGenerator(pkgs));
    for (PackageModel pkg : pkgs) {
      fileGenerators.add(new ModulePomFileGenerator(pkg));
    }
    Generation.compute(fileGenerators, googleApiClientDirectory);
  }

}
